/*
 * Reports a user action on a quote in two ways: as an analytics event with category "Action" and
 * an action name, and as a form POST of the quote ID to a matching quote_detail endpoint, with a
 * Hashkey header from ClipboardHelper.getHashKey. shareQuote, likeQuote and copyQuote follow the
 * same steps and differ only in the action name and URL path. Requests are enqueued on the
 * application's shared httpClient, so each method returns before the server answers. The response
 * body or the failure message is only logged.
 */
package info.pelrenor.quotes.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Callback;
import okhttp3.FormBody;

import info.pelrenor.quotes.QuoteApplication;

import java.io.IOException;

public class QuoteActionSender {

    public static void shareQuote(int quoteId, final Context context) {
        Tracker tracker = QuoteApplication.getInstance().getTracker();
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("Action");
        event.setAction("Share");
        // The analytics event is sent before the network request and does not depend on whether
        // the request succeeds.
        tracker.send(event.build());
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("ID", String.valueOf(quoteId));
        FormBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://service.example/api/quote_detail/share");
        requestBuilder.post(formBody);
        // The key is read on the caller's thread while the request is built, not when it is sent.
        requestBuilder.addHeader("Hashkey", ClipboardHelper.getHashKey(context));
        Request request = requestBuilder.build();

        // enqueue runs the request and its callback on an OkHttp background thread, so the
        // callback must not touch views.
        QuoteApplication.getInstance().
                httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Any HTTP response arrives here, including error statuses; string() reads the
                // whole body into memory.
                Log.d("NetworkUtilsTag", response.body().string());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // Reached only for transport problems such as no connection, a timeout or a
                // cancelled call.
                Log.d("NetworkUtilsTag", e.getMessage());
            }

        });


    }

    /**
     * Same steps as shareQuote, with the action "Like" and the like endpoint.
     */
    public static void likeQuote(int quoteId, final Context context) {
        Tracker tracker = QuoteApplication.getInstance().getTracker();
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("Action");
        event.setAction("Like");
        tracker.send(event.build());
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("ID", String.valueOf(quoteId));
        FormBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://service.example/api/quote_detail/like");
        requestBuilder.post(formBody);
        requestBuilder.addHeader("Hashkey", ClipboardHelper.getHashKey(context));
        Request request = requestBuilder.build();

        QuoteApplication.getInstance().
                httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("NetworkUtilsTag", response.body().string());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("NetworkUtilsTag", e.getMessage());
            }
        });


    }

    /**
     * Same steps as shareQuote, with the action "Copy" and the copy endpoint.
     */
    public static void copyQuote(int quoteId, final Context context) {
        Tracker tracker = QuoteApplication.getInstance().getTracker();
        HitBuilders.EventBuilder event = new HitBuilders.EventBuilder();
        event.setCategory("Action");
        event.setAction("Copy");
        tracker.send(event.build());
        FormBody.Builder formBuilder = new FormBody.Builder();
        formBuilder.add("ID", String.valueOf(quoteId));
        FormBody formBody = formBuilder.build();
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url("https://service.example/api/quote_detail/copy");
        requestBuilder.post(formBody);
        requestBuilder.addHeader("Hashkey", ClipboardHelper.getHashKey(context));
        Request request = requestBuilder.build();

        QuoteApplication.getInstance().
                httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("NetworkUtilsTag", response.body().string());
            }

            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("NetworkUtilsTag", e.getMessage());
            }
        });


    }
}
