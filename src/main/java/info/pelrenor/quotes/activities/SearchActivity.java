/*
 * Shows the paged search results for the keyword passed in the launching intent. loadPage posts
 * the keyword and page number as a form to the search endpoint through the shared HTTP client.
 * Each parsed response either becomes the quote list or is appended to it, and then nextPage
 * advances. The HTTP callbacks run off the main thread, so progress and adapter changes go through
 * messageHandler, which was created on the main thread. The adapter's loadMore hook asks for
 * further pages, and a failure shows the empty view with a Retry snackbar that reloads nextPage.
 */
package info.pelrenor.quotes.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.snackbar.Snackbar;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;

import info.pelrenor.quotes.QuoteApplication;
import info.pelrenor.quotes.R;
import info.pelrenor.quotes.adapters.QuoteListAdapter;
import info.pelrenor.quotes.models.quotes.Quotes;
import info.pelrenor.quotes.models.themes.Theme;
import info.pelrenor.quotes.utils.ClipboardHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseActivity {

    private LinearLayoutCompat progressLayout;
    private FrameLayout mainLayout;
    private RecyclerView recyclerView;
    private RelativeLayout emptyView;
    private QuoteListAdapter adapter;
    /**
     * Page number that the next load or Retry will ask for; it starts at 1 and rises by one only
     * after a response parses.
     */
    private int nextPage = 1;
    /**
     * Results gathered across pages; it stays null until the first successful response, and later
     * pages add to its list.
     */
    private Quotes quotes = null;
    private String keyword = "";
    private Handler permissionHandler;

    /**
     * Gives the gathered quotes to the adapter; it is reached through MESSAGE_UPDATE_ADAPTER, so
     * it runs on the handler's thread rather than the HTTP callback thread.
     */
    private void updateAdapter() {
        if (adapter != null) {
            adapter.setQuotes(quotes);
        }
    }

    /**
     * Requests one page asynchronously and returns at once. The page passed in is sent as-is,
     * while nextPage is changed only by the response callback. loadMore keeps requests from
     * overlapping by checking that the progress layout is hidden.
     */
    public void loadPage(final int pageNo) {
        // The show is queued through the handler, in the same order as the hide message sent later
        // from the callback.
        messageHandler.sendEmptyMessage(MESSAGE_SHOW_PROGRESS);

        // Hides an empty view left by an earlier failure before the new request starts.
        showContent();
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("PageNo", String.valueOf(pageNo));
        formBuilder.add("keyword", keyword);
        FormBody requestBody = formBuilder.build();

        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://content-server.example/api/quote_detail/search_quotes");
        requestBuilder.post(requestBody);
        // Each request carries a Hashkey header computed by ClipboardHelper for this context.
        requestBuilder.addHeader("Hashkey", ClipboardHelper.getHashKey(this));
        Request request = requestBuilder.build();

        QuoteApplication.getInstance().httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                messageHandler.sendEmptyMessage(MESSAGE_HIDE_PROGRESS);
                // View visibility is changed on the UI thread because this callback runs on an
                // OkHttp worker thread.
                runOnUiThread(SearchActivity.this::showEmptyView);

                Log.d("SearchActivityTag", String.valueOf(e.getMessage()));
                String message;
                // The message tells a server-side error apart from a missing connection, based on
                // whether a network is currently available.
                if (ClipboardHelper.isNetworkAvailable(SearchActivity.this)) {
                    message = "The server encountered a temporary error. Please retry after sometime.";
                } else {
                    message = "Check your connection and try again.";
                }

                Snackbar snackbar = Snackbar
                        .make(mainLayout, message, Snackbar.LENGTH_INDEFINITE)
                        .setAction("Retry", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Retries the page that has not loaded; a failed attempt never
                                // advances nextPage.
                                loadPage(nextPage);
                            }
                        });
                snackbar.setActionTextColor(Color.RED);
                snackbar.show();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    String output = response.body().string();
                    Log.d("SearchActivityTag", output);
                    ObjectMapper mapper = new ObjectMapper();
                    // The first response becomes the list, and later pages add to its end, so two
                    // pages of 20 quotes give a 40-item list.
                    if (quotes == null) {
                        quotes = mapper.readValue(output, Quotes.class);
                    } else {
                        Quotes quotesTemp = mapper.readValue(output, Quotes.class);
                        quotes.getQuotes().addAll(quotesTemp.getQuotes());
                    }

                    // nextPage advances only after a successful parse, so a page that fails is
                    // asked for again by Retry or loadMore.
                    messageHandler.sendEmptyMessage(MESSAGE_UPDATE_ADAPTER);
                    nextPage++;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Read and parse errors are sent down the same failure path, which shows the
                    // empty view and the Retry snackbar.
                    onFailure(call, new IOException(e));
                }

                // Sent after a successful parse and after a failure alike, so the progress layout
                // is hidden once each response is handled.
                messageHandler.sendEmptyMessage(MESSAGE_HIDE_PROGRESS);
            }
        });
    }

    /**
     * Message codes that messageHandler understands.
     */
    final int MESSAGE_SHOW_PROGRESS = 0;
    final int MESSAGE_HIDE_PROGRESS = 1;
    final int MESSAGE_UPDATE_ADAPTER = 2;

    /**
     * Built during construction on the main thread, so its looper is the main one and all three
     * actions touch views there.
     */
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MESSAGE_SHOW_PROGRESS) {
                showProgress();
            } else if (msg.what == MESSAGE_HIDE_PROGRESS) {
                hideProgress();
            } else if (msg.what == MESSAGE_UPDATE_ADAPTER) {
                updateAdapter();
            }

            return false;
        }
    });

    void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    void showContent() {
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    void showProgress() {
        // progressLayout stays null until onCreate binds it, hence the null checks.
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    void hideProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Before API 23 (M), permissions are granted at install time, so true is returned.
     */
    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED);
        } else {
            return true;
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        emptyView = (RelativeLayout) findViewById(R.id.rlEmptyView);
        progressLayout = (LinearLayoutCompat) findViewById(R.id.llProgress);
        mainLayout = (FrameLayout) findViewById(R.id.flMainLayout);

        // finish() does not return, so the rest of onCreate still runs with keyword left at its
        // empty default.
        if (getIntent().hasExtra("keyword")) {
            keyword = getIntent().getStringExtra("keyword");
        } else {
            finish();
        }
        getSupportActionBar().setTitle("Search:" + keyword);

        List<Theme> themes = null;
        // Themes come from the list loaded at the splash screen and are shuffled so their order
        // varies; if none were loaded, null is passed to the adapter.
        if (QuoteApplication.themes != null) {
            themes = QuoteApplication.themes.getThemes();
            Collections.shuffle(themes);
        }

        if (quotes == null) {
            showProgress();
        }

        // Worked case for loadMore: after page 1 succeeds, nextPage is 2, so (2-1)*20 = 20 and
        // another page is requested only when at least 20 quotes are held. A first page of 12
        // quotes ends paging.
        adapter = new QuoteListAdapter(this, themes) {
            @Override
            public void loadMore() {
                // Only request the next page when the previous one was full and no load is running.
                if (((nextPage - 1) * 20) <= quotes.getQuotes().size()) {
                    if (progressLayout != null && progressLayout.getVisibility() == View.GONE) {
                        loadPage(nextPage);
                    }
                }
            }
        };

        recyclerView.setAdapter(adapter);

        // nextPage is reset before the first load, so a successful first response moves it to 2.
        nextPage = 1;

        loadPage(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the one used by requestStoragePermission.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (permissionHandler != null) {
                    // A grant is reported to whichever Handler the last requestStoragePermission
                    // call stored, as an empty message 0.
                    permissionHandler.sendEmptyMessage(0);
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("For sharing quote as image need to save image in sdcard.");
                builder.setCancelable(true);

                builder.setPositiveButton(
                        "Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                builder.setNegativeButton(
                        "Retry",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // Retry asks again with the same stored handler, so a later grant
                                // still reaches the caller that asked first.
                                requestStoragePermission(permissionHandler);
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume reports a screen view under this class's simple name.
        QuoteApplication.getInstance().getTracker().setScreenName(getClass().getSimpleName());
        QuoteApplication.getInstance().getTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Stores the handler for onRequestPermissionsResult, then asks for write storage permission
     * under request code 1.
     */
    public void requestStoragePermission(Handler handler) {
        permissionHandler = handler;
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }
}
