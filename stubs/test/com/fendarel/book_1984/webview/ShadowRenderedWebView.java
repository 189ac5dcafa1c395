package com.fendarel.book_1984.webview;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the renderer behind WebView, which Robolectric does not have: the view takes the
 * frame that its layout gives it, and its content is as high as setContentHeight says, or as high
 * as the view until that is called. Registered for every run in robolectric.properties.
 */
@Implements(WebView.class)
public class ShadowRenderedWebView extends ShadowWebView {
    private int contentHeight;

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        boolean changed = realView.getLeft() != left || realView.getTop() != top
                || realView.getRight() != right || realView.getBottom() != bottom;
        realView.setLeft(left);
        realView.setTop(top);
        realView.setRight(right);
        realView.setBottom(bottom);
        return changed;
    }

    @Implementation
    protected int computeVerticalScrollRange() {
        return contentHeight > 0 ? contentHeight : realView.getHeight();
    }
}
