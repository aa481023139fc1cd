/*
 * Tests the app's custom text widgets on their own, outside any activity. The quote's auto-fit
 * view from the quote layout keeps short text at 32sp, shrinks long text and stops at 12sp, and
 * keeps its size before its first layout. The list row's text views use the app's two fonts and
 * the row is as tall as it is wide, and the styled span sets its typeface and fakes bold the font
 * lacks.
 */
package info.pelrenor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import info.pelrenor.quotes.widget.AutoFitTextView;
import info.pelrenor.quotes.widget.StyledTypefaceSpan;

import org.junit.Test;

public class WidgetsTest extends QuotesTestBase {

    /**
     * Inflates the whole quote layout so the view carries its XML size limits, and lays it out at
     * 400 by 200 before setting text so there is a size to fit to.
     */
    private static AutoFitTextView fitted(String text) {
        View screen = LayoutInflater.from(QuoteApplication.getInstance()).inflate(R.layout.activity_quote_view, null);
        AutoFitTextView view = screen.findViewById(R.id.aftvQuote);
        view.layout(0, 0, 400, 200);
        view.setText(text);
        return view;
    }

    @Test
    public void autoFitShrinksLongTextWithinMinimumAndKeepsShortText() {
        // The 32sp largest size, turned into pixels with the display's metrics as the view reports
        // it.
        float max = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 32, QuoteApplication.getInstance().getResources().getDisplayMetrics());
        assertEquals(max, fitted("Short.").getTextSize(), 0.01f);
        StringBuilder longText = new StringBuilder();
        // 40 copies of a 21-character phrase give 840 characters, too many for 400 by 200 at full
        // size.
        for (int i = 0; i < 40; i++) {
            longText.append("a long line of words ");
        }
        float shrunk = fitted(longText.toString()).getTextSize();
        assertTrue("shrunk to " + shrunk, shrunk < max);
        StringBuilder hugeText = new StringBuilder();
        // 50 copies of that give 42000 characters, more than fits even at the smallest size, so
        // the view stops at the minimum.
        for (int i = 0; i < 50; i++) {
            hugeText.append(longText);
        }
        float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, QuoteApplication.getInstance().getResources().getDisplayMetrics());
        // The minimum arrives as whole pixels, so the expected 12sp value is cut to an int.
        assertEquals((int) min, fitted(hugeText.toString()).getTextSize(), 0.01f);

        // Before its first layout a padded view has no width to fit to and keeps its size.
        View screen = LayoutInflater.from(QuoteApplication.getInstance()).inflate(R.layout.activity_quote_view, null);
        AutoFitTextView unsized = screen.findViewById(R.id.aftvQuote);
        // Padding of 16 on each side with no layout yet; the view has no width to fit to.
        unsized.setPadding(16, 0, 16, 0);
        unsized.setText(longText);
        assertEquals(max, unsized.getTextSize(), 0.01f);
    }

    @Test
    public void rowTextViewsUseAppFontsAndRowIsSquare() {
        View row = LayoutInflater.from(QuoteApplication.getInstance()).inflate(R.layout.adapter_quote_item, null);
        assertSame(QuoteApplication.fontMaven, ((TextView) row.findViewById(R.id.artvQuote)).getTypeface());
        assertSame(QuoteApplication.fontJosefin, ((TextView) row.findViewById(R.id.artvAuthor)).getTypeface());
        View square = row.findViewById(R.id.layout);
        // Measured at exactly 300 wide with no height limit, the row must choose a height of 300.
        square.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, square.getMeasuredHeight());
    }

    @Test
    public void styledSpanAppliesTypefaceAndFakesMissingBold() {
        TextPaint paint = new TextPaint();
        // The paint asks for bold, which the span's font is not, so the span must fake it.
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        new StyledTypefaceSpan("sans-serif", QuoteApplication.fontMaven).updateDrawState(paint);
        assertSame(QuoteApplication.fontMaven, paint.getTypeface());
        assertTrue(paint.isFakeBoldText());
    }
}
