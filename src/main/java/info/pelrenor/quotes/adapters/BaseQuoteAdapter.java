/*
 * Binds a page of quotes into square themed cards for a RecyclerView inside a PopularFragment, and
 * asks a subclass for more data once the last card is bound. Each bind sets the quote and author
 * text, picks a theme by position, loads fonts from the app's fonts folder and a remote background
 * image, and wires the copy, like, share and open-detail taps. Like state lives in
 * LikedQuotesDbHelper and is read again on every bind and every like tap. A share tap goes through
 * ShareClickListener and ShareCallback, which call shareView only when storage permission is held.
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

import androidx.annotation.NonNull;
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
import info.pelrenor.quotes.cache.LikedQuotesDbHelper;
import info.pelrenor.quotes.fragments.PopularFragment;
import info.pelrenor.quotes.models.quotes.Quote;
import info.pelrenor.quotes.models.quotes.Quotes;
import info.pelrenor.quotes.models.themes.Theme;
import info.pelrenor.quotes.utils.ClipboardHelper;
import info.pelrenor.quotes.utils.QuoteActionSender;
import info.pelrenor.quotes.widget.SquareFrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Subclasses supply only loadMore and send data back through addQuotes, which replaces the whole
 * list.
 */
public abstract class BaseQuoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Null until addQuotes is first called; until then getItemCount reports zero, so nothing is
     * bound.
     */
    private Quotes quotes;
    private List<Theme> themes;
    /**
     * Store of liked quotes, keyed by quote id, each held as a JSON string.
     */
    private LikedQuotesDbHelper favorites;
    /**
     * Package-visible so ShareCallback can pass it to QuoteActionSender.
     */
    Context context;
    /**
     * Package-visible so ShareClickListener can check and request storage permission through it;
     * it also supplies the activity that opens the detail screen.
     */
    PopularFragment fragment;

    public BaseQuoteAdapter(PopularFragment fragment, List<Theme> themes) {
        // Read once here, so the fragment must already be attached; getContext returns null for a
        // detached fragment.
        this.context = fragment.getContext();
        this.fragment = fragment;
        this.themes = themes;
        favorites = new LikedQuotesDbHelper(context);
    }

    @NonNull
    @Override
    public QuoteViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_quote_item, parent, false);
        return new QuoteViewHolder(view);
    }

    /**
     * Called from onBindViewHolder each time the last position is bound, which can happen more
     * than once for the same page, so implementations must cope with repeat calls.
     */
    public abstract void loadMore();

    /**
     * Replaces the list rather than appending to it: the given Quotes must already hold every item
     * to show, and notifyDataSetChanged rebinds all visible rows.
     */
    public void addQuotes(Quotes quotes) {
        this.quotes = quotes;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero when either the wrapper or its inner list is null.
        return quotes != null && quotes.getQuotes() != null ? quotes.getQuotes().size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Quote quote = quotes.getQuotes().get(position);

        final QuoteViewHolder viewHolder = (QuoteViewHolder) holder;

        // The icon comes from the database rather than from the holder, because holders are
        // recycled and would otherwise show the previous quote's state.
        if (favorites.getQuoteJson(quote.getId()) == null) {
            viewHolder.likeIcon.setImageResource(R.drawable.ic_favorite);
        } else {
            viewHolder.likeIcon.setImageResource(R.drawable.ic_favorite_fill);
        }

        viewHolder.authorText.setText(quote.getAuthor());
        // Both colors are reset to white first because a recycled holder keeps the colors a theme
        // gave an earlier item, and the theme branch below recolors only when its font file
        // exists.
        viewHolder.authorText.setTextColor(ContextCompat.getColor(context, R.color.white));
        viewHolder.quoteText.setTextColor(ContextCompat.getColor(context, R.color.white));

        // A non-null themes list must not be empty, because a size of zero makes the modulo throw
        // ArithmeticException. With 3 themes, position 7 uses theme 7 % 3 = 1.
        if (themes != null) {
            // Themes are cycled through by item position
            int themeIndex = position % themes.size();

            final Theme theme = themes.get(themeIndex);

            // Font files are found by the theme's file names under the fonts folder of
            // MainActivity's internal storage. When a name has no file there, the text view keeps
            // its current typeface and size.
            File directory = new File(MainActivity.getInstance().getFilesDir().getAbsolutePath() + "/fonts/");
            File file = new File(directory.getAbsolutePath() + "/" + theme.getFont());
            File authorFile = new File(directory.getAbsolutePath() + "/" + theme.getAuthorFont());

            if (file.exists()) {
                try {
                    // createFromFile throws on a file it cannot read as a font, and the catch then
                    // falls back to QuoteApplication.fontMaven.
                    Typeface font = Typeface.createFromFile(file.getAbsolutePath());
                    // parseBoolean is true only for the text "true" in any letter case; null or
                    // any other value gives the regular style.
                    if (Boolean.parseBoolean(theme.getFontBold())) {
                        viewHolder.quoteText.setTypeface(font, Typeface.BOLD);
                    } else {
                        viewHolder.quoteText.setTypeface(font);
                    }
                } catch (Exception e) {
                    viewHolder.quoteText.setTypeface(QuoteApplication.fontMaven);
                }
                // These lines sit outside the try, so the size must be an integer string and the
                // color a form Color.parseColor accepts, such as #RRGGBB, or the bind throws.
                // setTextSize reads the number as sp.
                viewHolder.quoteText.setTextSize(Integer.parseInt(theme.getFontSize()));
                viewHolder.quoteText.setTextColor(Color.parseColor(theme.getFontColor()));
            }

            // Same steps as for the quote font, using the theme's author font fields.
            if (authorFile.exists()) {
                try {
                    Typeface font = Typeface.createFromFile(authorFile.getAbsolutePath());
                    if (Boolean.parseBoolean(theme.getAuthorFontBold())) {
                        viewHolder.authorText.setTypeface(font, Typeface.BOLD);
                    } else {
                        viewHolder.authorText.setTypeface(font);
                    }
                } catch (Exception e) {
                    viewHolder.authorText.setTypeface(QuoteApplication.fontMaven);
                }
                viewHolder.authorText.setTextSize(Integer.parseInt(theme.getAuthorFontSize()));
                viewHolder.authorText.setTextColor(Color.parseColor(theme.getAuthorFontColor()));
            }

            String url = "https://media.example/application/upload/themes/img/" + theme.getBackgroundImage();
            // Picasso loads the image into bgImage asynchronously. The overlay color must parse
            // just like the font colors.
            Picasso.get().load(url).into(viewHolder.bgImage);
            viewHolder.overlayLayout.setBackgroundColor(Color.parseColor(theme.getBackgroundOverlay()));

            // The detail screen receives every quote and theme field as extras so it can rebuild
            // the same card. This listener is set only when themes is non-null.
            viewHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(fragment.getActivity(), QuoteViewActivity.class);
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
                    // getActivity is read at tap time, so the fragment must still be attached when
                    // the card is tapped.
                    fragment.getActivity().startActivity(intent);
                }
            });
        }

        viewHolder.quoteText.setText(quote.getQuote());

        // Last item bound: request the next page
        if (position >= getItemCount() - 1) {
            loadMore();
        }

        viewHolder.copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clipboard gets the quote, a newline, then " -" and the author. The copy is
                // then reported by id, which must be a numeric string or parseInt throws inside
                // the tap.
                ClipboardHelper.copyToClipboard(context, quote.getQuote() + "\n -" + quote.getAuthor());
                QuoteActionSender.copyQuote(Integer.parseInt(quote.getId()), context);
            }
        });
        viewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectMapper mapper = new ObjectMapper();
                // The database is checked at tap time, so the toggle acts on the stored state even
                // if the icon is stale.
                if (favorites.getQuoteJson(quote.getId()) == null) {
                    try {
                        // The quote is stored as Jackson JSON under its id, and likeQuote is sent
                        // only after the save. If serialization fails, the store, the report and
                        // the icon are all left unchanged.
                        favorites.saveLikedQuote(quote.getId(), mapper.writeValueAsString(quote));
                        QuoteActionSender.likeQuote(Integer.parseInt(quote.getId()), context);
                        viewHolder.likeIcon.setImageResource(R.drawable.ic_favorite_fill);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unliking deletes the stored row and sends no report.
                    favorites.deleteLikedQuote(quote.getId());
                    viewHolder.likeIcon.setImageResource(R.drawable.ic_favorite);
                }
            }
        });
        // Sharing needs storage permission, so it goes through a listener that may wait on the
        // permission request before it calls shareView.
        viewHolder.shareLayout.setOnClickListener(new ShareClickListener(this, viewHolder, quote));
    }

    /**
     * Renders v into a JPEG in an app-named folder on external storage, tells the media scanner
     * about the file and opens a share chooser with the image attached. Any Throwable raised on
     * the way is shown as a long toast and not rethrown.
     */
    final void shareView(View v) {
        try {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/");
            if (!folder.exists()) {
                // The result of mkdirs is not checked; if the folder cannot be made, opening the
                // output stream throws and the toast path runs.
                folder.mkdirs();
            }

            // The millisecond timestamp gives each share its own file name of the form
            // quote_<millis>.jpg.
            String path = folder.getAbsolutePath() + "/quote_" + System.currentTimeMillis() + ".jpg";

            v.setDrawingCacheEnabled(true);
            v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            v.buildDrawingCache();
            // createBitmap copies the cache, so the copy survives when the next line disables the
            // drawing cache and frees it.
            Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);

            File file = new File(path);

            try (FileOutputStream fos = new FileOutputStream(file)) {
                // Quality 100 is the highest JPEG setting. Try-with-resources closes the stream
                // even when writing fails.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }

            if (file.exists()) {
                // Lets the media scanner index the new file so that gallery apps can list it.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                context.sendBroadcast(mediaScanIntent);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, "Hello! Download app from Play Store for many other amazing Quotes. visit: https://app.example/download");
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", or getUriForFile throws. The read grant lets the receiving app open
            // that content URI.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser makes the user pick a target app for this share.
            context.startActivity(Intent.createChooser(intent, "Share Quote"));
        } catch (Throwable e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Looks up each child view once per holder, so binds need not search the view tree again.
     * layout is package-visible because ShareCallback renders it; the private fields stay
     * reachable from BaseQuoteAdapter because it encloses this class.
     */
    static class QuoteViewHolder extends RecyclerView.ViewHolder {

        SquareFrameLayout layout;
        private AppCompatTextView quoteText;
        private AppCompatTextView authorText;
        private ImageView bgImage;
        private LinearLayout likeLayout;
        private LinearLayout copyLayout;
        private LinearLayout shareLayout;
        private AppCompatImageView likeIcon;
        private LinearLayout overlayLayout;

        QuoteViewHolder(View itemView) {
            super(itemView);
            // If the layout gives one of these ids a different view type, the cast throws
            // ClassCastException.
            layout = (SquareFrameLayout) itemView.findViewById(R.id.layout);
            quoteText = (AppCompatTextView) itemView.findViewById(R.id.artvQuote);
            authorText = (AppCompatTextView) itemView.findViewById(R.id.artvAuthor);
            bgImage = (ImageView) itemView.findViewById(R.id.ivBgImage);
            likeLayout = (LinearLayout) itemView.findViewById(R.id.llLike);
            copyLayout = (LinearLayout) itemView.findViewById(R.id.llCopy);
            shareLayout = (LinearLayout) itemView.findViewById(R.id.llShare);
            likeIcon = (AppCompatImageView) itemView.findViewById(R.id.ivLike);
            overlayLayout = (LinearLayout) itemView.findViewById(R.id.llOverlayColor);
        }

    }

}
