/*
 * Shows one quote full screen and lets the user save it as a JPEG, share it as an image, copy its
 * text, set it as the wallpaper or toggle it as a favourite. onCreate reads every styling value
 * from string intent extras through readIntentExtras, applies them in bindQuoteViews and wires the
 * buttons. Every image action captures the same quoteLayout view through its drawing cache. Saving
 * and sharing need the storage permission, so a click records its choice in saveAfterPermission
 * before asking, and onRequestPermissionsResult reads that flag to resume the same action.
 */
package info.pelrenor.quotes.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.squareup.picasso.Picasso;

import info.pelrenor.quotes.QuoteApplication;
import info.pelrenor.quotes.R;
import info.pelrenor.quotes.cache.LikedQuotesDbHelper;
import info.pelrenor.quotes.models.quotes.Quote;
import info.pelrenor.quotes.utils.ClipboardHelper;
import info.pelrenor.quotes.utils.QuoteActionSender;
import info.pelrenor.quotes.widget.AutoFitTextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class QuoteViewActivity extends BaseActivity {

    /**
     * Intent extra keys; readIntentExtras reads each one with getString, so callers must put
     * String values, including sizes, colours and the boolean flags.
     */
    public static String EXTRA_ID = "id";
    public static String EXTRA_QUOTE = "quote";
    public static String EXTRA_AUTHOR = "author";
    public static String EXTRA_AUTHOR_ID = "author_id";
    public static String EXTRA_THEME_ID = "theme_id";
    public static String EXTRA_BG_IMAGE_URL = "bgimageurl";
    public static String EXTRA_OVERLAY_COLOR = "overlaycolor";
    public static String EXTRA_FONT = "font";
    public static String EXTRA_FONT_SIZE = "font_size";
    public static String EXTRA_FONT_BOLD = "font_bold";
    public static String EXTRA_FONT_COLOR = "font_color";
    public static String EXTRA_AUTHOR_FONT = "author_font";
    public static String EXTRA_AUTHOR_FONT_SIZE = "author_font_size";
    public static String EXTRA_AUTHOR_FONT_COLOR = "author_font_color";
    public static String EXTRA_AUTHOR_FONT_BOLD = "author_font_bold";

    private FrameLayout quoteLayout;
    private LinearLayout overlayLayout;
    private ImageView backgroundImage;
    private AutoFitTextView quoteView;
    private AutoFitTextView authorView;
    private LikedQuotesDbHelper favoriteStore;

    /**
     * Styling fields hold the raw extra strings; they are parsed only in bindQuoteViews, which
     * turns sizes into ints, colours into colour values and the bold flags into booleans.
     */
    private String quoteText;
    private String quoteId;
    private String authorName;
    private String authorId;
    private String bgImageUrl;
    private String overlayColor;
    private String fontFileName;
    private String fontSize;
    private String fontBold, fontColor;
    private String authorFontFileName;
    private String authorFontSize;
    private String authorFontBold, authorFontColor;

    private ImageView shareButton;
    private ImageView likeButton;
    private ImageView copyButton;
    private ImageView downloadButton;
    private ImageView wallpaperButton;
    private ImageView backButton;
    /**
     * True when the last storage action was a download and false for a share;
     * onRequestPermissionsResult uses it to choose which action to run once permission is granted.
     */
    private boolean saveAfterPermission = false;
    /**
     * Built by readIntentExtras only when the quote extra is present; the like button serialises
     * this object into the favourites store.
     */
    private Quote quote;

    /**
     * Writes the rendered view to <external storage>/<app_name>/quote_<millis>.jpg; for example,
     * millis 123456 gives quote_123456.jpg. Any failure, including a directory that could not be
     * created, is caught and its message is shown in a toast.
     */
    private void saveQuoteImage(View v) {
        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name) + "/");
            if (!file.exists()) {
                file.mkdirs();
            }
            String path = file.getAbsolutePath() + "/" + "quote_" + System.currentTimeMillis() + ".jpg";
            v.setDrawingCacheEnabled(true);
            v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            v.buildDrawingCache();
            // The bitmap is copied because disabling the drawing cache on the next line releases
            // the cached bitmap.
            Bitmap toLoad = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);

            File imageFile = new File(path);
            StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
            StrictMode.setVmPolicy(vmPolicy);
            try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                // Quality 100 is the maximum JPEG quality; try-with-resources closes the stream
                // even if compress or flush throws.
                toLoad.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            }
            if (imageFile.exists()) {
                // Asks the media scanner to index the new file so that gallery apps can list it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
            }
            Toast.makeText(QuoteViewActivity.this, "Quote Saved Successfully.",
                    Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            Toast.makeText(QuoteViewActivity.this, e.getMessage(),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * On API 17 and above, getRealMetrics gives the full panel size, including system bars. Older
     * devices call the getRawWidth and getRawHeight methods through reflection. Every reflection
     * failure falls back to getMetrics, which reports only the area available to apps, so the
     * result can be smaller on those paths.
     */
    private ScreenSize getScreenSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        int realWidth;
        int realHeight;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();

        try {
            // includes window decorations (statusbar bar/menu bar)
            if (Build.VERSION.SDK_INT >= 17) {
                display.getRealMetrics(displayMetrics);
                realWidth = displayMetrics.widthPixels;
                realHeight = displayMetrics.heightPixels;
            } else {
                // getMethod throws NoSuchMethodException when the method is absent; the outer
                // catch handles that case with the same getMetrics fallback.
                Method getRawHeight = Display.class.getMethod("getRawHeight");
                Method getRawWidth = Display.class.getMethod("getRawWidth");
                try {
                    realWidth = (Integer) getRawWidth.invoke(display);
                    realHeight = (Integer) getRawHeight.invoke(display);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    display.getMetrics(displayMetrics);
                    realHeight = displayMetrics.heightPixels;
                    realWidth = displayMetrics.widthPixels;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    display.getMetrics(displayMetrics);
                    realHeight = displayMetrics.heightPixels;
                    realWidth = displayMetrics.widthPixels;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    display.getMetrics(displayMetrics);
                    realHeight = displayMetrics.heightPixels;
                    realWidth = displayMetrics.widthPixels;
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            display.getMetrics(displayMetrics);
            realHeight = displayMetrics.heightPixels;
            realWidth = displayMetrics.widthPixels;
        }
        ScreenSize screenSize = new ScreenSize();
        screenSize.width = realWidth;
        screenSize.height = realHeight;
        return screenSize;
    }

    /**
     * Plain holder for the pixel width and height returned by getScreenSize.
     */
    class ScreenSize {
        int width;
        int height;
    }

    /**
     * Font files are looked up by name in the app's private files directory under fonts/.
     * Typeface, text size and colour are applied only when the matching file exists; otherwise the
     * layout's defaults stay.
     */
    private void bindQuoteViews() {

        File directory = new File(getFilesDir().getAbsolutePath() + "/fonts/");
        File file = new File(directory.getAbsolutePath() + "/" + fontFileName);
        File authorFile = new File(directory.getAbsolutePath() + "/" + authorFontFileName);

        if (file.exists()) {
            try {
                Typeface typeface = Typeface.createFromFile(file.getAbsolutePath());
                // Boolean.parseBoolean is true only for "true", ignoring case, so an empty or any
                // other value gives the regular style.
                if (Boolean.parseBoolean(fontBold)) {
                    quoteView.setTypeface(typeface, Typeface.BOLD);
                } else {
                    quoteView.setTypeface(typeface);
                }
            } catch (Exception e) {
                quoteView.setTypeface(QuoteApplication.fontMaven);
            }
            // Runs outside the try, so fontSize must be an integer string such as "24", and
            // fontColor must be a form Color.parseColor accepts, such as "#FF0000". Other values
            // throw from here and stop onCreate.
            quoteView.setTextSize(Integer.parseInt(fontSize));
            quoteView.setTextColor(Color.parseColor(fontColor));
        }

        if (authorFile.exists()) {
            try {
                Typeface typeface = Typeface.createFromFile(authorFile.getAbsolutePath());
                if (Boolean.parseBoolean(authorFontBold)) {
                    authorView.setTypeface(typeface, Typeface.BOLD);
                } else {
                    authorView.setTypeface(typeface);
                }
            } catch (Exception e) {
                authorView.setTypeface(QuoteApplication.fontMaven);
            }
            authorView.setTextSize(Integer.parseInt(authorFontSize));
            authorView.setTextColor(Color.parseColor(authorFontColor));
        }
        // Picasso loads the image asynchronously, so the background can appear after the text;
        // bgImageUrl is appended as a file name to the fixed themes path.
        Picasso.get().load("https://quotes.example/application/upload/themes/img/" + bgImageUrl)
                .into(backgroundImage);

        try {
            // The colour may carry alpha; for example, "#80000000" lays half-transparent black
            // over the background image. An unparsable value is caught and logged, and the overlay
            // keeps its layout background.
            overlayLayout.setBackgroundColor(Color.parseColor(overlayColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        quoteView.setText(quoteText);
        authorView.setText(authorName);

    }

    /**
     * Logs an analytics event, shows an indeterminate progress dialog, then captures quoteLayout
     * and hands the bitmap to WallpaperManager.
     */
    private void setAsWallpaper(final View v) {
        Tracker t = QuoteApplication.getInstance().getTracker();
        HitBuilders.EventBuilder trackBuilder = new HitBuilders.EventBuilder();
        trackBuilder.setCategory("Action");
        trackBuilder.setAction("SetAsWallpaper");
        t.send(trackBuilder.build());
        final ProgressDialog progressDialog = new ProgressDialog(QuoteViewActivity.this);
        progressDialog.setMessage("Setting as Wallpaper...");
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        Thread wallpaperThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker thread only posts this block back to the UI thread, so the capture
                // and setBitmap run on the main thread.
                QuoteViewActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            v.setDrawingCacheEnabled(true);
                            v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
                            v.buildDrawingCache();
                            Bitmap toLoad = Bitmap.createBitmap(v.getDrawingCache());
                            v.setDrawingCacheEnabled(false);

                            WallpaperManager myWallpaperManager
                                    = WallpaperManager.getInstance(getApplicationContext());
                            // Steps of 1.0 on both axes describe a single-page wallpaper with no
                            // scrolling positions.
                            myWallpaperManager.setWallpaperOffsetSteps(1.0f, 1.0f);
                            // Requests a wallpaper the size of the whole screen; getScreenSize is
                            // evaluated once for the width and once for the height.
                            myWallpaperManager.suggestDesiredDimensions(getScreenSize().width, getScreenSize().height);
                            myWallpaperManager.setBitmap(toLoad);
                            Toast.makeText(QuoteViewActivity.this, "Quote Set as Wallpaper Successfully.",
                                    Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        } catch (IOException e) {
                            progressDialog.dismiss();
                            Toast.makeText(QuoteViewActivity.this, e.getMessage(),
                                    Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        wallpaperThread.start();
    }

    /**
     * Reports the share action first, so it is reported even if writing the image fails. It then
     * saves a JPEG the same way saveQuoteImage does and opens a share chooser with the image
     * attached.
     */
    private void shareQuoteImage(View v) {
        // quoteId must be an integer string; Integer.parseInt throws NumberFormatException for an
        // empty or non-numeric id, and this call sits outside the try.
        QuoteActionSender.shareQuote(Integer.parseInt(quoteId), QuoteViewActivity.this);
        try {
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getString(R.string.app_name) + "/");
            if (!file.exists()) {
                file.mkdirs();
            }
            String path = file.getAbsolutePath() + "/" + "quote_" + System.currentTimeMillis() + ".jpg";

            v.setDrawingCacheEnabled(true);
            v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            v.buildDrawingCache();
            Bitmap toLoad = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);

            File imageFile = new File(path);
            try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                toLoad.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                fileOutputStream.flush();
            }
            if (imageFile.exists()) {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_TEXT, "Hello! Download app from Play Store for many other amazing Quotes. visit: https://link.example/quotes");
            // The authority is the package name plus ".fileprovider", which must match a provider
            // declared for the app that covers the external storage path. The receiving app gets a
            // content URI instead of a file path.
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile));
            // Grants the chosen receiver temporary read access to that content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, "Share Quote"));
        } catch (Throwable e) {
            Toast.makeText(QuoteViewActivity.this, e.getMessage(),
                    Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_quote_view);

        quoteLayout = (FrameLayout) findViewById(R.id.flQuote);
        overlayLayout = (LinearLayout) findViewById(R.id.llOverlayColor);
        backgroundImage = (ImageView) findViewById(R.id.ivBgImage);
        quoteView = (AutoFitTextView) findViewById(R.id.aftvQuote);
        authorView = (AutoFitTextView) findViewById(R.id.aftvAuthor);
        likeButton = (ImageView) findViewById(R.id.ivLike);
        copyButton = (ImageView) findViewById(R.id.ivCopy);
        downloadButton = (ImageView) findViewById(R.id.ivDownload);
        wallpaperButton = (ImageView) findViewById(R.id.ivSetWallpaper);
        shareButton = (ImageView) findViewById(R.id.ivShare);
        backButton = (ImageView) findViewById(R.id.ivBack);
        favoriteStore = new LikedQuotesDbHelper(this);

        // Extras are read before binding the views and before the favourite lookup, because both
        // use the fields that readIntentExtras sets.
        readIntentExtras();
        bindQuoteViews();

        // The initial icon mirrors whether the favourites store already holds JSON for this id:
        // outline when absent, filled when present.
        if (favoriteStore.getQuoteJson(quoteId) == null) {
            likeButton.setImageResource(R.drawable.ic_favorite);
        } else {
            likeButton.setImageResource(R.drawable.ic_favorite_fill);
        }

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before the permission check so that, if a request is needed, the
                // result callback knows a download was asked for.
                saveAfterPermission = true;

                if (hasStoragePermission()) {
                    saveQuoteImage(quoteLayout);
                } else {
                    requestStoragePermission();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAfterPermission = false;

                if (hasStoragePermission()) {
                    shareQuoteImage(quoteLayout);
                } else {
                    requestStoragePermission();
                }
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The copied text is the quote, a newline, then a dash and the author; for
                // example, "Be kind" by Ann becomes "Be kind\n -Ann".
                ClipboardHelper.copyToClipboard(QuoteViewActivity.this, quoteText +
                        "\n -" + authorName);
                QuoteActionSender.copyQuote(Integer.parseInt(quoteId), QuoteViewActivity.this);
            }
        });

        wallpaperButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAsWallpaper(quoteLayout);
            }
        });

        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favourite. A missing entry is serialised to JSON with Jackson,
                // saved, reported as a like and shown with the filled icon. An existing entry is
                // deleted and shown with the outline icon.
                ObjectMapper mapper = new ObjectMapper();
                if (favoriteStore.getQuoteJson(quote.getId()) == null) {
                    try {
                        favoriteStore.saveLikedQuote(quote.getId(), mapper.writeValueAsString(quote));
                        QuoteActionSender.likeQuote(Integer.parseInt(quoteId), QuoteViewActivity.this);
                        likeButton.setImageResource(R.drawable.ic_favorite_fill);
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }

                } else {
                    favoriteStore.deleteLikedQuote(quoteId);
                    likeButton.setImageResource(R.drawable.ic_favorite);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 is the code requestStoragePermission uses; other codes are ignored.
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Resumes whichever action set the flag before the request was made.
                    if (saveAfterPermission) {
                        saveQuoteImage(quoteLayout);
                    } else {
                        shareQuoteImage(quoteLayout);
                    }

                } else {
                    // On denial, a dialog explains why storage is needed. Retry asks again with
                    // saveAfterPermission unchanged, so a later grant resumes the same action.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("For sharing quote as image need to save image in sdcard.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                    builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            requestStoragePermission();
                        }
                    });
                    AlertDialog closeDialog = builder.create();
                    closeDialog.show();
                }
                return;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen name is the class's simple name; a screen view hit is sent on every resume,
        // not only the first.
        QuoteApplication.getInstance().getTracker().setScreenName(this.getClass().getSimpleName());
        QuoteApplication.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Runs only when the quote extra is present; otherwise every field stays null. A missing key
     * in an otherwise populated intent becomes an empty string.
     */
    public void readIntentExtras() {
        if (getIntent().hasExtra(EXTRA_QUOTE)) {
            quoteText = getIntent().getExtras().getString(EXTRA_QUOTE, "");
            quoteId = getIntent().getExtras().getString(EXTRA_ID, "");
            authorName = getIntent().getExtras().getString(EXTRA_AUTHOR, "");
            authorId = getIntent().getExtras().getString(EXTRA_AUTHOR_ID, "");
            // The theme id is read, but its value is not stored.
            getIntent().getExtras().getString(EXTRA_THEME_ID, "");
            bgImageUrl = getIntent().getExtras().getString(EXTRA_BG_IMAGE_URL, "");
            overlayColor = getIntent().getExtras().getString(EXTRA_OVERLAY_COLOR, "");
            fontFileName = getIntent().getExtras().getString(EXTRA_FONT, "");
            fontColor = getIntent().getExtras().getString(EXTRA_FONT_COLOR, "");
            fontBold = getIntent().getExtras().getString(EXTRA_FONT_BOLD, "");
            fontSize = getIntent().getExtras().getString(EXTRA_FONT_SIZE, "");
            authorFontFileName = getIntent().getExtras().getString(EXTRA_AUTHOR_FONT, "");
            authorFontBold = getIntent().getExtras().getString(EXTRA_AUTHOR_FONT_BOLD, "");
            authorFontColor = getIntent().getExtras().getString(EXTRA_AUTHOR_FONT_COLOR, "");
            authorFontSize = getIntent().getExtras().getString(EXTRA_AUTHOR_FONT_SIZE, "");

            // The Quote starts with all three counters at "0"; it is the object the like button
            // serialises.
            quote = new Quote();

            quote.setAuthor(authorName);
            quote.setAuthorId(authorId);
            quote.setId(quoteId);
            quote.setQuote(quoteText);
            quote.setTotalCopy("0");
            quote.setTotalLike("0");
            quote.setTotalShare("0");
        }

    }

    public boolean hasStoragePermission() {
        // Before Android 6.0, permissions are granted at install time, so no runtime check is
        // needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    public void requestStoragePermission() {
        // Uses request code 1, which onRequestPermissionsResult matches; the result arrives
        // asynchronously through that callback.
        ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }
}
