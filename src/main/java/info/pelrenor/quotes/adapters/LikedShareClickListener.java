/*
 * Starts a liked-quote share on tap. It builds a Handler with a LikedShareCallback; if
 * LikedActivity reports storage permission it sends message 0 straight away, and otherwise it
 * passes the handler to the activity's permission request, so the share runs only if message 0 is
 * sent later.
 */
package info.pelrenor.quotes.adapters;

import android.os.Handler;
import android.view.View;

import info.pelrenor.quotes.models.quotes.Quote;

class LikedShareClickListener implements View.OnClickListener {

    final LikedQuoteAdapter adapter;
    final LikedQuoteAdapter.LikedQuoteViewHolder viewHolder;
    final Quote quote;

    LikedShareClickListener(LikedQuoteAdapter adapter, LikedQuoteAdapter.LikedQuoteViewHolder viewHolder, Quote quote) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
        this.quote = quote;
    }

    @Override
    public void onClick(View v) {
        // A new Handler per tap, bound to the looper of the thread handling the click, so the
        // callback runs on that same thread.
        Handler handler = new Handler(new LikedShareCallback(this));
        if(adapter.activity.hasStoragePermission()){
            // Sent rather than called directly, so shareView runs after this click handler
            // returns.
            handler.sendEmptyMessage(0);
        } else {
            adapter.activity.requestStoragePermission(handler);
        }
    }

}
