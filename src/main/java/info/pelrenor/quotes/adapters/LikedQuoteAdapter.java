/*
 * Binds a fixed list of liked quotes into the same themed square cards, for a RecyclerView inside
 * LikedActivity. Each bind follows the same steps as the paged adapter: like state read from
 * LikedQuotesDbHelper, a theme chosen by position, fonts loaded from the app's fonts folder, a
 * remote background image, and copy, like, share and open-detail taps. The list arrives through
 * the constructor and no more data is ever requested. A share tap goes through
 * LikedShareClickListener and LikedShareCallback, which call shareView only when the activity
 * holds storage permission.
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
import info.pelrenor.quotes.activities.LikedActivity;
import info.pelrenor.quotes.activities.MainActivity;
import info.pelrenor.quotes.activities.QuoteViewActivity;
import info.pelrenor.quotes.cache.LikedQuotesDbHelper;
import info.pelrenor.quotes.models.quotes.Quote;
import info.pelrenor.quotes.models.themes.Theme;
import info.pelrenor.quotes.utils.ClipboardHelper;
import info.pelrenor.quotes.utils.QuoteActionSender;
import info.pelrenor.quotes.widget.SquareFrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Concrete and with no paging: the list is fixed when the adapter is built.
 */
public class LikedQuoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept as the list passed in; when it is null, getItemCount reports zero.
     */
    private ArrayList<Quote> quotes;
    private List<Theme> themes;
    /**
     * Store of liked quotes, keyed by quote id, each held as a JSON string.
     */
    private LikedQuotesDbHelper favorites;
    /**
     * Package-visible so LikedShareCallback can pass it to QuoteActionSender.
     */
    Context context;
    /**
     * Package-visible so LikedShareClickListener can check and request storage permission through
     * it.
     */
    LikedActivity activity;

    public LikedQuoteAdapter(LikedActivity activity, ArrayList<Quote> quotes, List<Theme> themes) {
        // The activity also serves as the context for resources, the database and toasts.
        this.context = activity;
        this.activity = activity;
        this.quotes = quotes;
        this.themes = themes;
        favorites = new LikedQuotesDbHelper(context);
    }

    @NonNull
    @Override
    public LikedQuoteViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_quote_item, parent, false);
        return new LikedQuoteViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // Zero when the list is null.
        return quotes != null ? quotes.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final Quote quote = quotes.get(position);

        final LikedQuoteViewHolder viewHolder = (LikedQuoteViewHolder) holder;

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
        // ArithmeticException. With 4 themes, position 9 uses theme 9 % 4 = 1.
        if (themes != null) {
            // Themes are cycled through by item position
            position = position % themes.size();

            // From here on, position holds the theme index; nothing later in the method needs the
            // row position.
            final Theme theme = themes.get(position);

            // Font files are found by the theme's file names under the fonts folder of
            // MainActivity's internal storage. When a name has no file there, the text view keeps
            // its current typeface and size.
            File directory = new File(MainActivity.getInstance().getFilesDir().getAbsolutePath() + "/fonts/");
            File file = new File(directory.getAbsolutePath() + "/" + theme.getFont());
            File authorFile = new File(directory.getAbsolutePath() + "/" + theme.getAuthorFont());

            if (file.exists()) {
                try {
                    // createFromFile throws on a file it cannot read as a font; the catch logs the
                    // error and falls back to QuoteApplication.fontMaven.
                    Typeface font = Typeface.createFromFile(file.getAbsolutePath());
                    // parseBoolean is true only for the text "true" in any letter case; null or
                    // any other value gives the regular style.
                    if (Boolean.parseBoolean(theme.getFontBold())) {
                        viewHolder.quoteText.setTypeface(font, Typeface.BOLD);
                    } else {
                        viewHolder.quoteText.setTypeface(font);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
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
                    e.printStackTrace();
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

        // No load-more request follows, because the whole list is already present.
        viewHolder.quoteText.setText(quote.getQuote());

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
                    // Unliking deletes the stored row and sends no report. The quote stays in
                    // quotes and on screen, because nothing here removes it or notifies the
                    // adapter.
                    favorites.deleteLikedQuote(quote.getId());
                    viewHolder.likeIcon.setImageResource(R.drawable.ic_favorite);
                }
            }
        });
        // Sharing needs storage permission, so it goes through a listener that may wait on the
        // permission request before it calls shareView.
        viewHolder.shareLayout.setOnClickListener(new LikedShareClickListener(this, viewHolder, quote));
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
            context.startActivity(Intent.createChooser(intent, "Share Quote"));
        } catch (Throwable e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Looks up each child view once per holder. layout is package-visible because
     * LikedShareCallback renders it; the private fields stay reachable from LikedQuoteAdapter
     * because it encloses this class.
     */
    static class LikedQuoteViewHolder extends RecyclerView.ViewHolder {

        SquareFrameLayout layout;
        private AppCompatTextView quoteText;
        private AppCompatTextView authorText;
        private ImageView bgImage;
        private LinearLayout likeLayout;
        private LinearLayout copyLayout;
        private LinearLayout shareLayout;
        private AppCompatImageView likeIcon;
        private LinearLayout overlayLayout;

        LikedQuoteViewHolder(View itemView) {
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
