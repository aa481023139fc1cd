/*
 * Handles a tap on a quote card's share button. It wraps a ShareMessageCallback in a Handler and
 * sends message 0 at once if storage permission is held; otherwise it passes that handler to the
 * activity's permission request instead.
 */
package info.pelrenor.quotes.adapters;

import android.os.Handler;
import android.view.View;

import info.pelrenor.quotes.models.quotes.Quote;

class FavoriteClickListener implements View.OnClickListener {
    final QuoteListAdapter adapter;
    final QuoteListAdapter.QuoteViewHolder viewHolder;
    final Quote quote;

    FavoriteClickListener(QuoteListAdapter adapter, QuoteListAdapter.QuoteViewHolder holder, Quote quote) {
        this.adapter = adapter;
        this.viewHolder = holder;
        this.quote = quote;
    }

    @Override
    public void onClick(View view) {
        Handler handler = new Handler(new ShareMessageCallback(this));
        if (adapter.activity.hasStoragePermission()) {
            handler.sendEmptyMessage(0);
        } else{
            adapter.activity.requestStoragePermission(handler);
        }
    }
}
