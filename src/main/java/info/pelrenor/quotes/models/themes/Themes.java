/*
 * Holds the theme list; getThemes hands out the list itself, not a copy.
 */
package info.pelrenor.quotes.models.themes;

import java.util.List;

public class Themes {
    private List<Theme> themes;

    public List<Theme> getThemes() {
        return themes;
    }
}
