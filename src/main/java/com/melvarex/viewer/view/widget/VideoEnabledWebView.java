package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView set up for embedded web medias (scripts on, pages kept inside the view).
 * Its videos go full-screen through a {@link VideoEnabledWebChromeClient}.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
    }
}
