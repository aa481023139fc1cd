package info.pelrenor.quotes.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A text view whose text shrinks to fit its lines, through AutoSizeTextHelper. Text size and max
 * lines set on the view reach the helper.
 */
public class AutoFitTextView extends AppCompatTextView {
    private AutoSizeTextHelper helper;

    public AutoFitTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoFitTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        helper = AutoSizeTextHelper.create(this, attrs, defStyleAttr);
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // The super constructor sets sizes before the helper exists.
        if (helper != null) {
            helper.setOriginalTextSize(unit, size);
        }
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        if (helper != null) {
            helper.setMaxLines(maxLines);
        }
    }
}
