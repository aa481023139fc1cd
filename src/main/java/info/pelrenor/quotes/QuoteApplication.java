/*
 * Builds the state every screen shares when the process starts, then keeps it in fields that the
 * screens read directly. onCreate creates one OkHttp client and gives it to Picasso as its
 * downloader, so image loads and API calls use the same client. When the server property is set,
 * that client sends each request to the given scheme, host and port. onCreate also loads the two
 * fonts from assets. The tracker is created only on its first request, and the tab pages stay null
 * until each tab's first page arrives.
 */
package info.pelrenor.quotes;

import android.app.Application;
import android.graphics.Typeface;

import com.google.android.gms.analytics.Tracker;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import info.pelrenor.quotes.models.quotes.Quotes;
import info.pelrenor.quotes.models.themes.Themes;
import info.pelrenor.quotes.utils.AppOpenManager;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds what the screens share: the one OkHttp client, the tracker, the themes, the app fonts and
 * the quote pages already loaded by each tab.
 */
public class QuoteApplication extends Application {
    /**
     * System property with a server base URL, such as http://127.0.0.1:8080. When set, every
     * request goes to that server with its path kept.
     */
    public static final String SERVER_PROPERTY = "quotes.server.url";

    /**
     * Assigned in onCreate, which runs before any activity, so getInstance returns null only
     * before the application exists.
     */
    private static QuoteApplication instance;

    /**
     * Screens check this for null before they shuffle it and hand it to their adapters.
     */
    public static Themes themes;
    public static Typeface fontMaven;
    public static Typeface fontJosefin;
    public static boolean showBannerAds;
    public static boolean showStartInterstitial;

    public OkHttpClient httpClient;
    /**
     * Each tab keeps its own accumulated list here; RecentQuotesFragment sets quotesRecent from
     * its first page and appends each later page to that page's list.
     */
    public Quotes quotesRandom;
    public Quotes quotesPopular;
    public Quotes quotesRecent;
    private Tracker tracker;

    public static QuoteApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // When the property is unset, getProperty returns null and the client is built without the
        // rewriting interceptor.
        httpClient = createClient(System.getProperty(SERVER_PROPERTY));
        // Picasso accepts a singleton only once and only before its first use, so it is set here,
        // before any screen loads an image.
        Picasso.setSingletonInstance(new Picasso.Builder(this)
                .downloader(new OkHttp3Downloader(httpClient)).build());
        fontMaven = Typeface.createFromAsset(getAssets(), "fonts/MavenPro-Regular.ttf");
        fontJosefin = Typeface.createFromAsset(getAssets(), "fonts/JosefinSans-Regular.ttf");
        new AppOpenManager(this);
    }

    private static OkHttpClient createClient(String server) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (server != null) {
            // HttpUrl.get throws IllegalArgumentException on a malformed value, so a bad property
            // stops startup. Any path in the base is ignored, because only its scheme, host and
            // port are used.
            final HttpUrl base = HttpUrl.get(server);
            builder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // A request for /api/quote_detail/like keeps that path and its query; only the
                    // scheme, host and port change to those of the base.
                    HttpUrl url = request.url().newBuilder()
                            .scheme(base.scheme()).host(base.host()).port(base.port()).build();
                    return chain.proceed(request.newBuilder().url(url).build());
                }
            });
        }
        return builder.build();
    }

    /**
     * Synchronized so that two threads asking at once still get the same tracker.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
