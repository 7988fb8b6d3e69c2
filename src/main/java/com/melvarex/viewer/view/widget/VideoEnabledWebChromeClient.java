package com.melvarex.viewer.view.widget;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebChromeClient showing the full-screen video of a {@link VideoEnabledWebView} in place of the web view layout.
 * <p>
 * The web view layout is hidden while the video is shown inside the video layout; the loading view is shown
 * while a page loads.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private final View webViewLayout;
    private final ViewGroup videoLayout;
    private final View loadingView;
    private final VideoEnabledWebView webView;

    private View videoView;
    private CustomViewCallback videoViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    /**
     * @param webViewLayout The layout holding the web view, hidden while a video is full-screen
     * @param videoLayout   The layout receiving the full-screen video view
     * @param loadingView   The view shown while a page loads
     * @param webView       The web view this client is set on
     */
    public VideoEnabledWebChromeClient(View webViewLayout, ViewGroup videoLayout, View loadingView, VideoEnabledWebView webView) {
        this.webViewLayout = webViewLayout;
        this.videoLayout = videoLayout;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback toggledFullscreenCallback) {
        this.toggledFullscreenCallback = toggledFullscreenCallback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (videoView != null) {
            // A video is already full-screen
            callback.onCustomViewHidden();
            return;
        }
        videoView = view;
        videoViewCallback = callback;
        webViewLayout.setVisibility(View.INVISIBLE);
        videoLayout.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoLayout.setVisibility(View.VISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        if (videoView == null) {
            return;
        }
        videoLayout.removeView(videoView);
        videoLayout.setVisibility(View.INVISIBLE);
        webViewLayout.setVisibility(View.VISIBLE);
        videoViewCallback.onCustomViewHidden();
        videoView = null;
        videoViewCallback = null;
        webView.requestFocus();
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        loadingView.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
    }

    /**
     * Leaves the full-screen video if one is shown.
     *
     * @return true if the back press was handled
     */
    public boolean onBackPressed() {
        if (videoView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
