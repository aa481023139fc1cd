/*
 * Shows a paged quote list fed from a server. loadPage posts a page number through the app's
 * shared OkHttp client, parses the JSON reply into Quotes with Jackson, stores it in
 * QuoteApplication and hands it to the adapter. OkHttp callbacks reach the views through
 * messageHandler, which runs on the looper of the thread that built the fragment. onViewCreated
 * finds the views, onActivityCreated builds the adapter whose loadMore requests further pages, and
 * becoming visible with nothing cached starts the first request. The storage permission helpers
 * report a grant to a Handler supplied by the caller.
 */
package info.pelrenor.quotes.fragments;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.material.snackbar.Snackbar;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;

import info.pelrenor.quotes.QuoteApplication;
import info.pelrenor.quotes.R;
import info.pelrenor.quotes.activities.MainActivity;
import info.pelrenor.quotes.adapters.BaseQuoteAdapter;
import info.pelrenor.quotes.models.quotes.Quotes;
import info.pelrenor.quotes.models.themes.Theme;
import info.pelrenor.quotes.utils.ClipboardHelper;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Lists all-time popular quotes. Pages accumulate in QuoteApplication.quotesPopular, so quotes
 * already loaded outlive this fragment's views. loadMore assumes 20 quotes per page.
 */
public class PopularFragment extends Fragment {
    /**
     * onCreate overwrites this field, so getInstance returns the fragment the system created
     * instead of building a new one.
     */
    private static PopularFragment instance;
    private FrameLayout mainLayout;
    private RecyclerView recyclerView;
    private BaseQuoteAdapter adapter;
    private LinearLayout progressLayout;

    /**
     * Holds the next page to request, starting at 1. It advances only after a page parses, so both
     * Retry and loadMore ask for a failed page again.
     */
    private int page = 1;
    /**
     * Set while a page request is on its way, so that the first page is not asked for twice.
     */
    private boolean loading;
    /**
     * Handler passed to requestStoragePermission. When permission is granted, it is sent message
     * 0.
     */
    private Handler handler;

