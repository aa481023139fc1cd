/*
 * Fetches the newest quotes page by page and shows them in a two-column grid. loadPage posts the
 * page number and a Hashkey header through the shared client and parses the body with Jackson into
 * Quotes. The first page becomes QuoteApplication.quotesRecent, and later pages are appended to
 * it. OkHttp calls back on its own threads, so each view change goes through messageHandler.
 * loadMore in the adapter asks for the next page only while every page so far was full and no load
 * is showing progress. The storage permission steps for sharing work as in LikedActivity, with the
 * fragment as the receiver of the result.
 */
package info.pelrenor.quotes.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.snackbar.Snackbar;

import info.pelrenor.quotes.QuoteApplication;
import info.pelrenor.quotes.R;
import info.pelrenor.quotes.activities.MainActivity;
import info.pelrenor.quotes.adapters.QuoteGridAdapter;
import info.pelrenor.quotes.models.quotes.Quotes;
import info.pelrenor.quotes.models.themes.Theme;
import info.pelrenor.quotes.utils.ClipboardHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Lists the newest quotes in a two-column grid. Pages accumulate in QuoteApplication.quotesRecent,
 * 20 quotes to a page, as RandomFragment does with its own list.
 */
public class RecentQuotesFragment extends Fragment {
    /**
     * getInstance creates one lazily, and onCreate replaces it with the fragment the system
     * actually created.
     */
    private static RecentQuotesFragment instance;
    private FrameLayout mainLayout;
    private RecyclerView recyclerView;
    private QuoteGridAdapter adapter;
    private LinearLayout progressLayout;
    /**
     * The next page to request, starting at 1; it grows only after a page parses, so a failed page
     * is requested again.
     */
    private int page = 1;
    /**
     * Set while a page request is on its way, so that the first page is not asked for twice.
     */
    private boolean loading;
    /**
     * Receives message 0 when storage permission is granted; it is set by
     * requestStoragePermission.
     */
    private Handler handler;

