/*
 * Runs the share when the handler delivers message 0: it renders the tapped card through
 * shareQuoteView and reports the share by numeric quote id. Returning false lets the Handler's own
 * handling run as well.
 */
package info.pelrenor.quotes.adapters;

import android.os.Handler;
import android.os.Message;

import info.pelrenor.quotes.utils.QuoteActionSender;

class ShareMessageCallback implements Handler.Callback {
    final FavoriteClickListener listener;
    ShareMessageCallback(FavoriteClickListener listener){
        this.listener = listener;
    }
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what==0) {
            listener.adapter.shareQuoteView(listener.viewHolder.layout);
            QuoteActionSender.shareQuote(Integer.parseInt(listener.quote.getId()), listener.adapter.context);
        }
        return false;
    }
}
