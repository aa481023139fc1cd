// Stand-in for the Mobile Ads error, which is not served here.
package com.google.android.gms.ads;

public class AdError {
}
