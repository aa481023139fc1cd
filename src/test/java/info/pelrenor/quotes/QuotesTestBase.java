package info.pelrenor.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import info.pelrenor.quotes.activities.MainActivity;
import info.pelrenor.quotes.fragments.PopularFragment;
import info.pelrenor.quotes.fragments.RandomFragment;
import info.pelrenor.quotes.fragments.RecentQuotesFragment;
import info.pelrenor.quotes.models.themes.Themes;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

/**
 * Runs the app against one stub content server for the whole run, on a copy of its data, and
 * clears what the app keeps in statics between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class QuotesTestBase {
    protected static ContentServer server;
    protected static Path data;

    @BeforeClass
    public static void startServer() throws IOException {
        if (server == null) {
            data = Files.createTempDirectory("quotes-data");
            Path source = Paths.get("stubs/server/data");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, data.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            server = ContentServer.start(0, data);
            System.setProperty(QuoteApplication.SERVER_PROPERTY, server.url());
        }
    }

    @After
    public void clearStatics() throws Exception {
        server.failing = false;
        waitFor(() -> QuoteApplication.getInstance().httpClient.dispatcher().runningCallsCount() == 0);
        QuoteApplication.themes = null;
        for (Class<?> type : new Class<?>[]{Picasso.class, MainActivity.class, RandomFragment.class, PopularFragment.class, RecentQuotesFragment.class}) {
            Field field = type.getDeclaredField(type == Picasso.class ? "singleton" : "instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // FileProvider keeps the folders of the first test's storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Loads the server's themes, as the splash screen does. */
    protected static void loadThemes() throws IOException {
        QuoteApplication.themes = new ObjectMapper().readValue(data.resolve("themes.json").toFile(), Themes.class);
    }

    /** Puts an interceptor in front of the app's client, where it sees each request as the app wrote it. */
    protected static void intercept(Interceptor interceptor) {
        OkHttpClient.Builder builder = QuoteApplication.getInstance().httpClient.newBuilder();
        builder.interceptors().add(0, interceptor);
        QuoteApplication.getInstance().httpClient = builder.build();
    }

    /** Fails the test when the adapter reports rows inserted past its own end. */
    protected static void checkInserts(RecyclerView.Adapter<?> adapter) {
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                assertTrue(positionStart + "+" + itemCount + " of " + adapter.getItemCount(), positionStart + itemCount <= adapter.getItemCount());
            }
        });
    }

    /** Checks that a share chooser hands on a JPEG that the receiving app may read. */
    protected static void assertSharesReadableImage(Intent chooser) throws IOException {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", image.getScheme());
        try (InputStream in = QuoteApplication.getInstance().getContentResolver().openInputStream(image)) {
            assertTrue(in.read() != -1);
        }
    }

    /** Copies the theme fonts where the splash screen puts them. */
    protected static void installFonts() throws IOException {
        File fonts = new File(QuoteApplication.getInstance().getFilesDir(), "fonts");
        fonts.mkdirs();
        try (Stream<Path> files = Files.list(data.resolve("fonts"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, new File(fonts, file.getFileName().toString()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Runs the main looper and moves the clock on until the condition holds, while the app's
     * network calls and Picasso's delayed batches finish.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in 10 s");
    }

    /** The first text view under root showing exactly this text, or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
