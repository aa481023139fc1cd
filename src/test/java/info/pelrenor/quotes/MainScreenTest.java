/*
 * Drives the main screen under Robolectric against the test server. The tests check the tab titles
 * and the ways into search and into the liked quotes, and the paging of each tab up to a short
 * page. They also check that Retry asks again for a failed page, and that a row's like, copy and
 * share reach the store, the clipboard and the server. Before each test the themes and fonts are
 * installed and MainActivity is set up, which makes the Recent tab visible and starts its first
 * load.
 */
package info.pelrenor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import info.pelrenor.quotes.activities.LikedActivity;
import info.pelrenor.quotes.activities.MainActivity;
import info.pelrenor.quotes.activities.SearchActivity;
import info.pelrenor.quotes.cache.LikedQuotesDbHelper;
import info.pelrenor.quotes.fragments.PopularFragment;
import info.pelrenor.quotes.fragments.RandomFragment;
import info.pelrenor.quotes.fragments.RecentQuotesFragment;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

public class MainScreenTest extends QuotesTestBase {
    private MainActivity main;

    @Before
    public void openMain() throws Exception {
        loadThemes();
        installFonts();
        main = Robolectric.setupActivity(MainActivity.class);
    }

    private RecyclerView list(Fragment fragment) {
        // The fragment's view must already exist.
        return fragment.getView().findViewById(R.id.rvQuotes);
    }

    private void showTab(int position) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(position);
    }

    /** Scrolls to the last row, whose binding asks for the next page, and waits for that page. */
    private void bindLastRow(Fragment fragment, String path) throws Exception {
        int hits = server.hits(path);
        list(fragment).scrollToPosition(list(fragment).getAdapter().getItemCount() - 1);
        // Message 2 is queued before message 1, so once the progress view is gone the adapter
        // already has the new page.
        waitFor(() -> server.hits(path) > hits && fragment.getView().findViewById(R.id.llProgress).getVisibility() == View.GONE);
    }

    @Test
    public void showsTabsAndLeadsToSearchAndLikedQuotes() throws Exception {
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Recent", tabs.getTabAt(0).getText());
        assertEquals("Random", tabs.getTabAt(1).getText());
        assertEquals("Popular", tabs.getTabAt(2).getText());
        // The screen name set in onResume appears in the tracker's logged hit.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&cd=MainActivity")));

        // Runs posted work so that the toolbar menu is inflated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("life", true);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("life", search.getStringExtra("keyword"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_liked));
        assertEquals(LikedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recentTabListsNewestInTwoColumnsAndPages() throws Exception {
        RecyclerView list = list(RecentQuotesFragment.getInstance());
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        checkInserts(list.getAdapter());
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // The server's first quote for page 1 has id 53.
        assertEquals("53", QuoteApplication.getInstance().quotesRecent.getQuotes().get(0).getId());
        bindLastRow(RecentQuotesFragment.getInstance(), "/api/quote_detail/get_recent");
        // page is 2 and (2 - 1) * 20 = 20 ≤ 20, so binding the last row loaded a second full page.
        assertEquals(40, list.getAdapter().getItemCount());
    }

    @Test
    public void randomTabPagesUntilAPageComesBackShort() throws Exception {
        showTab(1);
        RecyclerView list = list(RandomFragment.getInstance());
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        checkInserts(list.getAdapter());
        bindLastRow(RandomFragment.getInstance(), "/api/random/get_random");
        bindLastRow(RandomFragment.getInstance(), "/api/random/get_random");
        // 20 + 20 + 13: the third page is short, so for page 4 the check 60 ≤ 53 fails.
        assertEquals(53, list.getAdapter().getItemCount());
        int hits = server.hits("/api/random/get_random");
        list.scrollToPosition(0);
        list.scrollToPosition(52);
        waitFor(() -> true);
        // Binding the last row again after the short page sends no request.
        assertEquals(hits, server.hits("/api/random/get_random"));
    }

    @Test
    public void popularTabRetryAsksForTheFailedPage() throws Exception {
        // Collects exceptions left uncaught on any thread, such as OkHttp's callback threads; the
        // test then requires that there are none.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // The pager can make the tab visible, and its first load fail, before its view exists.
            server.failing = true;
            // Makes the tab visible before its view exists, so the failing first load runs with no
            // layout for the Snackbar.
            PopularFragment.getInstance().setUserVisibleHint(true);
            // Waits until that failed call has finished, so turning failure off cannot affect it.
            waitFor(() -> QuoteApplication.getInstance().httpClient.dispatcher().runningCallsCount() == 0);
            server.failing = false;
            // quotesPopular is still null and loading was cleared, so showing the tab starts the
            // first load again.
            showTab(2);
            RecyclerView list = list(PopularFragment.getInstance());
            waitFor(() -> list.getAdapter().getItemCount() == 20);
            checkInserts(list.getAdapter());
            server.failing = true;
            // Binding row 19, the last of 20, asks for page 2, which fails and shows the Snackbar.
            list.scrollToPosition(19);
            String message = "The server encountered a temporary error. Please retry after sometime.";
            waitFor(() -> findText(main.getWindow().getDecorView(), message) != null);
            server.failing = false;
            // Retry asks for the same page 2, so the list reaches 40 and not more.
            findText(main.getWindow().getDecorView(), "Retry").performClick();
            waitFor(() -> list.getAdapter().getItemCount() == 40);
            assertEquals(40, QuoteApplication.getInstance().quotesPopular.getQuotes().size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), crashes);
    }

    @Test
    public void rowLikeCopyAndShareReachStoreClipboardAndServer() throws Exception {
        RecyclerView list = list(RecentQuotesFragment.getInstance());
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        View row = list.getLayoutManager().findViewByPosition(0);
        int likes = server.hits("/api/quote_detail/like");
        row.findViewById(R.id.llLike).performClick();
        // The like stores the quote's JSON under its id, 53.
        assertTrue(new LikedQuotesDbHelper(main).getQuoteJson("53") != null);

        row.findViewById(R.id.llCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String quote = QuoteApplication.getInstance().quotesRecent.getQuotes().get(0).getQuote();
        // The copied text begins with the quote, then a line break and " -".
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(quote + "\n -"));

        int shares = server.hits("/api/quote_detail/share");
        // Permission is granted before the tap, so share goes ahead without asking.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row.findViewById(R.id.llShare).performClick();
        // Waits for both requests, because the like request from the first tap is sent
        // asynchronously.
        waitFor(() -> server.hits("/api/quote_detail/share") == shares + 1 && server.hits("/api/quote_detail/like") == likes + 1);
        assertSharesReadableImage(shadowOf(main).getNextStartedActivity());
        // The like and the share each appear as an event action in the tracker's log.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&ea=Like")));
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("&ea=Share")));
    }
}
