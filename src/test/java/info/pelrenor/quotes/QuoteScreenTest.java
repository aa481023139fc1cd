/*
 * Tests the single-quote screen as a user reaches it: @Before sets up the main screen, waits for
 * the Recent list to fill from the stub server, clicks the first row and builds the quote screen
 * from the intent that click started. Each test then presses one or two of the screen's buttons
 * and checks the views, the liked-quotes store, the clipboard, external storage, tracker log lines
 * and the stub server's hit counts. Hit counts are read before a click and awaited after it,
 * because the screen reports each action in a request that finishes later.
 */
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
import androidx.recyclerview.widget.RecyclerView;

import info.pelrenor.quotes.activities.MainActivity;
import info.pelrenor.quotes.activities.QuoteViewActivity;
import info.pelrenor.quotes.cache.LikedQuotesDbHelper;
import info.pelrenor.quotes.fragments.RecentQuotesFragment;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class QuoteScreenTest extends QuotesTestBase {
    /**
     * Screen under test, built afresh before each test from the intent below.
     */
    private QuoteViewActivity activity;

    /**
     * Kept so tests can compare views with the extras the main screen sent, or change an extra and
     * build a second screen from it.
     */
    private Intent intent;

    /** Opens the quote screen from the first row of the Recent tab, as a user does. */
    @Before
    public void openQuote() throws Exception {
        // The splash screen normally loads themes and fonts; it is skipped here, so both must be
        // in place before the main screen is created.
        loadThemes();
        installFonts();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        RecyclerView list = RecentQuotesFragment.getInstance().getView().findViewById(R.id.rvQuotes);
        // The Recent rows come from an asynchronous server request, so a view at position 0 exists
        // only after this wait.
        waitFor(() -> list.getChildCount() > 0);
        // Robolectric records the activity this click starts instead of launching it; the recorded
        // intent is fetched next and used to build the quote screen.
        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.layout).performClick();
        intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(QuoteViewActivity.class, intent).setup().get();
    }

    /**
     * Performs a click on the view with this id in the quote screen.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void showsQuoteInItsTheme() throws Exception {
        TextView quote = activity.findViewById(R.id.aftvQuote);
        TextView author = activity.findViewById(R.id.aftvAuthor);
        assertEquals("No man ever steps in the same river twice.", quote.getText().toString());
        assertEquals("Heraclitus", author.getText().toString());
        // The colour extras are strings, so they are parsed to the same int form the views report
        // before comparing.
        assertEquals(Color.parseColor(intent.getStringExtra(QuoteViewActivity.EXTRA_FONT_COLOR)), quote.getCurrentTextColor());
        assertEquals(Color.parseColor(intent.getStringExtra(QuoteViewActivity.EXTRA_AUTHOR_FONT_COLOR)), author.getCurrentTextColor());
        // The bold extra is a string too, parsed as a boolean and compared with the quote's
        // typeface.
        assertEquals(Boolean.parseBoolean(intent.getStringExtra(QuoteViewActivity.EXTRA_FONT_BOLD)), quote.getTypeface().isBold());
        assertEquals(Color.parseColor(intent.getStringExtra(QuoteViewActivity.EXTRA_OVERLAY_COLOR)), ((ColorDrawable) activity.findViewById(R.id.llOverlayColor).getBackground()).getColor());
        // The background image is set asynchronously, so the test waits for a drawable rather than
        // checking at once.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.ivBgImage)).getDrawable() != null);
        // The screen reports its own name to the tracker, which logs it as a cd parameter.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&cd=QuoteViewActivity")));
        click(R.id.ivBack);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void quoteAndAuthorAreSizedAfterLayoutSoTheirTextFits() {
        // A quote long enough that it cannot fit at the size the short quote gets; the second
        // screen is built from the same intent with only this extra changed.
        intent.putExtra(QuoteViewActivity.EXTRA_QUOTE, "There is only one thing in the world worse than being talked about, and that is not being talked about. Very little is needed to make a happy life; it is all within yourself, in your way of thinking.");
        QuoteViewActivity shrunk = Robolectric.buildActivity(QuoteViewActivity.class, intent).setup().get();
        // Sizing happens after layout, so the looper is run a second ahead before any size is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(((TextView) shrunk.findViewById(R.id.aftvQuote)).getTextSize() < ((TextView) activity.findViewById(R.id.aftvQuote)).getTextSize());
        for (QuoteViewActivity screen : new QuoteViewActivity[]{activity, shrunk}) {
            for (int id : new int[]{R.id.aftvQuote, R.id.aftvAuthor}) {
                TextView view = screen.findViewById(id);
                assertNotNull(view.getLayout());
                // On both screens, the laid-out text of quote and author must be no taller than
                // its view, meaning nothing is cut off.
                assertTrue(view.getLayout().getHeight() <= view.getHeight());
            }
        }
    }

    @Test
    public void likeTogglesStoreIconAndServer() throws Exception {
        // The server is shared by the whole run, so counts carry over from earlier tests; only the
        // rise from this value is checked.
        int likes = server.hits("/api/quote_detail/like");
        click(R.id.ivLike);
        // The liked store is keyed by quote id, which is 53 for this first row.
        assertNotNull(new LikedQuotesDbHelper(activity).getQuoteJson("53"));
        assertEquals(R.drawable.ic_favorite_fill, shadowOf(((ImageView) activity.findViewById(R.id.ivLike)).getDrawable()).getCreatedFromResId());
        waitFor(() -> server.hits("/api/quote_detail/like") == likes + 1);
        // A second click undoes the like: the stored quote goes and the outline icon returns.
        click(R.id.ivLike);
        assertNull(new LikedQuotesDbHelper(activity).getQuoteJson("53"));
        assertEquals(R.drawable.ic_favorite, shadowOf(((ImageView) activity.findViewById(R.id.ivLike)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void copyPutsQuoteOnClipboardAndTellsServer() throws Exception {
        int copies = server.hits("/api/quote_detail/copy");
        click(R.id.ivCopy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the quote, a newline, then " -" and the author.
        assertEquals("No man ever steps in the same river twice.\n -Heraclitus", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        waitFor(() -> server.hits("/api/quote_detail/copy") == copies + 1);
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&ea=Copy")));
    }

    @Test
    public void shareAsksPermissionThenWritesJpegAndOpensChooser() throws Exception {
        int shares = server.hits("/api/quote_detail/share");
        click(R.id.ivShare);
        // Without the storage permission, the first click only requests it.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric answers no permission request itself, so the grant is set on the shadow and
        // the result is delivered by hand, with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertSharesReadableImage(shadowOf(activity).getNextStartedActivity());
        // Exactly one image in the Quotes folder, the one just written for the share.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Quotes").list().length);
        waitFor(() -> server.hits("/api/quote_detail/share") == shares + 1);
    }

    @Test
    public void deniedPermissionShowsDialogWhoseRetryAsksAgain() {
        // Download needs the same storage permission; it is not granted here, so the click records
        // a request.
        click(R.id.ivDownload);
        Object request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(findText(dialog.getWindow().getDecorView(), "For sharing quote as image need to save image in sdcard."));
        // The negative button retries.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the button posted, which sends the new request.
        shadowOf(Looper.getMainLooper()).idle();
        // A different request object than before shows that permission was asked for again.
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void savesImageAndSetsWallpaper() throws Exception {
        // Granted up front, so download saves at once with no request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.ivDownload);
        assertEquals("Quote Saved Successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Quotes").list().length);

        click(R.id.ivSetWallpaper);
        // Setting the wallpaper finishes later, so the test waits for its toast.
        waitFor(() -> "Quote Set as Wallpaper Successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&ea=SetAsWallpaper")));
    }
}
