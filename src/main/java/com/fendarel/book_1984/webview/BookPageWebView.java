/*
 * A WebView that tells one registered listener about every scroll change and exposes its full
 * vertical scroll range, so paging code can measure the content and react to scrolling.
 */
package com.fendarel.book_1984.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class BookPageWebView extends WebView {
    private ScrollCallback callback;

    public BookPageWebView(Context context) {
        super(context);
    }

    public BookPageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookPageWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Public wrapper for the protected computeVerticalScrollRange, which gives the content height
     * in pixels.
     */
    public int getVerticalScrollRange() {
        return computeVerticalScrollRange();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if  (callback != null) {
            callback.onScrolled();
        }
    }

    /**
     * Only one callback is kept, so setting another replaces it, and null stops the notifications.
     */
    public void setOnScrollChangedCallback(ScrollCallback callback) {
        this.callback = callback;
    }

    public interface ScrollCallback {
        void onScrolled();
    }
}
