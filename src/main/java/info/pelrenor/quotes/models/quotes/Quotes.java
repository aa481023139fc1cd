package info.pelrenor.quotes.models.quotes;

import java.util.List;

/**
 * One page of quotes as the server sends it.
 */
public class Quotes {
    private List<Quote> quotes;

    public List<Quote> getQuotes() {
        return quotes;
    }
}
