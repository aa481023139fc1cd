/*
 * Runs a share when message 0 reaches the handler built by ShareClickListener: it renders the
 * tapped card through BaseQuoteAdapter.shareView, then reports the share for the quote's id.
 */
package info.pelrenor.quotes.adapters;

import android.os.Handler;
import android.os.Message;

import info.pelrenor.quotes.utils.QuoteActionSender;

class ShareCallback implements Handler.Callback {

    final ShareClickListener listener;

    ShareCallback(ShareClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages with any other code are ignored.
        if(msg.what == 0) {
            listener.adapter.shareView(listener.viewHolder.layout);
            // The share is reported even if shareView showed an error toast, because shareView
            // catches every Throwable itself.
            QuoteActionSender.shareQuote(Integer.parseInt(listener.quote.getId()), listener.adapter.context);
        }
        // Returning false lets the Handler also run its own handleMessage, which does nothing in a
        // plain Handler.
        return false;
    }

}
