/*
 * Shows a web page inside an enrichment view, and loads the stored URL only while the view is
 * active. initView builds a transparent WebView with JavaScript and file access turned on.
 * activate loads the URL given to setUrl, deactivate replaces it with a blank page, and
 * releaseResources destroys the WebView. Double taps that the base class accepts are passed to the
 * listener, with the view's tag as the id.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HTMLView extends BaseEnrichmentView {

    private String url;
    private WebView webView;

    private OnHTMLViewEventListener onHTMLViewEventListener;

    public HTMLView(Context context) {
        super(context);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    void initView() {
        super.initView();

        webView = new WebView(getContext());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        addView(webView);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        // Child views still get the event, but returning true claims every touch for this view
        // whether or not a child handled it.
        return true;
    }


    @Override
    public void activate() {
        super.activate();
        // setUrl must have been called first, and initView must have created the WebView.
        webView.loadUrl(url);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        // Replacing the page with a blank one keeps the WebView alive, so a later activate can
        // load the URL again.
        webView.loadUrl("about:blank");
    }

    @Override
    boolean onDoubleTapOccurred() {
        if (super.onDoubleTapOccurred()) {
            if (onHTMLViewEventListener != null) {
                // A tag must be set here, since toString is called on it.
                onHTMLViewEventListener.onDoubleTapOccurred(getTag().toString());
            }
        }
        // Returns true whether or not the base class accepted the tap.
        return true;
    }

    public void setOnHTMLViewEventListener(OnHTMLViewEventListener onHTMLViewEventListener) {
        this.onHTMLViewEventListener = onHTMLViewEventListener;
    }

    @Override void releaseResources() {
        super.releaseResources();
        webView.destroy();
    }

    public interface OnHTMLViewEventListener {
        void onDoubleTapOccurred(String enrichmentId);
    }
}
