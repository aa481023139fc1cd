/*
 * Text view that sets the shared typeface QuoteApplication.fontJosefin after the styled
 * construction, so it replaces any typeface from attributes; the two-argument constructor uses the
 * default text view style.
 */
package info.pelrenor.quotes.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import info.pelrenor.quotes.QuoteApplication;

public class JosefinSansTextView extends AppCompatTextView {
    public JosefinSansTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public JosefinSansTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(QuoteApplication.fontJosefin);
    }
}
