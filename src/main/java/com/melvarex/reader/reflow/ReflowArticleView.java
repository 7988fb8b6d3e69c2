/*
 * Shows one reflowed article as HTML in a WebView, with a progress bar visible until the first
 * page finishes loading. Once inflated, onFinishInflate finds both children and configures the
 * WebView. Callers then push markup through loadDataToWebView and a text scale through
 * setZoomFactor. Every link the page tries to open is cancelled and its URL goes to an optional
 * callback. That callback is held only weakly, so its owner must keep its own strong reference for
 * link taps to be delivered.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

public class ReflowArticleView extends FrameLayout {

    private ProgressBar progressBar;
    private WebView webView;

    /**
     * Starts as a reference to null from initView; a callback that was garbage collected is
     * treated the same as none set.
     */
    private WeakReference<ReflowArticleViewCallback> reflowArticleViewCallbackWeakReference;

    public ReflowArticleView(Context context) {
        super(context);
    }

    public ReflowArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        progressBar = findViewById(R.id.progress_bar);
        webView = findViewById(R.id.web_view);

        // Must run after both findViewById calls, because initView dereferences webView and
        // progressBar.
        initView();
    }

    private void initView() {
        final WebSettings oWebSettings = webView.getSettings();
        // With overview mode and wide viewport off, the page is laid out at the view's own width
        // rather than zoomed out to a wider viewport.
        oWebSettings.setLoadWithOverviewMode(false);
        oWebSettings.setUseWideViewPort(false);
        oWebSettings.setJavaScriptEnabled(true);
        oWebSettings.setAllowFileAccess(true);
        oWebSettings.setLoadsImagesAutomatically(true);
        oWebSettings.setDatabaseEnabled(false);
        oWebSettings.setDomStorageEnabled(true);
        oWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        oWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(webViewClient);
        // The bar is shown from setup onward and hidden only in onPageFinished.
        progressBar.setVisibility(VISIBLE);

        // Consuming the long press keeps the WebView from acting on it, such as starting text
        // selection.
        webView.setOnLongClickListener((v) -> true);
        webView.setLongClickable(false);

        // A WeakReference to null lets handleUrl call get() safely before any callback has been
        // set.
        reflowArticleViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setReflowArticleViewCallback(@Nullable ReflowArticleViewCallback reflowArticleViewCallback) {
        reflowArticleViewCallbackWeakReference = new WeakReference<>(reflowArticleViewCallback);
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // From API N on, the WebResourceRequest overload below receives navigations, so this
            // one forwards the URL only on older releases and each URL is reported once; both
            // return true, so the WebView never navigates by itself.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                handleUrl(url);
            }
            return true;
        }

        @RequiresApi(api = Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            handleUrl(request.getUrl().toString());
            return true;
        }

        private void handleUrl(String url) {
            if (reflowArticleViewCallbackWeakReference.get() != null) {
                reflowArticleViewCallbackWeakReference.get().onURLLoad(url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(GONE);
            // The WebView is made visible here, so a layout that starts it hidden reveals content
            // only once loaded.
            view.setVisibility(VISIBLE);
        }
    };

    public void loadDataToWebView(@NonNull String htmlMarkup) {
        // The markup is loaded as a UTF-8 text/html string with empty base and history URLs;
        // onPageFinished then hides the progress bar.
        webView.loadDataWithBaseURL("", htmlMarkup, "text/html", "UTF-8", "");
    }

    public void setZoomFactor(float zoomFactor) {
        // Text zoom takes a percentage, so a factor of 1.25 becomes Math.round(125.0) = 125 and
        // 0.9 becomes 90.
        webView.getSettings().setTextZoom(Math.round(zoomFactor * 100));
    }

    public interface ReflowArticleViewCallback {

        void onURLLoad(String url);
    }
}
