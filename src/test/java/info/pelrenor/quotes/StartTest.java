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
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends QuotesTestBase {

    @Test
    public void splashDownloadsThemesAndFontsThenOpensMain() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertEquals(4, QuoteApplication.themes.getThemes().size());
        File fonts = new File(splash.getFilesDir(), "fonts");
        waitFor(() -> new File(fonts, "quote_sans.ttf").length() > 0 && new File(fonts, "quote_serif.ttf").length() > 0);
        // The remote-config defaults from res/xml reach the application.
        assertTrue(QuoteApplication.enabled);
        assertFalse(QuoteApplication.sessionFlag);
    }

    @Test
    public void fontNameLeavingTheFontFolderIsNotFetched() throws Exception {
        Path themes = data.resolve("themes.json");
        String original = new String(Files.readAllBytes(themes), "UTF-8");
        Files.write(themes, original.replace("\"font\":\"quote_serif.ttf\"", "\"font\":\"../../escape.ttf\"").getBytes("UTF-8"));
        try {
            SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
            waitFor(() -> splash.isFinishing() && QuoteApplication.getInstance().initializer.dispatcher().runningCallsCount() == 0);
            assertFalse(new File(splash.getFilesDir().getParentFile(), "escape.ttf").exists());
            assertEquals(0, server.hits("/application/upload/escape.ttf"));
        } finally {
            Files.write(themes, original.getBytes("UTF-8"));
        }
    }

    @Test
    public void withoutNetworkAlertsAndFinishesOnOk() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) QuoteApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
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
        assertFalse(splash.isFinishing());
        server.failing = false;
        findText(splash.getWindow().getDecorView(), "Retry").performClick();
        waitFor(() -> splash.isFinishing());
    }
}
