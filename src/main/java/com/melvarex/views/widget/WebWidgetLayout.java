/*
 * Hosts a web view together with a top progress bar, an offline message and a centred loading
 * spinner, all placed by hand in onMeasure and onLayout. The constructors inflate the children and
 * attach the two clients defined at the bottom. The chrome client feeds load progress into the
 * bar. The web view client shows and hides the bar, clears history once after a request to do so,
 * hands link loads to an optional delegate, and swaps in the offline view or the spinner on a host
 * lookup failure. Lifecycle calls pass straight through to the web view.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.lang.ref.WeakReference;

public class WebWidgetLayout extends ViewGroup {

    // CONTENT LOADING AND ERROR VIEWS
    private WebView webView;
    private LinearProgressIndicator progressBar;
    private OfflineView offlineView;
    private ProgressBar contentLoadingSpinner;

    // PRIVATE ATTRIBUTES
    private boolean clearHistory;
    /**
     * Starts as a reference to null, so the clients can call get() without first checking the
     * reference; an unset or collected delegate means every link loads in the web view.
     */
    private WeakReference<WebViewDelegate> webViewDelegateWeakReference;

    public WebWidgetLayout(@NonNull Context context) {
        super(context);
        initView();
    }

    public WebWidgetLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public WebWidgetLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        // Keeps the screen awake whenever this view is shown.
        setKeepScreenOn(true);
        // inflate the layout
        LayoutInflater.from(getContext()).inflate(R.layout.web_widget_layout, this, true);

        this.progressBar = findViewById(R.id.progress_bar);
        this.offlineView = findViewById(R.id.offline_view);
        this.webView = findViewById(R.id.web_view);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setAllowFileAccess(true);
        // The clients are field initialisers, which run before the constructor body, so they
        // already exist when initView attaches them.
        this.webView.setWebChromeClient(webChromeClient);
        this.webView.setWebViewClient(webViewClient);
        this.contentLoadingSpinner = findViewById(R.id.content_loading_spinner);
        this.webViewDelegateWeakReference = new WeakReference<>(null);
    }

    /**
     * Holds the delegate only weakly, so the caller must keep its own reference; passing null
     * clears it.
     */
    public void setWebViewDelegate(WebViewDelegate webViewDelegate) {
        this.webViewDelegateWeakReference = new WeakReference<>(webViewDelegate);
    }

    public String getCurrentUrl() {
        return webView.getUrl();
    }

    public void loadURL(String url) {
        webView.loadUrl(url);
    }

    /**
     * Renders an HTML string as UTF-8 through loadDataWithBaseURL rather than loading a URL.
     */
    public void loadData(String data) {
        webView.loadDataWithBaseURL("", data, "text/html", "UTF-8", "");
    }

    /**
     * Only sets a flag; onPageFinished clears the history after the next page finishes, so call
     * this before loading the page that should become the first entry.
     */
    public void clearHistory() {
        this.clearHistory = true;
    }

    /**
     * Shows the content and hides both the spinner and the offline view, undoing either error
     * state set in onReceivedError.
     */
    public void showWebView() {
        webView.setVisibility(VISIBLE);
        contentLoadingSpinner.setVisibility(GONE);
        offlineView.setVisibility(GONE);
    }

    /**
     * Leaves the spinner unchanged.
     */
    public void showOfflineMessage() {
        webView.setVisibility(GONE);
        offlineView.setVisibility(VISIBLE);
    }

    /**
     * Resumes the timers before onResume, the reverse of the order in pauseWebPage; pauseTimers
     * and resumeTimers act on every web view in the process, not only this one.
     */
    public void resumeWebPage() {
        webView.resumeTimers();
        webView.onResume();
    }

    public void pauseWebPage() {
        webView.onPause();
        webView.pauseTimers();
    }

    /**
     * Destroys the web view and clears the field, after which webViewCanGoBack returns false.
     */
    public void destroyWebPage() {
        webView.destroy();
        webView = null;
    }

    public boolean webViewCanGoBack() {
        return webView != null && webView.canGoBack();
    }

    public void webViewGoBack() {
        webView.goBack();
    }

    /**
     * Gives the web view and the offline view the whole offered size, the progress bar the full
     * width at its natural height, and the spinner its natural size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (progressBar.getVisibility() == VISIBLE) {
            progressBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        webView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        offlineView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        contentLoadingSpinner.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        // The web view starts below the bar only while the bar is visible, and onPageStarted and
        // onPageFinished toggle it, so the content shifts down during each load.
        int progressBarBottom = 0;
        if (progressBar.getVisibility() == VISIBLE) {
            progressBar.layout(0, 0, progressBar.getMeasuredWidth(), progressBar.getMeasuredHeight());
            progressBarBottom = progressBar.getBottom();
        }
        // Layout Web View
        webView.layout(0, progressBarBottom, getMeasuredWidth(), webView.getMeasuredHeight() + progressBarBottom);
        // The offline view copies the web view's bounds, so it also sits below the progress bar.
        offlineView.layout(0, webView.getTop(), webView.getRight(), webView.getBottom());

        // Centres the spinner in the whole box; for example, a width of 1000 with a 100 spinner
        // gives left 450.
        int spinnerLeft = (w - contentLoadingSpinner.getMeasuredWidth()) / 2;
        int spinnerTop = (h - contentLoadingSpinner.getMeasuredHeight()) / 2;
        int spinnerRight = spinnerLeft + contentLoadingSpinner.getMeasuredWidth();
        int spinnerBottom = spinnerTop + contentLoadingSpinner.getMeasuredHeight();
        // Layout contentLoadingSpinner
        contentLoadingSpinner.layout(spinnerLeft, spinnerTop, spinnerRight, spinnerBottom);
    }

    private final WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Animates the bar to the new percentage, which runs from 0 to 100.
            progressBar.setProgressCompat(newProgress, true);
            super.onProgressChanged(view, newProgress);
        }
    };

    private final WebViewClient webViewClient = new WebViewClient() {

        // The platform calls this older overload only below API 24, and the version check keeps it
        // from reaching the delegate on newer versions; returning false lets the web view load the
        // URL itself.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (webViewDelegateWeakReference.get() == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT < 24) {
                return webViewDelegateWeakReference.get().urlLoadingHandled(url);
            }
            return false;
        }

        // On API 24 and above this request form is used, and a true result from the delegate stops
        // the web view from loading the URL.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (webViewDelegateWeakReference.get() != null) {
                return webViewDelegateWeakReference.get().urlLoadingHandled(request.getUrl().toString());
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Showing the bar at each page start triggers a relayout that pushes the web view
            // down.
            progressBar.setVisibility(VISIBLE);
            if (webViewDelegateWeakReference.get() != null) {
                webViewDelegateWeakReference.get().onPageStarted(url);
            }
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(GONE);
            // Clears the history once, after the page loaded following clearHistory() has
            // finished, so back navigation stops at that page.
            if (clearHistory) {
                clearHistory = false;
                view.clearHistory();
            }
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Only a host lookup failure is handled. With no network it shows the offline message;
            // otherwise it blanks the page, hides the web view and shows the spinner, and only
            // showWebView brings the web view back.
            if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                view.stopLoading();
                if (!Utils.isNetworkReachable(getContext())) {
                    showOfflineMessage();
                } else {
                    view.loadUrl("about:blank");
                    view.setVisibility(GONE);
                    contentLoadingSpinner.setVisibility(VISIBLE);
                }
            }
        }
    };

    /**
     * Implemented by the owner: urlLoadingHandled returns true when the owner has handled the URL
     * itself, so the web view does not load it.
     */
    public interface WebViewDelegate {
        boolean urlLoadingHandled(String url);
        void onPageStarted(String url);
    }
}
