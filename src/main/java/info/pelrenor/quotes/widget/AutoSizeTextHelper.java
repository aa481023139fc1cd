/*
 * Shrinks a TextView's text size so the text fits the view's width within maxLines lines, never
 * going above maxTextSize or below minTextSize, with all sizes in pixels. create reads the
 * sizeToFit, minTextSize and precision attributes, then setEnabled(true) attaches a text watcher
 * and a layout listener that both rerun autoSize; disabling detaches them and restores
 * originalTextSize. autoSize measures with a copy of the view's paint, and if the text overflows
 * at maxTextSize it binary-searches a size between 0 and maxTextSize using StaticLayout line
 * counts and line widths. isUpdating marks a running pass so that setOriginalTextSize ignores the
 * sizes this helper sets.
 */
package info.pelrenor.quotes.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import info.pelrenor.quotes.R;

import java.util.ArrayList;

public class AutoSizeTextHelper {

    /**
     * Both listeners are attached only while enabled; setEnabled adds and removes these same
     * instances.
     */
    private TextWatcher textWatcher = new AutoSizeTextWatcher();
    private View.OnLayoutChangeListener layoutChangeListener = new LayoutChangeListener();
    private TextView textView;
    private TextPaint textPaint;
    private ArrayList<AutoSizeListener> listeners;
    /**
     * Size in pixels that is restored when auto-sizing is disabled; also the starting value of
     * maxTextSize.
     */
    private float originalTextSize;
    private float minTextSize;
    private float maxTextSize;
    private int maxLines;
    /**
     * The search stops once its low and high bounds are closer than this many pixels.
     */
    private float precision;
    /**
     * Starts false, so the setEnabled(true) call in create is what first attaches the listeners.
     */
    private boolean enabled;
    /**
     * True only while autoSize runs autoSizeText, so setOriginalTextSize can tell this helper's
     * own size changes apart.
     */
    private boolean isUpdating;

    private AutoSizeTextHelper(TextView view) {
        // 8sp in pixels: with a scaledDensity of 2.0 this is 16px.
        final float defaultMinTextSize = 8 * view.getContext().getResources().getDisplayMetrics().scaledDensity;
        textView = view;
        textPaint = new TextPaint();
        storeOriginalTextSize(view.getTextSize());
        maxLines = getInitialMaxLines(view);
        minTextSize = defaultMinTextSize;
        // The cap starts at the view's own size, so by default text is only shrunk, never
        // enlarged.
        maxTextSize = originalTextSize;
        precision = 0.5f;
    }

    private static void autoSizeText(TextView view, TextPaint textPaint, float minTextSize, float maxTextSize, int maxLines, float precision) {
        // Below Jelly Bean getInitialMaxLines gives -1, so such views stay unsized until
        // setMaxLines sets a positive limit.
        if (maxLines <= 0 || maxLines == Integer.MAX_VALUE) {
            // Don't auto-size since there's no limit on lines.
            return;
        }

        // Before the first layout the width is 0, or below 0 with padding, and nothing is sized.
        // The layout listener reruns this once the view has been sized.
        final int targetWidth = view.getWidth() - view.getPaddingLeft() - view.getPaddingRight();
        if (targetWidth <= 0) {
            return;
        }
        CharSequence text = view.getText();
        // Measures the text as it is displayed, after the view's transformation such as
        // single-line or password masking, rather than the raw text.
        final TransformationMethod method = view.getTransformationMethod();
        if (method != null) {
            text = method.getTransformation(text, view);
        }
        final Context context = view.getContext();
        // Falls back to the system resources when the view has no context.
        final Resources r = context == null ? Resources.getSystem() : context.getResources();
        final DisplayMetrics displayMetrics = r.getDisplayMetrics();

        // Works on a copy of the view's paint, so typeface and flags match while the view's own
        // paint keeps its size.
        textPaint.set(view.getPaint());
        textPaint.setTextSize(maxTextSize);

        // The search runs only if the text overflows at maxTextSize: for one line, when its
        // measured width exceeds the target; otherwise when its wrapped line count exceeds
        // maxLines. Text that fits is set back to maxTextSize, which is how it grows again after
        // being shortened.
        if ((maxLines == 1 && (textPaint.measureText(text, 0, text.length()) > targetWidth))
                || (lineCountAtSize(text, textPaint, maxTextSize, targetWidth, displayMetrics) > maxLines)) {
            // Searches from 0 up to maxTextSize; the result goes into the parameter only and
            // leaves the helper's maxTextSize field unchanged.
            maxTextSize = findLargestTextSize(text, textPaint, targetWidth, maxLines, 0, maxTextSize, precision, displayMetrics);
        }

        // The floor wins over fitting: a result below minTextSize is raised to minTextSize even if
        // the text then overflows.
        if (maxTextSize < minTextSize) {
            maxTextSize = minTextSize;
        }
        // The size is applied in pixels, the unit of every stored size.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
    }

