/*
 * Holds the text and background settings used to draw a quote. There are separate font, size, bold
 * and colour values for the quote and for its author, plus a background image and overlay. Every
 * value is a string. The class has getters only, so nothing in the shown code changes a theme
 * after it is filled. Screens get these themes through Themes and shuffle their order before
 * handing them to adapters.
 */
package info.pelrenor.quotes.models.themes;

/**
 * How a quote is drawn: font files by name, sizes in sp, bold flags, colours and background, all as strings.
 */
public class Theme {
    private String id;
    private String font;
    private String fontSize;
    private String fontBold;
    private String fontColor;
    private String authorFont;
    private String authorFontSize;
    private String authorFontBold;
    private String authorFontColor;
    private String backgroundImage;
    private String backgroundOverlay;

    public String getId() {
        return id;
    }

    public String getFont() {
        return font;
    }

    public String getFontSize() {
        return fontSize;
    }

    public String getFontBold() {
        return fontBold;
    }

    public String getFontColor() {
        return fontColor;
    }

    public String getAuthorFont() {
        return authorFont;
    }

    public String getAuthorFontSize() {
        return authorFontSize;
    }

    public String getAuthorFontBold() {
        return authorFontBold;
    }

    public String getAuthorFontColor() {
        return authorFontColor;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getBackgroundOverlay() {
        return backgroundOverlay;
    }
}
