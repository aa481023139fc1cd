/*
 * Shows quotes for the RecentQuotesFragment as themed square cards. Each card takes the theme at
 * its position modulo the theme count, with fonts read from files and the background fetched by
 * Picasso. Binding also reflects and toggles the liked state kept in a local database, copies text
 * to the clipboard, opens a full-screen view with the theme passed as extras, and reports copy,
 * like and share actions. Sharing waits on the fragment's storage permission through a Handler,
 * then saves the card as a JPEG and opens a chooser. Binding the final item calls the subclass's
 * loadMore.
 */
package info.pelrenor.quotes.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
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
import info.pelrenor.quotes.fragments.RecentQuotesFragment;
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
 * RecyclerView adapter showing quotes over themed backgrounds
 */
public abstract class QuoteGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read from the fragment when the adapter is built, so construction belongs after the fragment
     * is attached. It serves colour lookups, the favourites helper, the clipboard, broadcasts and
     * the share chooser.
     */
    private Context context;

    /**
     * Source of the activity for the detail screen and of the storage permission check and request
     * used before sharing.
     */
    private RecentQuotesFragment fragment;

    /**
     * Null until addQuotes is called; getItemCount treats a null holder or a null list as 0 items,
     * so binding never starts before data exists.
     */
    private Quotes quotes;
    /**
     * A null list skips all theming. A non-null list needs at least one theme, because position %
     * 0 throws ArithmeticException.
     */
    private List<Theme> themes;
    /**
     * Favourites store keyed by quote id; a quote counts as liked exactly when its JSON lookup is
     * non-null.
     */
    private LikedQuotesDbHelper favorites;

    public QuoteGridAdapter(RecentQuotesFragment fragment, List<Theme> themesList) {
        this.context = fragment.getContext();
        this.fragment = fragment;
        this.themes = themesList;

        favorites = new LikedQuotesDbHelper(context);
    }

    @NonNull
    @Override
    public QuoteViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_quote_item, parent, false);
        return new QuoteViewHolder(view);
    }

    /**
     * Swaps in the new data set whole instead of adding to the old one, and triggers a full
     * rebind.
     */
    public void addQuotes(Quotes quotes) {
        this.quotes = quotes;
        notifyDataSetChanged();

    }

    @Override
    public int getItemCount() {
        if (quotes == null || quotes.getQuotes() == null) return 0;
        return quotes.getQuotes().size();
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        int themePosition;
        final Quote quote = quotes.getQuotes().get(position);
        final QuoteViewHolder quoteViewHolder = (QuoteViewHolder) holder;

        // The icon is decided by querying the store on each bind, because a recycled holder may
        // still show another quote's icon.
        String quoteJson = favorites.getQuoteJson(quote.getId());
        if (quoteJson == null) {
            quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite);
        } else {
            quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite_fill);
        }

        quoteViewHolder.authorText.setText(quote.getAuthor());

        // Recycled holders may carry the colour of an earlier theme, so both texts start from
        // white; a theme without a readable font file then shows white text.
        quoteViewHolder.authorText.setTextColor(ContextCompat.getColor(context, R.color.white));//Setting default color
        quoteViewHolder.quoteText.setTextColor(ContextCompat.getColor(context, R.color.white));//Setting default color

        if (themes != null) {
            // Cycles themes down the list: 4 themes and position 10 give 10 % 4 = 2, the third
            // theme.
            themePosition = position % themes.size();

            final Theme theme = themes.get(themePosition);


            // Font names from the theme are resolved as files in a fonts folder under the main
            // activity's files directory. A missing file skips typeface, size and colour for that
            // text.
            File fontsDir = new File(MainActivity.getInstance().getFilesDir().getAbsolutePath() + "/fonts/");
            File fontFile = new File(fontsDir.getAbsolutePath() + "/" + theme.getFont());
            File authorFontFile = new File(fontsDir.getAbsolutePath() + "/" + theme.getAuthorFont());

            if (fontFile.exists()) {
                try {
                    // A font file that cannot be parsed throws here, and the shared fontMaven
                    // typeface is used instead.
                    Typeface typeface = Typeface.createFromFile(fontFile.getAbsolutePath());

                    // Only the text "true", in any letter case, selects bold; null or other values
                    // give the normal style.
                    if (Boolean.parseBoolean(theme.getFontBold())) {
                        quoteViewHolder.quoteText.setTypeface(typeface, Typeface.BOLD);
                    } else {
                        quoteViewHolder.quoteText.setTypeface(typeface);
                    }
                } catch (Exception e) {
                    quoteViewHolder.quoteText.setTypeface(QuoteApplication.fontMaven);
                }
                // Outside the try, so a size that is not an integer string or a colour that
                // Color.parseColor rejects throws out of the bind; valid colours look like
                // "#000000" or "#CC000000".
                quoteViewHolder.quoteText.setTextSize(Integer.parseInt(theme.getFontSize()));
                quoteViewHolder.quoteText.setTextColor(Color.parseColor(theme.getFontColor()));
            }


            // The author text repeats the quote text's steps with the theme's author font, bold
            // flag, size and colour.
            if (authorFontFile.exists()) {
                try {
                    Typeface authorTypeface = Typeface.createFromFile(authorFontFile.getAbsolutePath());

                    if (Boolean.parseBoolean(theme.getAuthorFontBold()))
                        quoteViewHolder.authorText.setTypeface(authorTypeface, Typeface.BOLD);
                    else
                        quoteViewHolder.authorText.setTypeface(authorTypeface);
                } catch (Exception e) {
                    // Unlike the quote font failure, an author font failure is also logged before
                    // falling back.
                    e.printStackTrace();
                    quoteViewHolder.authorText.setTypeface(QuoteApplication.fontMaven);
                }

                quoteViewHolder.authorText.setTextSize(Integer.parseInt(theme.getAuthorFontSize()));
                quoteViewHolder.authorText.setTextColor(Color.parseColor(theme.getAuthorFontColor()));
            }

            // The background image name is appended to a fixed base URL and loaded asynchronously
            // by Picasso into the holder's image view.
            Picasso.get().load("https://content.example/application/upload/themes/img/" + theme.getBackgroundImage()).into(quoteViewHolder.backgroundImage);

            quoteViewHolder.overlayLayout.setBackgroundColor(Color.parseColor(theme.getBackgroundOverlay()));

            // Registered only when themes exist, since most extras come from the theme. The raw
            // theme strings let the detail screen rebuild the same look.
            quoteViewHolder.layout.setOnClickListener(new View.OnClickListener() {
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

                    fragment.getActivity().startActivity(intent);
                }
            });
        }

        quoteViewHolder.quoteText.setText(quote.getQuote());

        // Triggers on the last bound position: 20 quotes means binding position 19 calls loadMore.
        // Rebinding that card calls it again.
        if (position >= getItemCount() - 1) {
            loadMore();
        }

        quoteViewHolder.copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clipboard text is the quote, a newline, " -" and the author. Reporting
                // parses the id as an int, so a non-numeric id throws NumberFormatException.
                ClipboardHelper.copyToClipboard(context, (quote.getQuote() + "\n -" + quote.getAuthor()));

                QuoteActionSender.copyQuote(Integer.parseInt(quote.getId()), context);
            }
        });

        quoteViewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectMapper objectMapper = new ObjectMapper();

                // The store is queried again on click rather than trusting the current icon, so
                // the toggle always matches the saved state.
                String quoteJson = favorites.getQuoteJson(quote.getId());
                if (quoteJson == null) {
                    try {
                        // Jackson turns the quote into JSON before it is saved. If that fails, the
                        // like is neither stored nor reported and the icon is unchanged.
                        favorites.saveLikedQuote(quote.getId(), objectMapper.writeValueAsString(quote));
                        QuoteActionSender.likeQuote(Integer.parseInt(quote.getId()), context);
                        quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite_fill);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Removing a like is local only; nothing is reported for it.
                    favorites.deleteLikedQuote(quote.getId());
                    quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite);
                }
            }
        });

        // The listener object keeps this adapter, holder and quote so the share can run later,
        // once permission is answered.
        quoteViewHolder.shareLayout.setOnClickListener(new ShareClickListener(this, quoteViewHolder, quote));

    }

    class ShareClickListener implements View.OnClickListener {
        final QuoteGridAdapter adapter;
        final QuoteViewHolder holder;
        final Quote quote;

        ShareClickListener(QuoteGridAdapter adapter, QuoteViewHolder holder, Quote quote) {
            this.adapter = adapter;
            this.holder = holder;
            this.quote = quote;
        }

        @Override
        public void onClick(View v) {
            // shares at once when storage access is granted, otherwise once the permission request answers
            Handler handler = new Handler(new ShareCallback(this));
            // new Handler(Callback) binds to the current thread's looper, so the share runs on the
            // thread that took the click. Without permission, the fragment is handed the handler
            // to reply through.
            if (adapter.fragment.hasStoragePermission()) {
                handler.sendEmptyMessage(0);
            } else {
                adapter.fragment.requestStoragePermission(handler);
            }
        }

        /**
         * Starts the share only for what == 0; other message codes do nothing.
         */
        class ShareCallback implements Handler.Callback {
            final ShareClickListener clickListener;

            ShareCallback(ShareClickListener clickListener) {
                this.clickListener = clickListener;
            }

            @Override
            public boolean handleMessage(@NonNull final Message msg) {
                if (msg.what == 0) {
                    clickListener.adapter.shareQuoteAsImage(holder.layout);
                    QuoteActionSender.shareQuote(Integer.parseInt(quote.getId()), adapter.context);
                }
                // false lets the Handler continue to its own handleMessage, which is empty for a
                // plain Handler.
                return false;
            }
        }
    }

    /**
     * Renders the given view to a JPEG in a folder named after the app on external storage, then
     * opens a share chooser. Any failure is shown to the user as a long toast with the exception's
     * message.
     */
    final void shareQuoteAsImage(View view) {
        try {
            File outDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/");
            if (!outDir.exists())
                outDir.mkdirs();

            // File names take the form quote_<current millis>.jpg, so separate shares only collide
            // within the same millisecond.
            String fName = outDir.getAbsolutePath() + "/quote_" + System.currentTimeMillis() + ".jpg";

            // The view's cache bitmap is freed when caching is switched off, so createBitmap
            // copies it first; the copy is what gets compressed.
            view.setDrawingCacheEnabled(true);
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.buildDrawingCache();

            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            File file = new File(fName);

            // The stream is closed by try-with-resources even if compression throws; 100 asks for
            // the best JPEG quality.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }

            if (file.exists()) {

                // Announcing the file to the media scanner lets gallery apps list it.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                context.sendBroadcast(scanIntent);
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);

            sharingIntent.setType("image/jpeg");

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hello! Download app from Play Store for many other amazing Quotes. visit: https://share.example/app");
            // The authority must match a FileProvider declared as the package name plus
            // ".fileprovider", covering this folder, or getUriForFile throws. The read flag lets
            // the chosen app open the content URI.
            sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(Intent.createChooser(sharingIntent, "Share Quote"));

        } catch (Throwable e) {
            // Because Throwable is caught, even an Error ends as a toast plus a logged trace
            // rather than escaping the click.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

            e.printStackTrace();
        }
    }

    /**
     * Invoked from binding when the final item is shown; the subclass decides how further quotes
     * are obtained.
     */
    public abstract void loadMore();

    /**
     * Finds each card view once per inflated item. layout is package-visible so the share callback
     * can capture the whole card; the rest are used only by the adapter.
     */
    static class QuoteViewHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView quoteText, authorText;
        private ImageView backgroundImage;
        private LinearLayout shareLayout, likeLayout, copyLayout;
        private AppCompatImageView likeIcon;
        SquareFrameLayout layout;
        private LinearLayout overlayLayout;


        QuoteViewHolder(@NonNull View itemView) {
            super(itemView);

            // The view with id layout must be a SquareFrameLayout, or creating the holder throws
            // ClassCastException.
            this.layout = (SquareFrameLayout) itemView.findViewById(R.id.layout);
            this.quoteText = itemView.findViewById(R.id.artvQuote);
            this.authorText = itemView.findViewById(R.id.artvAuthor);
            this.backgroundImage = itemView.findViewById(R.id.ivBgImage);
            this.likeLayout = itemView.findViewById(R.id.llLike);
            this.copyLayout = itemView.findViewById(R.id.llCopy);
            this.shareLayout = itemView.findViewById(R.id.llShare);
            this.likeIcon = itemView.findViewById(R.id.ivLike);
            this.overlayLayout = itemView.findViewById(R.id.llOverlayColor);
        }
    }
}