    /**
     * Builds the helper for a view under construction; without attributes it keeps the defaults of
     * an 8sp minimum, the view's current size as maximum and 0.5px precision, and is enabled.
     */
    public static AutoSizeTextHelper create(TextView textView, AttributeSet attrs, int defStyleAttr) {
        AutoSizeTextHelper autoSize = new AutoSizeTextHelper(textView);
        boolean enabled = true;
        if (attrs != null) {
            final Context context = textView.getContext();
            // Truncated to whole pixels because getDimensionPixelSize takes an int default, so for
            // example 16.8px becomes 16.
            int minTextSize = (int) autoSize.getMinTextSize();
            float precision = autoSize.getPrecision();
            // The enable flag, sizeToFit, defaults to true.
            final TypedArray a = context.obtainStyledAttributes(
                    attrs, R.styleable.AutoFitTextView, defStyleAttr, 0);
            // If auto-size is enabled, the text size is set to the largest possible value
            // within the set constraints (min, max and precision).
            if (!a.getBoolean(R.styleable.AutoFitTextView_sizeToFit, true)) {
                enabled = false;
            }
            minTextSize = a.getDimensionPixelSize(R.styleable.AutoFitTextView_minTextSize, minTextSize);
            precision = a.getFloat(R.styleable.AutoFitTextView_precision, precision);
            // The TypedArray has to be recycled once it has been read.
            a.recycle();
            // These setters run autoSize even though the helper is not enabled yet; during
            // construction the view's width is still 0, so autoSizeText returns early.
            autoSize
                    .setMinTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize)
                    .setPrecision(precision);
        }
        // Passing false changes nothing because enabled already starts false, so no listeners are
        // attached and the size is not reset.
        autoSize.setEnabled(enabled);
        return autoSize;
    }

    /**
     * Binary search for the largest size in [low, high] whose layout stays within maxLines and
     * targetWidth. Example with low 0, high 40 and precision 0.5: mid 20 wraps to too many lines,
     * so search [0, 20]; mid 10 wraps to fewer lines, so search [10, 20]; and so on until the
     * bounds are closer than 0.5, which returns low. Leaves textPaint at the last size tried.
     */
    private static float findLargestTextSize(CharSequence text, TextPaint textPaint,
                                             float targetWidth, int maxLines, float low, float high, float precision,
                                             DisplayMetrics displayMetrics) {
        float mid = (low + high) / 2.0f;
        int lineCount = 1;
        StaticLayout layout = null;

        // With COMPLEX_UNIT_PX, applyDimension returns mid unchanged, so sizes stay in pixels.
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, mid,
                displayMetrics));

        // For one line no layout is built and lineCount stays 1, so the search goes straight to
        // the width checks below.
        if (maxLines != 1) {
            layout = new StaticLayout(text, textPaint, (int) targetWidth, Layout.Alignment.ALIGN_NORMAL,
                    1.0f, 0.0f, true);
            // The layout width is targetWidth truncated to an int, with no extra line spacing and
            // with font padding included.
            lineCount = layout.getLineCount();
        }

        if (lineCount > maxLines) {
            // The text is too large, recalculate with the mid-point as upper.
            // Base case: cannot go any lower for answer
            if (high - low < precision) {
                return low;
            } else {
                // recalculate for value below mid.
                return findLargestTextSize(text, textPaint, targetWidth, maxLines, low, mid,
                        precision, displayMetrics);
            }
        } else if (lineCount < maxLines) {
            // This branch has no precision check; it relies on the text overflowing at the
            // starting high, which autoSizeText checks before calling for more than one line.
            return findLargestTextSize(text, textPaint, targetWidth, maxLines, mid, high,
                    precision, displayMetrics);
        } else {
            // The line count matches; refine the size by the widest line.
            float maxLineWidth = 0;
            if (maxLines == 1) {
                // No layout was built for a single line.
                maxLineWidth = textPaint.measureText(text, 0, text.length());
            } else {
                // The widest wrapped line decides whether the size can still grow without
                // exceeding targetWidth.
                for (int i = 0; i < lineCount; i++) {
                    if (layout.getLineWidth(i) > maxLineWidth) {
                        maxLineWidth = layout.getLineWidth(i);
                    }
                }
            }
            if ((high - low) < precision) {
                // Can't be more precise than precision.
                return low;
            } else if (maxLineWidth > targetWidth) {
                // The widest line is wider than the target, so the search moves to the lower half.
                return findLargestTextSize(text, textPaint, targetWidth, maxLines, low, mid,
                        precision, displayMetrics);
            } else if (maxLineWidth < targetWidth) {
                return findLargestTextSize(text, textPaint, targetWidth, maxLines, mid, high,
                        precision, displayMetrics);
            } else {
                // The widest line exactly matches the target width, so the search ends at mid.
                return mid;
            }
        }
    }

    /**
     * Returns the line count when the text is wrapped at targetWidth at the given pixel size; also
     * leaves that size set on textPaint.
     */
    private static int lineCountAtSize(CharSequence text, TextPaint textPaint,
                                       float textSize, float targetWidth, DisplayMetrics displayMetrics) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize,
                displayMetrics));

        StaticLayout layout = new StaticLayout(text, textPaint, (int) targetWidth,
                Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true);
        return layout.getLineCount();
    }

    /**
     * A single-line transformation means one line; otherwise the view's own maxLines is used, or
     * -1 below Jelly Bean, where getMaxLines is unavailable.
     */
    private static int getInitialMaxLines(TextView view) {
        final TransformationMethod method = view.getTransformationMethod();
        if (method != null && method instanceof SingleLineTransformationMethod) {
            return 1;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                ? view.getMaxLines() : -1;
    }

    /**
     * Sizes are in pixels; with no listener added, nothing happens.
     */
    private void notifyListeners(float newSize, float oldSize) {
        if (listeners == null) {
            return;
        }
        for (AutoSizeListener listener : listeners) {
            listener.onSizeChanged(newSize, oldSize);
        }
    }

    /**
     * Reruns autoSize only when the value changes; the minimum-size setter below works the same
     * way.
     */
    private void setMaxTextSizePx(float maxTextSize) {
        if (maxTextSize != this.maxTextSize) {
            this.maxTextSize = maxTextSize;
            autoSize();
        }
    }

    private void setMinTextSizePx(float minTextSize) {
        if (minTextSize != this.minTextSize) {
            this.minTextSize = minTextSize;
            autoSize();
        }
    }

    /**
     * Only records the size; maxTextSize keeps its value, so a new original size does not move the
     * cap.
     */
    private void storeOriginalTextSize(float size) {
        if (originalTextSize != size) {
            originalTextSize = size;
        }
    }

    /**
     * The same listener added twice is called twice per change.
     */
    public AutoSizeTextHelper addListener(AutoSizeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        listeners.add(listener);
        return this;
    }

    /**
     * Reads the size before and after the pass and notifies listeners only if it changed. Runs
     * whether or not the helper is enabled.
     */
    public void autoSize() {
        float oldTextSize = textView.getTextSize();
        isUpdating = true;
        autoSizeText(textView, textPaint, minTextSize, maxTextSize, maxLines, precision);
        isUpdating = false;
        float newTextSize = textView.getTextSize();
        if (newTextSize != oldTextSize) {
            notifyListeners(newTextSize, oldTextSize);
        }
    }

    public float getMaxTextSize() {
        return maxTextSize;
    }

    public float getMinTextSize() {
        return minTextSize;
    }

    public float getPrecision() {
        return precision;
    }

    /**
     * Disabling detaches both listeners and restores originalTextSize; enabling attaches them and
     * sizes the text right away.
     */
    public AutoSizeTextHelper setEnabled(boolean isEnabled) {
        if (enabled != isEnabled) {
            enabled = isEnabled;
            if (isEnabled) {
                textView.addTextChangedListener(textWatcher);
                textView.addOnLayoutChangeListener(layoutChangeListener);
                autoSize();
            } else {
                textView.removeTextChangedListener(textWatcher);
                textView.removeOnLayoutChangeListener(layoutChangeListener);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
            }
        }
        return this;
    }

    /**
     * A value of 0, a negative value or Integer.MAX_VALUE makes later passes skip sizing but keeps
     * the current size.
     */
    public AutoSizeTextHelper setMaxLines(int maxlines) {
        if (maxLines != maxlines) {
            maxLines = maxlines;
            autoSize();
        }
        return this;
    }

    /**
     * Example: 20sp at a scaledDensity of 2.0 becomes a 40px cap.
     */
    public AutoSizeTextHelper setMaxTextSizeSp(float sp) {
        return setMaxTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    }

    public AutoSizeTextHelper setMaxTextSize(int unit, float size) {
        Context context = textView.getContext();
        Resources r = context == null ? Resources.getSystem() : context.getResources();
        setMaxTextSizePx(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
        return this;
    }

    public AutoSizeTextHelper setMinTextSize(int unit, float minSize) {
        Context context = textView.getContext();
        Resources r = context == null ? Resources.getSystem() : context.getResources();
        setMinTextSizePx(TypedValue.applyDimension(unit, minSize, r.getDisplayMetrics()));
        return this;
    }

    /**
     * Smaller values make the search run more halvings before it stops.
     */
    public AutoSizeTextHelper setPrecision(float p) {
        if (precision != p) {
            precision = p;
            autoSize();
        }
        return this;
    }

    /**
     * Ignored while autoSize is running, so sizes this helper applies are never taken as the
     * original; any unit is converted to pixels before it is stored.
     */
    public void setOriginalTextSize(int unit, float size) {
        if (isUpdating) {
            return;
        }
        Context context = textView.getContext();
        Resources r = context == null ? Resources.getSystem() : context.getResources();
        storeOriginalTextSize(TypedValue.applyDimension(unit, size, r.getDisplayMetrics()));
    }

    private class AutoSizeTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every text edit and measures against the view's current width.
            autoSize();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    private class LayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Runs on every layout change, including moves that leave the width unchanged. It is
            // posted, since a layout request made inside the layout pass is dropped.
            v.post(AutoSizeTextHelper.this::autoSize);
        }
    }

    /**
     * Receives the new and previous text sizes, in pixels, after a pass that changed the size.
     */
    public interface AutoSizeListener {
        void onSizeChanged(float newSize, float oldSize);
    }
}
