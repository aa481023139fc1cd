/*
 * Runs the splash screen against the stub server. The success test checks that themes and both
 * fonts arrive in full over https before the main screen opens. Other tests check that a font name
 * pointing outside the font folder is not fetched, that a font cut off mid-download is not kept,
 * that no network brings an alert, and that a server error or unreadable theme list shows a retry
 * which loads again once the cause is gone. Tests that edit themes.json in the shared data copy
 * restore it in finally, since every later test reads the same file.
 */
package info.pelrenor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.appcompat.app.AlertDialog;

import info.pelrenor.quotes.activities.MainActivity;
import info.pelrenor.quotes.activities.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends QuotesTestBase {

    @Test
    public void splashDownloadsThemesAndFontsThenOpensMain() throws Exception {
        // Thread-safe, because interceptors run on OkHttp's threads.
        List<HttpUrl> requests = new CopyOnWriteArrayList<>();
        intercept(chain -> {
            requests.add(chain.request().url());
            if (chain.request().url().encodedPath().contains("/fonts/")) {
                // Holds each font response back 300 ms, so a main screen opened as soon as themes
                // arrive would be caught before the fonts were whole.
                LockSupport.parkNanos(300_000_000L); // fonts arrive slowly
            }
            return chain.proceed(chain.request());
        });
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent[] next = new Intent[1];
        // getNextStartedActivity hands out each intent once, so the first non-null one is kept in
        // an array the lambda may write to.
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The stub data has four themes.
        assertEquals(4, QuoteApplication.themes.getThemes().size());
        // The main screen opens once every font is whole, all fetched over https.
        File fonts = new File(splash.getFilesDir(), "fonts");
        for (String font : new String[]{"quote_sans.ttf", "quote_serif.ttf"}) {
            // Each saved font must be exactly as long as its source, so none was truncated.
            assertEquals(Files.size(data.resolve("fonts").resolve(font)), new File(fonts, font).length());
        }
        assertTrue(requests.stream().allMatch(HttpUrl::isHttps));
        // The remote-config defaults from res/xml reach the application.
        assertTrue(QuoteApplication.showBannerAds);
        // The interstitial flag defaults to false, while banner ads default to true.
        assertFalse(QuoteApplication.showStartInterstitial);
    }

    @Test
    public void fontNameLeavingTheFontFolderIsNotFetched() throws Exception {
        Path themes = data.resolve("themes.json");
        String original = new String(Files.readAllBytes(themes), "UTF-8");
        // Points the serif font at a name that climbs two folders up from the fonts folder.
        Files.write(themes, original.replace("\"font\":\"quote_serif.ttf\"", "\"font\":\"../../escape.ttf\"").getBytes("UTF-8"));
        try {
            SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
            // Waiting until no call is running ensures any fetch of the bad name would already
            // have happened.
            waitFor(() -> splash.isFinishing() && QuoteApplication.getInstance().httpClient.dispatcher().runningCallsCount() == 0);
            // From files/fonts, ../../ leads to the parent of the files folder, so that is where a
            // written file would land.
            assertFalse(new File(splash.getFilesDir().getParentFile(), "escape.ttf").exists());
            // The server also recorded no request for that file.
            assertEquals(0, server.hits("/application/upload/escape.ttf"));
        } finally {
            Files.write(themes, original.getBytes("UTF-8"));
        }
    }

    @Test
    public void fontCutOffMidDownloadIsNotKept() throws Exception {
        intercept(chain -> {
            // The real response is fetched first; only the serif font's body is replaced.
            Response response = chain.proceed(chain.request());
            if (!chain.request().url().encodedPath().endsWith("quote_serif.ttf")) {
                return response;
            }
            // The connection drops after the first kilobyte.
            Source cut = new ForwardingSource(new Buffer().write(response.body().bytes(), 0, 1024)) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    if (read == -1) {
                        throw new SocketException("Connection reset");
                    }
                    return read;
                }
            };
            // Length -1 hides the full size, so the client only learns of the cut from the
            // exception.
            return response.newBuilder().body(ResponseBody.create(null, -1, Okio.buffer(cut))).build();
        });
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        waitFor(() -> splash.isFinishing() && QuoteApplication.getInstance().httpClient.dispatcher().runningCallsCount() == 0);
        File fonts = new File(splash.getFilesDir(), "fonts");
        assertTrue(new File(fonts, "quote_sans.ttf").exists());
        // The complete sans font is kept, while the partial serif file is not left behind.
        assertFalse(new File(fonts, "quote_serif.ttf").exists());
    }

    @Test
    public void withoutNetworkAlertsAndFinishesOnOk() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) QuoteApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the splash screen treats the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The alert is already showing once setup returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "No Active Internet Connection Found!"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> splash.isFinishing());
    }

    @Test
    public void serverErrorShowsSnackbarAndRetryLoads() throws Exception {
        server.failing = true;
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        String message = "The server encountered a temporary error. Please retry after sometime.";
        waitFor(() -> findText(splash.getWindow().getDecorView(), message) != null);
        // The splash screen stays open so the user can retry.
        assertFalse(splash.isFinishing());
        // Cleared before the Retry tap so that the second attempt succeeds.
        server.failing = false;
        findText(splash.getWindow().getDecorView(), "Retry").performClick();
        waitFor(() -> splash.isFinishing());
    }

    @Test
    public void malformedThemeListShowsSnackbarAndRetryLoads() throws Exception {
        Path themes = data.resolve("themes.json");
        byte[] original = Files.readAllBytes(themes);
        // An HTML page in place of JSON, so parsing the theme list fails.
        Files.write(themes, "<html>Bad Gateway</html>".getBytes("UTF-8"));
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        try {
            waitFor(() -> findText(splash.getWindow().getDecorView(), "Retry") != null);
        } finally {
            // Restored before Retry is tapped so the retry gets valid data, and also when the wait
            // fails so later tests are unaffected.
            Files.write(themes, original);
        }
        findText(splash.getWindow().getDecorView(), "Retry").performClick();
        waitFor(() -> splash.isFinishing());
    }
}
