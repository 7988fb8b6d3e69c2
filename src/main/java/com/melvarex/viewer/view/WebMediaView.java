/*
 * Embeds web content, such as an embedded video URL, in a view that swaps between an inline and a
 * fullscreen video layout through a video-aware chrome client. initView builds the WebView and its
 * layouts, and it must run before launchUrl, pauseMedia or releaseResources touch the webView
 * field. Double taps are passed to an optional listener along with the view's tag, and
 * deactivating the view reloads the page to pause media.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.melvarex.viewer.view.widget.VideoEnabledWebChromeClient;
import com.melvarex.viewer.view.widget.VideoEnabledWebView;

public class WebMediaView extends BaseEnrichmentView implements PausableMedia {

    private OnWebMediaViewEventListener onWebMediaViewEventListener;

    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private final VideoEnabledWebChromeClient.ToggledFullscreenCallback toggledFullscreenCallback = new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
        @Override
        public void toggledFullscreen(boolean fullscreen) {
            OnWebMediaViewEventListener listener = onWebMediaViewEventListener;
        }
    };

    public WebMediaView(Context context) {
        super(context);
    }

    @Override
    void initView() {
        super.initView();

        webView = new VideoEnabledWebView(getContext());
        FrameLayout nonVideoLayout = new FrameLayout(getContext());
        ViewGroup videoLayout = new FrameLayout(getContext());
        ProgressBar progressBar = new ProgressBar(getContext());

        addView(nonVideoLayout);
        videoLayout.addView(webView);
        addView(videoLayout);

        // The client gets both layouts so it can move video between them when fullscreen toggles;
        // its empty onProgressChanged override means the superclass's progress handling never
        // runs.
        webChromeClient = new VideoEnabledWebChromeClient(videoLayout, nonVideoLayout, progressBar, webView) {
            @Override
            public void onProgressChanged(WebView view, int progress) {
            }
        };
        webChromeClient.setOnToggledFullscreen(toggledFullscreenCallback);
        webView.setWebChromeClient(webChromeClient);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }

    @Override
    boolean onDoubleTapOccurred() {
        // The listener hears only taps the base class accepts; getTag() must be non-null here,
        // since its toString() is called.
        if (super.onDoubleTapOccurred()) {
            if (onWebMediaViewEventListener != null) {
                onWebMediaViewEventListener.onDoubleTapOccurred(getTag().toString());
            }
        }
        return true;
    }

    public void setOnWebMediaViewEventListener(OnWebMediaViewEventListener onWebMediaViewEventListener) {
        this.onWebMediaViewEventListener = onWebMediaViewEventListener;
    }

    public void launchUrl(String urlEmbed) {
        webView.loadUrl(urlEmbed);
    }

    @Override
    public void pauseMedia() {
        // Reloading the page halts any playback inside it, because WebView has no direct pause
        // call for embedded media.
        webView.reload();
    }

    @Override
    void releaseResources() {
        super.releaseResources();
        webView.destroy();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        pauseMedia();
    }

    public interface OnWebMediaViewEventListener {
        void onDoubleTapOccurred(String enrichmentId);
    }
}
