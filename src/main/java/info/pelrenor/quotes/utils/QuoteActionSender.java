package info.pelrenor.quotes.utils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.e_2;
import com.google.android.gms.analytics.k;

import d.a0;
import d.c0;
import d.f;
import d.q;

import info.pelrenor.quotes.QuoteApplication;

import java.io.IOException;

/**
 * Each action does two things. It sends an analytics event tagged "Action" with the action name,
 * and it sends a request carrying the quote ID to that action's endpoint.
 */
public class QuoteActionSender {

    public static void shareQuote(int quoteId, final Context context) {
        // QuoteApplication.getInstance() must already exist when this runs, because both the
        // tracker and the network client come from it.
        com.google.android.gms.analytics.k mTracker = QuoteApplication.getInstance().getTracker();
        e_2 event = new e_2();
        event.d("Action");
        event.c("Share");
        mTracker.P0(event.a());
        q.a_2 formBuilder = new q.a_2();
        // The ID is sent as text under the field name "ID".
        formBuilder.a("ID", String.valueOf(quoteId));
        q formBody = formBuilder.b();
        a0.a_2 requestBuilder = new a0.a_2();
        requestBuilder.h("https://service.example/api/quote_detail/share");
        requestBuilder.f(formBody);
        // The header value comes from ClipboardHelper.getHashKey for the given context. It is
        // recomputed on every call.
        requestBuilder.c("Hashkey", ClipboardHelper.getHashKey(context));
        d.a0 request = requestBuilder.a();

        QuoteApplication.getInstance().
                initializer.b(request).p(new f() {
            @Override
            public void a(d.e_2 call, c0 response) {
                Log.d("NetworkUtilsTag", response.a().y());
            }

            @Override
            public void b(d.e_2 call, IOException e) {
                Log.d("NetworkUtilsTag", e.getMessage());
            }

        });


    }

    /**
     * This is the same flow as shareQuote; only the action name and endpoint path differ.
     */
    public static void likeQuote(int quoteId, final Context context) {
        com.google.android.gms.analytics.k mTracker = QuoteApplication.getInstance().getTracker();
        e_2 event = new e_2();
        event.d("Action");
        event.c("Like");
        mTracker.P0(event.a());
        q.a_2 formBuilder = new q.a_2();
        formBuilder.a("ID", String.valueOf(quoteId));
        q formBody = formBuilder.b();
        a0.a_2 requestBuilder = new a0.a_2();
        requestBuilder.h("https://service.example/api/quote_detail/like");
        requestBuilder.f(formBody);
        requestBuilder.c("Hashkey", ClipboardHelper.getHashKey(context));
        d.a0 request = requestBuilder.a();

        QuoteApplication.getInstance().
                initializer.b(request).p(new f() {
            @Override
            public void a(d.e_2 call, c0 response) {
                Log.d("NetworkUtilsTag", response.a().y());
            }

            @Override
            public void b(d.e_2 call, IOException e) {
                Log.d("NetworkUtilsTag", e.getMessage());
            }
        });


    }

    /**
     * This is the same flow as shareQuote; only the action name and endpoint path differ.
     */
    public static void copyQuote(int quoteId, final Context context) {
        com.google.android.gms.analytics.k mTracker = QuoteApplication.getInstance().getTracker();
        e_2 event = new e_2();
        event.d("Action");
        event.c("Copy");
        mTracker.P0(event.a());
        q.a_2 formBuilder = new q.a_2();
        formBuilder.a("ID", String.valueOf(quoteId));
        q formBody = formBuilder.b();
        a0.a_2 requestBuilder = new a0.a_2();
        requestBuilder.h("https://service.example/api/quote_detail/copy");
        requestBuilder.f(formBody);
        requestBuilder.c("Hashkey", ClipboardHelper.getHashKey(context));
        d.a0 request = requestBuilder.a();

        QuoteApplication.getInstance().
                initializer.b(request).p(new f() {
            @Override
            public void a(d.e_2 call, c0 response) {
                Log.d("NetworkUtilsTag", response.a().y());
            }

            @Override
            public void b(d.e_2 call, IOException e) {
                Log.d("NetworkUtilsTag", e.getMessage());
            }
        });


    }
}
