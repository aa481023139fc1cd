/*
 * Checks the liked screen from stored rows to a shared image. Two quotes are saved, and
 * LikedActivity is expected to list both. Tapping share on the first row without permission must
 * ask for storage access. Once access is granted and the result is delivered, one share request
 * must reach the server, and an image must be shared.
 */
package info.pelrenor.quotes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.recyclerview.widget.RecyclerView;

import info.pelrenor.quotes.activities.LikedActivity;
import info.pelrenor.quotes.activities.MainActivity;
import info.pelrenor.quotes.cache.LikedQuotesDbHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LikedTest extends QuotesTestBase {

    @Test
    public void listsLikedQuotesAndTheirShareAsksPermission() throws Exception {
        loadThemes();
        // Sets MainActivity.getInstance, which other code uses as its Context.
        Robolectric.setupActivity(MainActivity.class);
        LikedQuotesDbHelper db = new LikedQuotesDbHelper(QuoteApplication.getInstance());
        db.saveLikedQuote("3", "{\"id\":\"3\",\"quote\":\"Q3\",\"author\":\"A\"}");
        db.saveLikedQuote("9", "{\"id\":\"9\",\"quote\":\"Q9\",\"author\":\"B\"}");

        LikedActivity liked = Robolectric.setupActivity(LikedActivity.class);
        RecyclerView list = liked.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());

        list.getLayoutManager().findViewByPosition(0).findViewById(R.id.llShare).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(liked).getLastRequestedPermission().requestedPermissions[0]);
        // Clears earlier starts so that the next started activity is the share intent.
        shadowOf(liked).clearNextStartedActivities();
        // Counts the hits first, so the wait checks for exactly one more.
        int shares = server.hits("/api/quote_detail/share");
        shadowOf(liked.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the permission request, so the result is delivered by hand
        // with request code 1, the code LikedActivity acts on.
        liked.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> server.hits("/api/quote_detail/share") == shares + 1);
        assertSharesReadableImage(shadowOf(liked).getNextStartedActivity());
    }
}
