/*
 * Scrolls a web view to a fraction of its content height when run. The view and the fraction are
 * fixed at construction, but the height is read only when run() executes, so it reflects any
 * layout that happened before then.
 */
package com.fendarel.book_1984.webview;

import android.util.Log;
import android.webkit.WebView;

public final class ScrollToFractionTask implements Runnable {
    final WebView val$view;
    /**
     * Fraction of the content height, where 0 is the top; the code applies no range check to it.
     */
    final float val$fraction;

    public ScrollToFractionTask(WebView view, float fraction) {
        this.val$view = view;
        this.val$fraction = fraction;
    }

    @Override
    public final void run() {
        // A fresh PagePosition measures height when this runs. The view must be a BookPageWebView
        // or the cast throws.
        final PagePosition pagePosition = new PagePosition(  this.val$view);
        final float fraction = this.val$fraction;
        // For example, a fraction of 0.2 of 2500 px scrolls to 500.
        int posY = (int) Math.floor(pagePosition.contentHeight * fraction);
        pagePosition.webView.setScrollY(posY);
        Log.d("PagePosition", "scroll to % " +  Float.toString(fraction) +" , posY " + posY );
    }
}
