/*
 * Checks the liked-quote store on its edge cases. Saving the same id twice keeps two rows. A row
 * whose JSON does not parse is skipped when the quotes are read. A lookup with a null id returns
 * null. Deleting an id removes every row with that id and returns how many were removed.
 */
package info.pelrenor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import info.pelrenor.quotes.cache.LikedQuotesDbHelper;
import info.pelrenor.quotes.models.quotes.Quote;

import java.util.List;

import org.junit.Test;

public class LikedQuotesDbHelperTest extends QuotesTestBase {

    @Test
    public void storesDuplicatesSkipsBadJsonAndIgnoresNullId() {
        LikedQuotesDbHelper db = new LikedQuotesDbHelper(QuoteApplication.getInstance());
        String json = "{\"id\":\"7\",\"quote\":\"Q\",\"author\":\"A\",\"authorId\":\"1\",\"totalCopy\":\"0\",\"totalLike\":\"0\",\"totalShare\":\"0\"}";
        db.saveLikedQuote("7", json);
        db.saveLikedQuote("7", json);
        db.saveLikedQuote("8", "not json");

        List<Quote> liked = db.getLikedQuotes();
        // Three rows are saved, two for 7 and one for 8; the not json row is dropped on reading,
        // so two remain.
        assertEquals(2, liked.size());
        assertEquals("A", liked.get(0).getAuthor());
        assertEquals(json, db.getQuoteJson("7"));
        assertNull(db.getQuoteJson(null));

        // Both rows for 7 go, so the count is 2; the row for 8 stays but cannot be read, so the
        // list is empty.
        assertEquals(Integer.valueOf(2), db.deleteLikedQuote("7"));
        assertNull(db.getQuoteJson("7"));
        assertEquals(0, db.getLikedQuotes().size());
    }
}