    // 0: show progress, 1: hide progress, 2: refresh the list
    Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                showProgress();
            } else if (msg.what == 1) {
                hideProgress();
                // The flag is cleared together with hiding progress, so the first-load check and
                // loadMore's visibility check open again at the same moment.
                loading = false;
            } else if (msg.what == 2) {
                refreshAdapter();
            }
            return false;
        }
    });

    public static PopularFragment getInstance() {
        if (instance == null) {
            instance = new PopularFragment();
        }
        return instance;
    }

    /**
     * onResume and queued messages can arrive before onActivityCreated builds the adapter. The
     * null check drops them, and the shared list is pushed to the adapter later.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.addQuotes(QuoteApplication.getInstance().quotesPopular);
        }
    }

    public void loadPage(final int pageNo) {
        // Showing progress first also blocks loadMore, which only requests a page while the
        // progress view is gone.
        messageHandler.sendEmptyMessage(0);
        // Set before the request is queued. It is cleared only by message 1, which the success
        // path and the failure path both send.
        loading = true;
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("PageNo", String.valueOf(pageNo));
        FormBody paramFormBody = formBuilder.build();
        Request.Builder builder = new Request.Builder();
        builder.url("https://api.example/api/quote_detail/get_alltime_popular");
        builder.post(paramFormBody);
        // Every page request carries a Hashkey header computed from MainActivity's static
        // instance.
        String header = ClipboardHelper.getHashKey(MainActivity.getInstance());
        builder.addHeader("Hashkey", header);

        Request request = builder.build();

        QuoteApplication.getInstance().httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // OkHttp calls this for any HTTP reply, error statuses included. A body that is
                // not a quote page therefore fails in the parser below and is handled as a
                // failure.
                String result = response.body().string();
                Log.d("popularFragmentLog", result);

                try {
                    ObjectMapper mapper = new ObjectMapper();
                    // The first page creates the shared list and later pages append to it.
                    // quotesPopular never shrinks here.
                    if (QuoteApplication.getInstance().quotesPopular == null) {
                        QuoteApplication.getInstance().quotesPopular = mapper.readValue(result, Quotes.class);
                    } else {
                        Quotes quotes = mapper.readValue(result, Quotes.class);
                        QuoteApplication.getInstance().quotesPopular.getQuotes().addAll(quotes.getQuotes());
                    }
                    // The refresh is queued first, and page moves on only when parsing succeeded.
                    messageHandler.sendEmptyMessage(2);
                    page++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Parse errors go through onFailure, so the user gets the same snackbar and
                    // Retry as for a network error.
                    onFailure(call, new IOException(ex));
                }

                // Progress is hidden even after a parse error, which lets loadMore try again.
                messageHandler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Progress is hidden before the snackbar is built, so loadMore is unblocked even
                // if the snackbar cannot be shown.
                messageHandler.sendEmptyMessage(1);
                Log.d("popularFragmentLog", String.valueOf(e.getMessage()));
                // When the device has a connection the failure is blamed on the server; otherwise
                // the user is told to check the connection.
                String msg = ClipboardHelper.isNetworkAvailable(MainActivity.getInstance())
                        ? "The server encountered a temporary error. Please retry after sometime."
                        : "Check your connection and try again.";
                // mainLayout is null until onViewCreated runs. Any exception from building or
                // showing the snackbar is printed and does not escape the callback.
                try {
                    Snackbar snackbar = Snackbar.make(mainLayout, msg, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction("Retry", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // page still holds the failed page number, so Retry asks for that same
                            // page.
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
        // The layout is inflated without a parent, and it must supply rvQuotes, main_layout and
        // llProgress for onViewCreated.
        return inflater.inflate(R.layout.fragment_recent, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = view.findViewById(R.id.rvQuotes);
        mainLayout = view.findViewById(R.id.main_layout);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        progressLayout = view.findViewById(R.id.llProgress);
    }

    void showProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
        }
    }

    void hideProgress() {
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    public boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23. Older versions grant them at install,
            // hence true below that level. The fragment must be attached to an activity.
            return getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public void requestStoragePermission(Handler handler) {
        // The handler is kept so that onRequestPermissionsResult, which receives request code 1,
        // can report a grant to it.
        this.handler = handler;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        List<Theme> themeList = null;
        if (QuoteApplication.themes != null) {
            themeList = QuoteApplication.themes.getThemes();
            // Themes are reshuffled each time the adapter is built. Without loaded themes the
            // adapter gets null.
            Collections.shuffle(themeList);
        }

        if (QuoteApplication.getInstance().quotesPopular == null) {
            // With nothing cached, the progress view shows at once. This also holds off loadMore
            // until message 1 hides it.
            showProgress();
        }
        adapter = new BaseQuoteAdapter(this, themeList) {
            @Override
            public void loadMore() {
                // Paging stops once a page comes back short. For page 3, (3-1)*20 = 40: two full
                // pages hold 40 quotes and loading continues, but if page 2 held 15 the total is
                // 35 and no more pages load. quotesPopular must already be set when this runs.
                if ((((page - 1) * 20) <= QuoteApplication.getInstance().quotesPopular.getQuotes().size())) {
                    // While progressLayout is still null, no page is requested.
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
        instance = this;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Android gives an empty grantResults when the request is interrupted, and this
                // branch treats that case as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (handler != null) {
                        // Without a stored handler, a grant notifies no one.
                        handler.sendEmptyMessage(0);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("For sharing quote as image need to save image in SDCard.");
                    builder.setCancelable(true);

                    builder.setPositiveButton(
                            "Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    // Retry asks again with the same handler, so a later grant still reaches the
                    // original caller.
                    builder.setNegativeButton(
                            "Retry",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    requestStoragePermission(handler);
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            default:
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pushes the cached list to the adapter again each time the fragment resumes.
        if (QuoteApplication.getInstance().quotesPopular != null) {
            refreshAdapter();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // With a cached list the adapter is only refreshed and no request is made.
        if (isVisibleToUser) {
            if (QuoteApplication.getInstance().quotesPopular == null) {
                if (!loading) {
                    loadPage(page);
                }
            } else {
                refreshAdapter();
            }
        }
    }
}
