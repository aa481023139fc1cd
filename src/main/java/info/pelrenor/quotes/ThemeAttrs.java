package info.pelrenor.quotes;

/**
 * The AutoFitTextView attributes: index 0 the minimum text size, 1 the precision, 2 the enabled
 * flag.
 */
public class ThemeAttrs {
    public static final int[] attrIds = R.styleable.AutoFitTextView;
}
