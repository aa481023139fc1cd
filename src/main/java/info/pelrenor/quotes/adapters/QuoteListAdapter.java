/*
 * Shows quotes as themed cards in a RecyclerView and wires each card's tap, copy, like and share
 * actions. setQuotes swaps in the data and redraws. onBindViewHolder picks a theme by position,
 * styles the card from font files on disk, and calls loadMore when the last card binds. Likes are
 * kept in one LikedQuotesDbHelper store shared by every card of this adapter. Sharing runs through
 * FavoriteClickListener and ShareMessageCallback, which call back into shareQuoteView to save the
 * card as a JPEG and open a share chooser.
 */
package info.pelrenor.quotes.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import info.pelrenor.quotes.QuoteApplication;
import info.pelrenor.quotes.R;
import info.pelrenor.quotes.activities.MainActivity;
import info.pelrenor.quotes.activities.QuoteViewActivity;
import info.pelrenor.quotes.activities.SearchActivity;
import info.pelrenor.quotes.cache.LikedQuotesDbHelper;
import info.pelrenor.quotes.models.quotes.Quote;
import info.pelrenor.quotes.models.quotes.Quotes;
import info.pelrenor.quotes.models.themes.Theme;
import info.pelrenor.quotes.utils.ClipboardHelper;
import info.pelrenor.quotes.utils.QuoteActionSender;
import info.pelrenor.quotes.widget.SquareFrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public abstract class QuoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Same object as activity, held as a Context for resource, clipboard and intent calls;
     * package-private so ShareMessageCallback can pass it on.
     */
    Context context;
    /**
     * Read by FavoriteClickListener to check and request storage permission, and used here to
     * start QuoteViewActivity.
     */
    SearchActivity activity;
    /**
     * Null until setQuotes is called, in which case getItemCount reports 0.
     */
    private Quotes quotes;
    /**
     * Themes are assigned to cards in turn by position. When null, cards keep the default white
     * text and get no background, overlay or tap handling.
     */
    private List<Theme> themes;
    /**
     * Liked quotes keyed by quote id; a missing JSON entry means the quote is not liked.
     */
    private LikedQuotesDbHelper favoriteStore;

    public QuoteListAdapter(SearchActivity activity, List<Theme> themes) {
        this.activity = activity;
        context = activity;
        this.themes = themes;
        favoriteStore = new LikedQuotesDbHelper(context);
    }

    @Override
    public QuoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_quote_item, parent, false);
        return new QuoteViewHolder(v);
    }

    /**
     * Replaces the whole data set and redraws every card; nothing is merged with earlier quotes.
     */
    public void setQuotes(Quotes quotes) {
        this.quotes = quotes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (quotes == null || quotes.getQuotes() == null) ? 0 : quotes.getQuotes().size();
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        Quote quote = quotes.getQuotes().get(position);
        QuoteViewHolder quoteViewHolder = (QuoteViewHolder) holder;

        // A stored JSON entry for the id marks the quote as liked, so the filled icon is shown;
        // otherwise the outline icon is shown.
        if (favoriteStore.getQuoteJson(quote.getId()) == null)
            quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite);
        else
            quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite_fill);

        quoteViewHolder.authorView.setText(quote.getAuthor());
        // Text is reset to white on every bind because holders are recycled; without this, a card
        // whose font file is missing would keep the previous card's theme colors.
        quoteViewHolder.authorView.setTextColor(ContextCompat.getColor(context, R.color.white));
        quoteViewHolder.quoteView.setTextColor(ContextCompat.getColor(context, R.color.white));

        if (themes != null) {
            // Themes repeat in a cycle: with 5 themes, position 7 uses theme 2 (7 % 5). The list
            // must not be empty here, or the modulo divides by zero.
            int index = position % themes.size();
            Theme theme = themes.get(index);

            //Font Handler
            File fontsDir = new File(MainActivity.getInstance().getFilesDir().getAbsolutePath() + "/fonts/");
            File quoteFontFile = new File(fontsDir.getAbsolutePath() + "/" + theme.getFont());
            File authorFontFile = new File(fontsDir.getAbsolutePath() + "/" + theme.getAuthorFont());

            // Size and color are applied only when the font file exists. The size must parse as an
            // integer and the color as a color string such as #RRGGBB, or the bind throws.
            if (quoteFontFile.exists()) {
                try {
                    Typeface font = Typeface.createFromFile(quoteFontFile.getAbsolutePath());
                    if (Boolean.parseBoolean(theme.getFontBold())) {
                        quoteViewHolder.quoteView.setTypeface(font, Typeface.BOLD);
                    } else {
                        quoteViewHolder.quoteView.setTypeface(font);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    quoteViewHolder.quoteView.setTypeface(QuoteApplication.fontMaven);
                }
                quoteViewHolder.quoteView.setTextSize(Integer.parseInt(theme.getFontSize()));
                quoteViewHolder.quoteView.setTextColor(Color.parseColor(theme.getFontColor()));

            }

            // Author styling follows the same rules as the quote text, using the theme's author
            // font fields.
            if (authorFontFile.exists()) {
                try {
                    Typeface font = Typeface.createFromFile(authorFontFile.getAbsolutePath());
                    if (Boolean.parseBoolean(theme.getAuthorFontBold())) {
                        quoteViewHolder.authorView.setTypeface(font, Typeface.BOLD);
                    } else {
                        quoteViewHolder.authorView.setTypeface(font);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    quoteViewHolder.authorView.setTypeface(QuoteApplication.fontMaven);
                }
                quoteViewHolder.authorView.setTextSize(Integer.parseInt(theme.getAuthorFontSize()));
                quoteViewHolder.authorView.setTextColor(Color.parseColor(theme.getAuthorFontColor()));
            }

            // Picasso loads the background asynchronously into the recycled image view, replacing
            // any earlier request for that view.
            Picasso.get().load("https://images.example/application/upload/themes/img/" + theme.getBackgroundImage()).into(quoteViewHolder.bgImage);
            // The overlay color string is parsed the same way as the font colors.
            quoteViewHolder.overlayLayout.setBackgroundColor(Color.parseColor(theme.getBackgroundOverlay()));

            // A tap opens QuoteViewActivity with the quote and every theme field as separate
            // extras, so that screen can redraw the card without this adapter's data.
            quoteViewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, QuoteViewActivity.class);
                    intent.putExtra(QuoteViewActivity.EXTRA_QUOTE, quote.getQuote());
                    intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR, quote.getAuthor());
                    intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR_ID, quote.getAuthorId());
                    intent.putExtra(QuoteViewActivity.EXTRA_ID, quote.getId());
                    intent.putExtra(QuoteViewActivity.EXTRA_THEME_ID, theme.getId());
                    intent.putExtra(QuoteViewActivity.EXTRA_BG_IMAGE_URL, theme.getBackgroundImage());
                    intent.putExtra(QuoteViewActivity.EXTRA_OVERLAY_COLOR, theme.getBackgroundOverlay());
                    intent.putExtra(QuoteViewActivity.EXTRA_FONT, theme.getFont());
                    intent.putExtra(QuoteViewActivity.EXTRA_FONT_COLOR, theme.getFontColor());
                    intent.putExtra(QuoteViewActivity.EXTRA_FONT_BOLD, theme.getFontBold());
                    intent.putExtra(QuoteViewActivity.EXTRA_FONT_SIZE, theme.getFontSize());
                    intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR_FONT, theme.getAuthorFont());
                    intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR_FONT_BOLD, theme.getAuthorFontBold());
                    intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR_FONT_COLOR, theme.getAuthorFontColor());
                    intent.putExtra(QuoteViewActivity.EXTRA_AUTHOR_FONT_SIZE, theme.getAuthorFontSize());
                    activity.startActivity(intent);
                }
            });
        }

        quoteViewHolder.quoteView.setText(quote.getQuote());

        // Reaching the last item asks the subclass for the next page
        if (position >= getItemCount() - 1) {
            // With 20 quotes, binding position 19 calls loadMore. It runs again each time that
            // last card is rebound, so repeated calls must be tolerated.
            loadMore();
        }

        quoteViewHolder.copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the text as the quote, a newline, then " -" and the author, then reports
                // the copy. The id must be numeric for Integer.parseInt.
                ClipboardHelper.copyToClipboard(context, quote.getQuote() + "\n -" + quote.getAuthor());
                QuoteActionSender.copyQuote(Integer.parseInt(quote.getId()), context);
            }
        });

        quoteViewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the like. An unliked quote is serialized with Jackson, stored, reported,
                // and its icon filled; if serialization fails, nothing is stored or changed. A
                // liked quote is deleted and its icon cleared, with no report sent.
                ObjectMapper mapper = new ObjectMapper();
                if (favoriteStore.getQuoteJson(quote.getId()) == null) {
                    try {
                        favoriteStore.saveLikedQuote(quote.getId(), mapper.writeValueAsString(quote));
                        QuoteActionSender.likeQuote(Integer.parseInt(quote.getId()), context);
                        quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite_fill);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                } else {
                    favoriteStore.deleteLikedQuote(quote.getId());
                    quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite);
                }
            }
        });
        // Sharing goes through FavoriteClickListener, which checks storage permission before
        // shareQuoteView writes the image.
        quoteViewHolder.shareLayout.setOnClickListener(new FavoriteClickListener(this, quoteViewHolder, quote));
    }

    /**
     * Renders the given view to a JPEG in an app-named folder on external storage and offers it
     * through a share chooser. Any failure, including a missing permission or file provider, is
     * caught and shown as a toast with its message.
     */
    final void shareQuoteView(View view) {
        try {
            File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/");
            // mkdirs creates the app folder and any missing parents on the first share.
            if (!path.exists()) path.mkdirs();

            // A millisecond timestamp in the name gives each share its own file instead of
            // overwriting the last one.
            String pathToFile = path.getAbsolutePath() + "/quote_" + System.currentTimeMillis() + ".jpg";
            view.setDrawingCacheEnabled(true);
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.buildDrawingCache();

            // The bitmap is taken before the drawing cache is turned off, because disabling the
            // cache releases the cached bitmap.
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            File imageFile = new File(pathToFile);

            try (FileOutputStream outputStream = new FileOutputStream(imageFile)) {
                // Quality 100 is the highest JPEG setting; try-with-resources closes the stream
                // even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            }


            if (imageFile.exists()) {
                // The media scanner broadcast makes the saved image visible to gallery apps.
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile));
                context.sendBroadcast(intent);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, "Hello! Download app from Play Store for many other amazing Quotes. visit: https://app.example/download");
            // The authority is the package name plus .fileprovider and must match a FileProvider
            // declared for this app. The read grant lets the receiving app open the content URI.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Share Quote"));

        } catch (Throwable e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Called from onBindViewHolder when the last card binds; how more quotes arrive is up to the
     * subclass.
     */
    public abstract void loadMore();

    /**
     * Looks up each card's views once per inflated layout, so binding only sets values. layout is
     * package-visible because ShareMessageCallback renders it for sharing.
     */
    static class QuoteViewHolder extends RecyclerView.ViewHolder {
        SquareFrameLayout layout;
        private AppCompatTextView quoteView, authorView;
        private ImageView bgImage;
        private LinearLayout copyLayout, likeLayout, shareLayout, overlayLayout;
        private AppCompatImageView likeIcon;

        QuoteViewHolder(View itemView) {
            super(itemView);
            layout = (SquareFrameLayout) itemView.findViewById(R.id.layout);
            quoteView = (AppCompatTextView) itemView.findViewById(R.id.artvQuote);
            authorView = (AppCompatTextView) itemView.findViewById(R.id.artvAuthor);
            bgImage = (ImageView) itemView.findViewById(R.id.ivBgImage);
            likeLayout = (LinearLayout) itemView.findViewById(R.id.llLike);
            copyLayout = (LinearLayout) itemView.findViewById(R.id.llCopy);
            shareLayout = (LinearLayout) itemView.findViewById(R.id.llShare);
            likeIcon = (AppCompatImageView) itemView.findViewById(R.id.ivLike);
            overlayLayout = (LinearLayout) itemView.findViewById(R.id.llOverlayColor);
        }
    }
}
