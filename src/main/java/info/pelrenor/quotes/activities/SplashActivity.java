/*
 * Splash screen that loads the theme list and its fonts before opening MainActivity. When a
 * network is available, onCreate starts a remote config fetch that sets the application's ad
 * flags, along with a download of the themes JSON; without a network it shows an alert whose
 * handler finishes the activity. The parsed themes go into QuoteApplication.themes. Each font not
 * yet present in the app's files/fonts directory is then downloaded, and an AtomicInteger counts
 * the running downloads plus the loop itself. When that count reaches zero, resourcesLoaded is set
 * and navigationHandler is messaged. It opens MainActivity once both loaded flags are true, and
 * launchCount keeps that to one launch.
 */
package info.pelrenor.quotes.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;

import info.pelrenor.quotes.QuoteApplication;
import info.pelrenor.quotes.R;
import info.pelrenor.quotes.models.themes.Themes;
import info.pelrenor.quotes.utils.ClipboardHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class SplashActivity extends BaseActivity {
    private FrameLayout mainLayout;

    private TextView progressText;
    private ProgressBar progressBar;

    /**
     * Set once the theme list and its fonts have been handled; navigationHandler checks it
     * together with configLoaded.
     */
    private boolean resourcesLoaded = false;
    private boolean configLoaded = true;
    /**
     * Keeps MainActivity from being started more than once if message 0 arrives repeatedly.
     */
    private int launchCount = 0;
    private FirebaseRemoteConfig remoteConfig;

    /**
     * Fetches with a 3600-second cache expiry and activates the result only on success. The ad
     * flags are read either way, so a failed fetch leaves them at the previously activated values
     * or the XML defaults.
     */
    private void fetchRemoteConfig() {

        remoteConfig = FirebaseRemoteConfig.getInstance();
        new FirebaseRemoteConfigSettings.Builder()
                .build();

        remoteConfig.setDefaultsAsync(R.xml.firebase_config_default);
        remoteConfig.fetch(3600L).addOnCompleteListener(SplashActivity.this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activate();
                }

                QuoteApplication.showBannerAds = remoteConfig.getBoolean("admob_is_show_banner");
                QuoteApplication.showStartInterstitial = remoteConfig.getBoolean("admob_is_show_start_interstitial");
            }
        });
    }

    /**
     * Only message 0 is acted on, and it may be sent from several download callbacks, so both
     * flags and launchCount are checked again each time.
     */
    Handler navigationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                if (resourcesLoaded && configLoaded) {
                    if (launchCount == 0) {
                        finish();
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        launchCount++;
                    }
                }
            }

            return false;
        }
    });

    /**
     * Canonical paths resolve ".." segments and symbolic links, so a font name such as "../x.ttf"
     * lands outside dir and fails the prefix test. The trailing separator stops a sibling such as
     * "fonts2" from matching "fonts". Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts one running font download down, and opens the main screen once none is left.
     */
    private void fontFinished(AtomicInteger pendingFonts) {
        // decrementAndGet is atomic, so exactly one caller sees zero even when downloads finish on
        // different threads.
        if (pendingFonts.decrementAndGet() == 0) {
            resourcesLoaded = true;
            navigationHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Fetches the theme list, stores it on QuoteApplication and then starts the font downloads; a
     * failure shows a Retry snackbar that calls this method again.
     */
    private void downloadThemes() {
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://content-server.example/application/upload/themes/themes.json");
        Request request = requestBuilder.build();

        QuoteApplication.getInstance().httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                //Error in loading json.
                resourcesLoaded = false;
                e.printStackTrace();
                String message;
                if (ClipboardHelper.isNetworkAvailable(SplashActivity.this)) {
                    message = "The server encountered a temporary error. Please retry after sometime.";
                } else {
                    message = "Check your connection and try again.";
                }
                resourcesLoaded = true;
                Snackbar snackbar = Snackbar
                        .make(mainLayout, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                downloadThemes();
                            }
                        });
                snackbar.setActionTextColor(Color.RED);
                snackbar.show();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // A non-2xx status becomes an IOException, so it reaches onFailure through the
                    // catch blocks below.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected response " + response.code());
                    }
                    String output = response.body().string();
                    Log.d("splashActivityLog", output);
                    ObjectMapper objectMapper = new ObjectMapper();
                    // Unknown JSON fields are ignored, so extra fields sent by the server do not
                    // make parsing fail.
                    objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
                    QuoteApplication.themes = objectMapper.readValue(output, Themes.class);

                    // Views are changed on the UI thread, and the progress maximum is the number
                    // of themes.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setMax(QuoteApplication.themes.getThemes().size());
                            progressText.setText("Downloading Resources...");
                        }
                    });

                    String fontPath = getFilesDir().getAbsolutePath() + "/fonts/";
                    File dir = new File(fontPath);

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // Download every theme font that is not cached locally yet. The count holds one
                    // more for this loop, so the main screen opens only after the loop and every
                    // download have finished.
                    final AtomicInteger pendingFonts = new AtomicInteger(1);
                    for (int i = 0; i < QuoteApplication.themes.getThemes().size(); i++) {
                        String path = dir.getAbsolutePath() + "/" + QuoteApplication.themes.getThemes().get(i).getFont();
                        final File outFile = new File(path);

                        // Fonts that already exist, or whose path leaves the fonts directory, are
                        // skipped and never counted.
                        if (isInsideDirectory(dir, outFile) && !outFile.exists()) {
                            try {
                                Request.Builder fontRequestBuilder = new Request.Builder();
                                fontRequestBuilder.url("https://content-server.example/application/upload/themes/fonts/" + QuoteApplication.themes.getThemes().get(i).getFont());
                                Request fontRequest = fontRequestBuilder.build();
                                // Counted before enqueue, so a download that finishes at once
                                // cannot bring the count to zero while the loop is still running.
                                pendingFonts.incrementAndGet();

                                QuoteApplication.getInstance().httpClient.newCall(fontRequest).enqueue(new Callback() {
                                    @Override
                                    public void onFailure(Call call, IOException e) {
                                        e.printStackTrace();
                                        fontFinished(pendingFonts);
                                    }

                                    @Override
                                    public void onResponse(Call call, Response response) throws IOException {
                                        InputStream inputStream = response.body().byteStream();

                                        try (BufferedInputStream inputStreamBuffer = new BufferedInputStream(inputStream);
                                             OutputStream outStream = new FileOutputStream(outFile)) {
                                            // The status is checked inside the try, so an error
                                            // response also reaches the catch, which deletes the
                                            // file that FileOutputStream has already created.
                                            if (!response.isSuccessful()) {
                                                throw new IOException("Unexpected response " + response.code());
                                            }
                                            // Copies in 1024-byte chunks until read returns -1 at
                                            // the end of the stream.
                                            byte data[] = new byte[1024];
                                            int bytesRead;
                                            while ((bytesRead = inputStreamBuffer.read(data)) != -1) {
                                                outStream.write(data, 0, bytesRead);
                                            }
                                            outStream.flush();
                                        } catch (IOException e) {
                                            // A partial file would pass the exists check on every
                                            // later start, so it is removed for the next start to
                                            // fetch again.
                                            outFile.delete();
                                            throw e;
                                        } finally {
                                            // Runs on success and failure alike, so each started
                                            // download is counted down exactly once.
                                            fontFinished(pendingFonts);
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        progressBar.setProgress(i);
                    }

                    // Releases the loop's own count. With two downloads running, the count is 3
                    // before this call, and whichever of the three decrements comes last opens the
                    // main screen. When no font needs downloading, this call alone reaches zero.
                    fontFinished(pendingFonts);
                } catch (JsonParseException jsonParseException) {
                    jsonParseException.printStackTrace();
                    onFailure(call, jsonParseException);
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                    onFailure(call, ioException);
                }
            }
        });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, which is why it comes
        // first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        mainLayout = (FrameLayout) findViewById(R.id.flMainLayout);
        progressBar = (ProgressBar) findViewById(R.id.contentProgress);
        progressText = (TextView) findViewById(R.id.progressText);
        progressBar.setProgress(0);
        progressText.setText("Checking...");

        // Nothing is downloaded while offline; the handler given to the alert finishes the
        // activity when it receives a message.
        if (ClipboardHelper.isNetworkAvailable(SplashActivity.this)) {
            fetchRemoteConfig();
            downloadThemes();
        } else {
            ClipboardHelper.showAlert(SplashActivity.this, "Alert", "No Active Internet Connection Found!", new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    finish();
                    return false;
                }
            }));
        }
    }
}
