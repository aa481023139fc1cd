/*
 * Tests the search screen against the stub server: the keyword extra shown in the toolbar title,
 * the number of results, requests going over https, the up button finishing the screen, and the
 * empty view and error snackbar when the server fails. Themes are loaded and the main screen set
 * up before each test.
 */
package info.pelrenor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import info.pelrenor.quotes.activities.MainActivity;
import info.pelrenor.quotes.activities.SearchActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

public class SearchTest extends QuotesTestBase {

    @Before
    public void openMain() throws Exception {
        loadThemes();
        Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Builds the screen step by step so the insert check is registered on the adapter after create
     * but before start, covering every insert from then on.
     */
    private SearchActivity search(String keyword) {
        Intent intent = new Intent(QuoteApplication.getInstance(), SearchActivity.class).putExtra("keyword", keyword);
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).create();
        checkInserts(((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter());
        return controller.start().postCreate(null).resume().visible().get();
    }

    @Test
    public void listsMatchesUnderTheKeywordTitleAndUpFinishes() throws Exception {
        // A copy-on-write list, because OkHttp's threads add to it while the test thread reads it.
        List<HttpUrl> requests = new CopyOnWriteArrayList<>();
        intercept(chain -> {
            requests.add(chain.request().url());
            return chain.proceed(chain.request());
        });
        // The keyword in capitals is shown as given in the title.
        SearchActivity activity = search("LIFE");
        assertEquals("Search:LIFE", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The stub data holds four matches for this keyword.
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        assertTrue(requests.get(0).isHttps());
        // android.R.id.home is the item id the toolbar's up arrow sends.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failureShowsEmptyViewAndSnackbar() throws Exception {
        // The server fails every request until the base class resets the flag after the test.
        server.failing = true;
        SearchActivity activity = search("life");
        String message = "The server encountered a temporary error. Please retry after sometime.";
        // The failure is reported in a snackbar with this text.
        waitFor(() -> findText(activity.getWindow().getDecorView(), message) != null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlEmptyView).getVisibility());
    }
}
