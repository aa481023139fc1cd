/*
 * Starts a share on tap. It builds a Handler with a ShareCallback; if the PopularFragment reports
 * storage permission it sends message 0 straight away, and otherwise it passes the handler to the
 * fragment's permission request, so the share runs only if message 0 is sent later.
 */
package info.pelrenor.quotes.adapters;

import android.os.Handler;
import android.view.View;

import info.pelrenor.quotes.models.quotes.Quote;

class ShareClickListener implements View.OnClickListener {

    final BaseQuoteAdapter adapter;
    final BaseQuoteAdapter.QuoteViewHolder viewHolder;
    final Quote quote;

    ShareClickListener(BaseQuoteAdapter adapter, BaseQuoteAdapter.QuoteViewHolder viewHolder, Quote quote) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
        this.quote = quote;
    }

    @Override
    public void onClick(View v) {
        // A new Handler per tap, bound to the looper of the thread handling the click, so the
        // callback runs on that same thread.
        Handler handler = new Handler(new ShareCallback(this));
        if(adapter.fragment.hasStoragePermission()){
            // Sent rather than called directly, so shareView runs after this click handler
            // returns.
            handler.sendEmptyMessage(0);
        } else {
            adapter.fragment.requestStoragePermission(handler);
        }
    }

}
