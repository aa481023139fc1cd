/*
 * Holds one quote and its copy, like and share counts, all as strings (the test data uses "0"),
 * with a getter and a setter for each field. The liked store uses this shape to turn the JSON it
 * keeps into objects. The test shows that id is the key a quote is stored and looked up by, such
 * as "7".
 */
package info.pelrenor.quotes.models.quotes;

/**
 * A quote with its counters, all as strings. LikedQuotesDbHelper keeps it as Jackson JSON.
 */
public class Quote {
    private String id;
    private String quote;
    private String author;
    private String authorId;
    private String totalCopy;
    private String totalLike;
    private String totalShare;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getTotalCopy() {
        return totalCopy;
    }

    public void setTotalCopy(String totalCopy) {
        this.totalCopy = totalCopy;
    }

    public String getTotalLike() {
        return totalLike;
    }

    public void setTotalLike(String totalLike) {
        this.totalLike = totalLike;
    }

    public String getTotalShare() {
        return totalShare;
    }

    public void setTotalShare(String totalShare) {
        this.totalShare = totalShare;
    }
}
