/*
 * Binds a page of quotes to square cards in a RecyclerView, styling each card with a theme chosen
 * by cycling through the theme list by position. Each bind does several things: it reads the liked
 * state from a local database helper, applies fonts loaded from files under the main activity's
 * files directory, starts a Picasso load for the background, and wires four actions (open the
 * quote full screen, copy, like or unlike, and share). Sharing goes through the hosting
 * RandomFragment's storage permission check, then renders the card to a JPEG and offers it through
 * a chooser. Subclasses supply loadMore, which binding calls whenever the last item is bound.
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
import info.pelrenor.quotes.fragments.RandomFragment;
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
public abstract class QuoteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from the fragment at construction, so the adapter should be built while the fragment
     * is attached. It is reused for colours, the database helper, the clipboard, broadcasts and
     * starting the share chooser.
     */
    private Context context;

    /**
     * Host fragment: it supplies the activity that opens the detail screen, plus the storage
     * permission check and request used by sharing.
     */
    private RandomFragment fragment;

    /**
     * Current data set. It stays null until addQuotes runs, and until then getItemCount reports 0,
     * so no position is bound.
     */
    private Quotes quotes;
    /**
     * May be null, which leaves cards unthemed with white text. When non-null it must be
     * non-empty, since the position modulo its size would otherwise divide by zero.
     */
    private List<Theme> themes;
    /**
     * Local store of liked quotes keyed by quote id; a non-null JSON lookup is what marks a quote
     * as liked.
     */
    private LikedQuotesDbHelper favorites;

    public QuoteAdapter(RandomFragment fragment, List<Theme> themesList) {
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
     * Replaces the whole data set rather than appending to it, then asks RecyclerView to rebind
     * every visible card.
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

        // The like icon is decided from the database on every bind, so a recycled holder never
        // keeps the previous quote's state.
        String quoteJson = favorites.getQuoteJson(quote.getId());
        if (quoteJson == null) {
            quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite);
        } else {
            quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite_fill);
        }

        quoteViewHolder.authorText.setText(quote.getAuthor());

        // Both texts are reset to white first because holders are recycled. Without this, a card
        // whose theme font file is missing would keep the colour of the quote it showed before.
        quoteViewHolder.authorText.setTextColor(ContextCompat.getColor(context, R.color.white));//Setting default color
        quoteViewHolder.quoteText.setTextColor(ContextCompat.getColor(context, R.color.white));//Setting default color

        if (themes != null) {
            // Themes repeat in order along the list: with 3 themes, position 7 gives 7 % 3 = 1,
            // the second theme.
            themePosition = position % themes.size();

            final Theme theme = themes.get(themePosition);


            // Fonts are looked up by file name in a fonts folder under the main activity's files
            // directory. When a file is absent, that text gets no theme typeface, size or colour
            // and stays white.
            File fontsDir = new File(MainActivity.getInstance().getFilesDir().getAbsolutePath() + "/fonts/");
            File fontFile = new File(fontsDir.getAbsolutePath() + "/" + theme.getFont());
            File authorFontFile = new File(fontsDir.getAbsolutePath() + "/" + theme.getAuthorFont());

            if (fontFile.exists()) {
                try {
                    // Typeface.createFromFile can throw on an unreadable font; the catch falls
                    // back to the application's shared fontMaven typeface.
                    Typeface typeface = Typeface.createFromFile(fontFile.getAbsolutePath());

                    // Boolean.parseBoolean gives true only for "true" in any letter case; null or
                    // any other text gives the plain style.
                    if (Boolean.parseBoolean(theme.getFontBold())) {
                        quoteViewHolder.quoteText.setTypeface(typeface, Typeface.BOLD);
                    } else {
                        quoteViewHolder.quoteText.setTypeface(typeface);
                    }
                } catch (Exception e) {
                    quoteViewHolder.quoteText.setTypeface(QuoteApplication.fontMaven);
                }
                // These run outside the try. The size must be an integer string and the colour a
                // string Color.parseColor accepts, such as "#FFFFFF" or "#80000000"; otherwise the
                // exception leaves onBindViewHolder.
                quoteViewHolder.quoteText.setTextSize(Integer.parseInt(theme.getFontSize()));
                quoteViewHolder.quoteText.setTextColor(Color.parseColor(theme.getFontColor()));
            }


            // The author line follows the same steps as the quote line, with its own font file,
            // bold flag, size and colour.
            if (authorFontFile.exists()) {
                try {
                    Typeface authorTypeface = Typeface.createFromFile(authorFontFile.getAbsolutePath());

                    if (Boolean.parseBoolean(theme.getAuthorFontBold()))
                        quoteViewHolder.authorText.setTypeface(authorTypeface, Typeface.BOLD);
                    else
                        quoteViewHolder.authorText.setTypeface(authorTypeface);
                } catch (Exception e) {
                    quoteViewHolder.authorText.setTypeface(QuoteApplication.fontMaven);
                }


                quoteViewHolder.authorText.setTextSize(Integer.parseInt(theme.getAuthorFontSize()));
                quoteViewHolder.authorText.setTextColor(Color.parseColor(theme.getAuthorFontColor()));
            }

            quoteViewHolder.overlayLayout.setBackgroundColor(Color.parseColor(theme.getBackgroundOverlay()));


            // Picasso loads asynchronously into the recycled ImageView; the theme's image name is
            // appended to a fixed base URL.
            Picasso.get().load("https://content.example/application/upload/themes/img/" + theme.getBackgroundImage()).into(quoteViewHolder.backgroundImage);

            // Only set when themes exist, because every extra except the quote fields comes from
            // the theme. The detail screen receives the raw theme strings so it can repeat the
            // same styling.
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

        // Fires when the final item is bound: with 10 quotes, binding position 9 calls loadMore.
        // It runs again each time that last card is rebound.
        if (position >= getItemCount() - 1) {
            loadMore();
        }

        quoteViewHolder.copyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the quote, a newline, " -" and the author, then reports the copy with the
                // id parsed as an int, so ids must be numeric strings.
                ClipboardHelper.copyToClipboard(context, (quote.getQuote() + "\n -" + quote.getAuthor()));

                QuoteActionSender.copyQuote(Integer.parseInt(quote.getId()), context);
            }
        });

        quoteViewHolder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectMapper objectMapper = new ObjectMapper();

                // The liked state is read again at click time instead of trusting the icon, so the
                // toggle always follows the database.
                String quoteJson = favorites.getQuoteJson(quote.getId());
                if (quoteJson == null) {
                    try {
                        // The quote is stored as Jackson JSON. If serialisation fails, nothing is
                        // saved, no like is reported and the icon stays empty.
                        favorites.saveLikedQuote(quote.getId(), objectMapper.writeValueAsString(quote));
                        QuoteActionSender.likeQuote(Integer.parseInt(quote.getId()), context);
                        quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite_fill);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Unliking only deletes the local row; no action is reported for it.
                    favorites.deleteLikedQuote(quote.getId());
                    quoteViewHolder.likeIcon.setImageResource(R.drawable.ic_favorite);
                }
            }
        });

        // A named listener object carries this adapter, the holder and the quote, so the deferred
        // share can still reach them after the permission answer.
        quoteViewHolder.shareLayout.setOnClickListener(new ShareClickListener(this, quoteViewHolder, quote));

    }

    class ShareClickListener implements View.OnClickListener {
        final QuoteAdapter adapter;
        final QuoteViewHolder holder;
        final Quote quote;

        ShareClickListener(QuoteAdapter adapter, QuoteViewHolder holder, Quote quote) {
            this.adapter = adapter;
            this.holder = holder;
            this.quote = quote;
        }

        @Override
        public void onClick(View v) {
            // shares at once when storage access is granted, otherwise once the permission request answers
            Handler handler = new Handler(new ShareCallback(this));
            // The Handler is tied to the looper of the thread handling the click, so the share
            // runs there. When permission is missing, the fragment receives the handler to answer
            // through.
            if (adapter.fragment.hasStoragePermission()) {
                handler.sendEmptyMessage(0);
            } else {
                adapter.fragment.requestStoragePermission(handler);
            }
        }

        /**
         * Runs the share only for a message whose what is 0; any other code is ignored.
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
                // Returning false lets the Handler also run its own handleMessage, which does
                // nothing for a plain Handler.
                return false;
            }
        }
    }

    /**
     * Saves the given view as a JPEG on external storage and opens a share chooser for it. Any
     * failure, including missing storage access, is shown as a long toast with the exception's
     * message.
     */
    final void shareQuoteAsImage(View view) {
        try {
            File outDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/");
            if (!outDir.exists())
                outDir.mkdirs();

            // Names follow quote_<current millis>.jpg, so repeated shares do not overwrite each
            // other unless made within the same millisecond.
            String fName = outDir.getAbsolutePath() + "/quote_" + System.currentTimeMillis() + ".jpg";

            // The drawing cache bitmap belongs to the view and is released when the cache is
            // disabled, so it is copied with createBitmap before that happens.
            view.setDrawingCacheEnabled(true);
            view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            view.buildDrawingCache();

            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            File file = new File(fName);

            // try-with-resources closes the stream even if compress fails; quality 100 is the
            // highest JPEG setting.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            }

            if (file.exists()) {

                // The media scanner broadcast makes the new image visible to gallery apps.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file));
                context.sendBroadcast(scanIntent);
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);

            sharingIntent.setType("image/jpeg");

            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hello! Download app from Play Store for many other amazing Quotes. visit: https://share.example/app");
            // The authority is the package name plus ".fileprovider", and getUriForFile throws if
            // no provider with that authority covers the file's folder. The read grant lets the
            // receiving app open the content URI.
            sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            context.startActivity(Intent.createChooser(sharingIntent, "Share Quote"));

        } catch (Throwable e) {
            // Catching Throwable means even an Error ends as a toast and a logged trace rather
            // than escaping the click.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();

            e.printStackTrace();
        }
    }

    /**
     * Called from onBindViewHolder when the last item is bound; subclasses decide how more quotes
     * arrive.
     */
    public abstract void loadMore();

    /**
     * Holds the card's views, found once per inflated item. layout is package-visible because the
     * share callback reads it; the other fields are read only by the adapter.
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

            // The cast requires the view with id layout to be a SquareFrameLayout, or holder
            // creation throws ClassCastException.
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
