/*
 * Static helpers over Android system services, each needing a Context and keeping no state. One
 * checks for a connected network before an error message is chosen. Another shows a dialog that
 * reports OK to a handler. A third hashes the app's signing certificate for a request header, and
 * the last puts text on the clipboard.
 */
package info.pelrenor.quotes.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import java.security.MessageDigest;

public class ClipboardHelper {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Shows a dialog whose OK button sends message 0 to the handler.
     */
    public static void showAlert(Context context, String title, String message, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // With cancelling turned off, OK is the only way to close the dialog, so the handler
        // always gets its message; it must not be null.
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                handler.sendEmptyMessage(0);
            }
        });
        builder.create().show();
    }

    /**
     * The Base64 SHA-1 hash of the app's signing certificate, or "" when it can't be read, since
     * the value goes into a request header.
     */
    public static String getHashKey(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Returns on the first signature, so any further signatures are ignored.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // NO_WRAP keeps the encoding on one line, because a header value cannot contain
                // line breaks.
                return Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
        } catch (Exception e) {
            // No readable signature: the header carries an empty key.
        }
        return "";
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Replaces the current primary clip; the label is quote.
        clipboard.setPrimaryClip(ClipData.newPlainText("quote", text));
    }
}
