/*
 * Records the content height and view height once, when built, then turns the view's live scroll
 * offset into a page number or a fraction of the content.
 */
package com.fendarel.book_1984.webview;

import android.util.Log;
import android.webkit.WebView;

/**
 * Computes page count, page index and scroll ratio of a BookPageWebView.
 */
public final class PagePosition {
    private int baseScrollY;
    public int pageCount;
    public float contentHeight;
    public int webViewHeight;
    public WebView webView;

    public PagePosition(WebView webView) {
        this.webView = webView;
        baseScrollY = 0;
        // Throws ClassCastException unless the view is a BookPageWebView.
        contentHeight = ((BookPageWebView) webView).getVerticalScrollRange();
        webViewHeight = webView.getHeight();
        // Float division followed by floor: 2500 px of content in an 800 px view gives 3.125, so 3
        // full pages.
        pageCount = (int) Math.floor(contentHeight /webViewHeight);
    }

    public final float scrollPercent() {
        Log.d("PagePosition", "contentHeight=" + Float.toString(this.contentHeight) +",webView.getTop=" + Integer.toString(this.webView.getTop()) +",webViewHeight=" + Integer.toString(this.webViewHeight) + ",webView.getScrollY()=" + Integer.toString( this.webView.getScrollY()));
        return (this.webView.getScrollY() - this.baseScrollY) / this.contentHeight;
    }

    public final int currentPage() {
        // The tiny offset makes pages 1-based. A scrollY of 0 gives page 1, and a scrollY of 800
        // in an 800 px view gives 1.00001, which rounds up to page 2.
        int page = (int) Math.ceil((float) (this.webView.getScrollY() - this.baseScrollY) / this.webViewHeight + 0.00001F);
        return page;
    }
}
