/*
 * Saves liked quotes in a local SQLite table as raw JSON strings keyed by quote id, using
 * SQLiteOpenHelper. saveLikedQuote and deleteLikedQuote write rows. getQuoteJson looks up the
 * stored JSON for one id, and getLikedQuotes parses every stored row back into Quote objects with
 * Jackson. Each method gets its own handle from the helper, and the save and read methods close
 * that handle before they return.
 */
package info.pelrenor.quotes.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fasterxml.jackson.databind.ObjectMapper;

import info.pelrenor.quotes.models.quotes.Quote;

import java.io.IOException;
import java.util.ArrayList;

public class LikedQuotesDbHelper extends SQLiteOpenHelper {
    private String tableName = "liked_quotess";
    public LikedQuotesDbHelper(Context context) {
        super(context, "quotes.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // quote_id has no unique constraint, so saving the same id twice stores two rows.
        db.execSQL("create table " + tableName + " (id integer PRIMARY KEY AUTOINCREMENT,quote_id text,quote_json text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any bump of the schema version drops the table, which loses every saved liked quote.
        db.execSQL("DROP TABLE IF EXISTS " + tableName);
        onCreate(db);
    }

    public boolean saveLikedQuote(String quoteId, String quoteJson) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("quote_id", quoteId);
        contentValues.put("quote_json", quoteJson);
        // insert returns the new row id, or -1 on failure. AUTOINCREMENT ids start at 1, so any
        // positive value means the row was written.
        long row = db.insert(tableName, null, contentValues);
        if (row > 0) {
            db.close();
            return true;
        } else {
            db.close();
            return false;
        }
    }

    public Integer deleteLikedQuote(String id) {
        final SQLiteDatabase db = getWritableDatabase();
        // Returns how many rows were removed: 0 when the id was never saved, and more than 1 when
        // it was saved several times.
        return db.delete(tableName, "quote_id = ? ", new String[]{id});
    }

    public String getQuoteJson(String quoteId) {
        SQLiteDatabase db = getReadableDatabase();
        // A null id matches no row, so no query is run for it
        Cursor cursor = quoteId == null ? null
                : db.rawQuery("select * from " + tableName + " where quote_id=?", new String[]{quoteId});
        String quoteJson = null;
        if (cursor != null) {
            // When several rows share the id, only the first row the cursor yields is read. The
            // method returns null when no row matches.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                quoteJson = cursor.getString(cursor.getColumnIndex("quote_json"));
            }
            cursor.close();
        }

        db.close();

        return quoteJson;
    }

    /**
     * Returns an empty list, not null, when the table has no rows.
     */
    public ArrayList<Quote> getLikedQuotes() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from " + tableName, null);
        ArrayList<Quote> quotes = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        String quoteJson = cursor.getString(cursor.getColumnIndex("quote_json"));
                        try {
                            Quote quote = mapper.readValue(quoteJson, Quote.class);
                            quotes.add(quote);
                        } catch (IOException e) {
                            // A row whose JSON does not parse as a Quote is skipped, and the
                            // remaining rows still load.
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());

                }
            }
            cursor.close();
        }

        db.close();

        return quotes;
    }
}
