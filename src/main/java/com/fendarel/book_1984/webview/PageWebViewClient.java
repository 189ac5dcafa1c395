/*
 * After each page load, sets the text colour of the body's top-level elements to the configured
 * font colour by running a JavaScript snippet in the view, and opens links in that same view.
 */
package com.fendarel.book_1984.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fendarel.book_1984.state.ColorSettings;

public final class PageWebViewClient extends WebViewClient {
    private ColorSettings settings;


    public PageWebViewClient(ColorSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void onPageFinished(WebView view,final String url) {
        super.onPageFinished(view, url);
        String cssString = settings.fontColor;
        // A null fontColor leaves the page's colors untouched.
        if(cssString != null){
            new StringBuilder("(function() {var d = document.getElementsByTagName(\"p\"); for(var i=0; i< d.length; i++) {d[i].style.color = \"")
                    .append(cssString).append("\";}})()");
            // Only direct children of body are changed, and the check for style skips text and
            // comment nodes, which have none.
            String css = "(function() {var d = document.body.childNodes; for(var i=0; i< d.length; i++) { if(\"style\" in d[i]){ d[i].style.color = \"" + cssString + "\";}}})()";

           // A javascript: URL runs the snippet inside the loaded page.
           view.loadUrl("javascript:" + css);
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the URL here and returning true keeps each link inside this WebView rather than
        // passing it to another app.
        view.loadUrl(url);
        return true;
    }


}
