package info.pelrenor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.pelrenor.quotes.activities.QuoteViewActivity;
import info.pelrenor.quotes.cache.LikedQuotesDbHelper;
import info.pelrenor.quotes.models.themes.Theme;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class QuoteScreenTest extends QuotesTestBase {
    private QuoteViewActivity activity;

    @Before
    public void openQuote() throws Exception {
        loadThemes();
        installFonts();
        Theme theme = QuoteApplication.themes.getThemes().get(0);
        Intent intent = new Intent(QuoteApplication.getInstance(), QuoteViewActivity.class);
        intent.putExtra(QuoteViewActivity.EXTRA_QUOTE, "Know thyself.");
        intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR, "Socrates");
        intent.putExtra(QuoteViewActivity.EXTRA_ID, "5");
        intent.putExtra(QuoteViewActivity.EXTRA_BG_IMAGE_URL, theme.getBackgroundImage());
        intent.putExtra(QuoteViewActivity.EXTRA_OVERLAY_COLOR, theme.getBackgroundOverlay());
        intent.putExtra(QuoteViewActivity.EXTRA_FONT, theme.getFont());
        intent.putExtra(QuoteViewActivity.EXTRA_FONT_COLOR, theme.getFontColor());
        intent.putExtra(QuoteViewActivity.EXTRA_FONT_BOLD, theme.getFontBold());
        intent.putExtra(QuoteViewActivity.EXTRA_FONT_SIZE, theme.getFontSize());
        intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR_FONT, theme.getAuthorFont());
        intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR_FONT_BOLD, theme.getAuthorFontBold());
        intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR_FONT_COLOR, theme.getAuthorFontColor());
        intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR_FONT_SIZE, theme.getAuthorFontSize());
        activity = Robolectric.buildActivity(QuoteViewActivity.class, intent).setup().get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void showsQuoteInItsTheme() throws Exception {
        TextView quote = activity.findViewById(R.id.aftvQuote);
        TextView author = activity.findViewById(R.id.aftvAuthor);
        assertEquals("Know thyself.", quote.getText().toString());
        assertEquals("Socrates", author.getText().toString());
        assertEquals(Color.parseColor("#FFFFFF"), quote.getCurrentTextColor());
        assertEquals(Color.parseColor("#FFD54F"), author.getCurrentTextColor());
        assertTrue(quote.getTypeface().isBold());
        assertEquals(Color.parseColor("#80000000"), ((ColorDrawable) activity.findViewById(R.id.llOverlayColor).getBackground()).getColor());
        waitFor(() -> ((ImageView) activity.findViewById(R.id.ivBgImage)).getDrawable() != null);
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&cd=QuoteViewActivity")));
        click(R.id.ivBack);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void likeTogglesStoreIconAndServer() throws Exception {
        int likes = server.hits("/api/quote_detail/like");
        click(R.id.ivLike);
        assertNotNull(new LikedQuotesDbHelper(activity).getQuoteJson("5"));
        assertEquals(R.drawable.ic_favorite_fill, shadowOf(((ImageView) activity.findViewById(R.id.ivLike)).getDrawable()).getCreatedFromResId());
        waitFor(() -> server.hits("/api/quote_detail/like") == likes + 1);
        click(R.id.ivLike);
        assertNull(new LikedQuotesDbHelper(activity).getQuoteJson("5"));
        assertEquals(R.drawable.ic_favorite, shadowOf(((ImageView) activity.findViewById(R.id.ivLike)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void copyPutsQuoteOnClipboardAndTellsServer() throws Exception {
        int copies = server.hits("/api/quote_detail/copy");
        click(R.id.ivCopy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Know thyself.\n -Socrates", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor(() -> server.hits("/api/quote_detail/copy") == copies + 1);
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&ea=Copy")));
    }

    @Test
    public void shareAsksPermissionThenWritesJpegAndOpensChooser() throws Exception {
        int shares = server.hits("/api/quote_detail/share");
        click(R.id.ivShare);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        File image = new File(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().replace("file://", ""));
        assertTrue(image.length() > 0);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Quotes").getCanonicalPath(), image.getParentFile().getCanonicalPath());
        waitFor(() -> server.hits("/api/quote_detail/share") == shares + 1);
    }

    @Test
    public void deniedPermissionShowsDialogWhoseRetryAsksAgain() {
        click(R.id.ivDownload);
        Object request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "For sharing quote as image need to save image in sdcard."));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void savesImageAndSetsWallpaper() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.ivDownload);
        assertEquals("Quote Saved Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Quotes").list().length);

        click(R.id.ivSetWallpaper);
        waitFor(() -> "Quote Set as Wallpaper Successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&ea=SetAsWallpaper")));
    }
}