    // 0: show progress, 1: hide progress, 2: refresh the list
    Handler messageHandler = new Handler(new Handler.Callback() {
        // The handler takes the looper of the thread that built the fragment, normally the main
        // thread, so progress and list changes made from OkHttp threads run there.
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                setProgressVisibility(View.VISIBLE);
            } else if (msg.what == 1) {
                setProgressVisibility(View.GONE);
                // loading is cleared only with message 1, which each finished request sends,
                // whether it succeeded or failed.
                loading = false;
            } else if (msg.what == 2 && adapter != null) {
                // Passes the whole accumulated list, not only the new page; while adapter is still
                // null the message is dropped, and onResume or setUserVisibleHint add the list
                // later.
                adapter.addQuotes(QuoteApplication.getInstance().quotesRecent);
            }
            // Returning false lets Handler.handleMessage run as well; it does nothing here.
            return false;
        }
    });

    public static RecentQuotesFragment getInstance() {
        if (instance == null) {
            instance = new RecentQuotesFragment();
        }
        return instance;
    }

    /**
     * MainActivity.getInstance must already be set, since it provides the Context for the hash
     * key.
     */
    public void loadPage(final int pageNo) {
        // Going through the handler lets this run from any thread, such as a Retry click.
        messageHandler.sendEmptyMessage(0);
        loading = true;
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("PageNo", String.valueOf(pageNo));
        Request.Builder builder = new Request.Builder();
        builder.url("https://api.example/api/quote_detail/get_recent");
        builder.post(formBuilder.build());
        // getHashKey returns "" instead of null, and OkHttp's addHeader rejects a null value.
        builder.addHeader("Hashkey", ClipboardHelper.getHashKey(MainActivity.getInstance()));

        QuoteApplication.getInstance().httpClient.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whole before parsing; a reply that does not parse as Quotes
                // reaches the catch below.
                String result = response.body().string();
                try {
                    Quotes quotes = new ObjectMapper().readValue(result, Quotes.class);
                    // Page 1 becomes the shared object; later pages go into its list, so sizes run
                    // 20, 40 and so on.
                    if (QuoteApplication.getInstance().quotesRecent == null) {
                        QuoteApplication.getInstance().quotesRecent = quotes;
                    } else {
                        QuoteApplication.getInstance().quotesRecent.getQuotes().addAll(quotes.getQuotes());
                    }
                    messageHandler.sendEmptyMessage(2);
                    // Incremented only here, after both parsing and storing succeed.
                    page++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Parse errors go through onFailure to show the same Snackbar; message 1 is
                    // then sent twice, and the second one hides the progress again.
                    onFailure(call, new IOException(ex));
                }
                messageHandler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Hides progress and clears loading first, so the loadMore check and the
                // first-load guard allow a new request.
                messageHandler.sendEmptyMessage(1);
                // With a network the failure is taken as a server error; without one, the user is
                // told to check the connection.
                String msg = ClipboardHelper.isNetworkAvailable(MainActivity.getInstance())
                        ? "The server encountered a temporary error. Please retry after sometime."
                        : "Check your connection and try again.";
                try {
                    // mainLayout is null when a first load fails before the view exists, and
                    // Snackbar.make then throws; the catch keeps that exception from escaping the
                    // OkHttp callback thread.
                    Snackbar snackbar = Snackbar.make(mainLayout, msg, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retries the page that failed, because page was not incremented.
                            loadPage(page);
                        }
                    });
                    snackbar.setActionTextColor(Color.RED);
                    snackbar.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.rvQuotes);
        mainLayout = view.findViewById(R.id.main_layout);
        progressLayout = view.findViewById(R.id.llProgress);
        // Two columns, so each row of the grid holds two quotes.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
    }

    void setProgressVisibility(int visibility) {
        // Does nothing before onViewCreated, when loads can already be running.
        if (progressLayout != null) {
            progressLayout.setVisibility(visibility);
        }
    }

    public boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestStoragePermission(Handler handler) {
        this.handler = handler;
        // The fragment's own requestPermissions sends the result to this fragment's
        // onRequestPermissionsResult, with request code 1.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<Theme> themeList = null;
        if (QuoteApplication.themes != null) {
            themeList = QuoteApplication.themes.getThemes();
            // Reorders the shared theme list in place, as LikedActivity does.
            Collections.shuffle(themeList);
        }
        // A list already cached from an earlier creation is shown without the progress view.
        if (QuoteApplication.getInstance().quotesRecent == null) {
            setProgressVisibility(View.VISIBLE);
        }
        adapter = new QuoteGridAdapter(this, themeList) {
            @Override
            public void loadMore() {
                // Paging stops once a page comes back short.
                if (((page - 1) * 20) <= QuoteApplication.getInstance().quotesRecent.getQuotes().size()) {
                    // A visible progress view means a request is on its way, so no second request
                    // starts.
                    if (progressLayout != null && progressLayout.getVisibility() == View.GONE) {
                        loadPage(page);
                    }
                }
            }
        };
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes getInstance return the fragment the system manages, which may not be the one
        // getInstance created.
        instance = this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the one sent by requestStoragePermission, is handled.
        if (requestCode != 1) {
            return;
        }
        // Empty results count as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("For sharing quote as image need to save image in SDCard.");
            builder.setPositiveButton("Ok", null);
            builder.setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    requestStoragePermission(handler);
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter, for example after the view is recreated, gets the cached list at once.
        if (adapter != null && QuoteApplication.getInstance().quotesRecent != null) {
            adapter.addQuotes(QuoteApplication.getInstance().quotesRecent);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager can call this before the view or the adapter exists; the load still starts,
        // and its results are shown later.
        if (isVisibleToUser) {
            if (QuoteApplication.getInstance().quotesRecent == null) {
                // Keeps a repeated hint from asking for the first page again while it is on its
                // way.
                if (!loading) {
                    loadPage(page);
                }
            } else if (adapter != null) {
                adapter.addQuotes(QuoteApplication.getInstance().quotesRecent);
            }
        }
    }
}
