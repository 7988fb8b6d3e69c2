package com.melvarex.viewer.view.fullscreen;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.viewer.view.widget.VideoEnabledWebChromeClient;
import com.melvarex.viewer.view.widget.VideoEnabledWebView;

/**
 * Handles the display of the web media link (video, audio, ...) in full-screen mode.
 * </p>The web media link must be passed through the extras using the <b>"web_media_link_key"</b> key.
 */
public class FullScreenWebMediaActivity extends AppCompatActivity {

    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private String webMediaLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        // Retrieve the passed web media link
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null)
            webMediaLink = intentExtras.getString("web_media_link_key");

        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(Color.BLACK);
        webView = new VideoEnabledWebView(this);
        // Layout coming from VideoEnabledWebChromeClient web view implementation
        FrameLayout nonVideoLayout = new FrameLayout(this);
        ViewGroup videoLayout = new FrameLayout(this);
        ProgressBar progressBar = new ProgressBar(this);

        // nonVideoLayout is added first, so videoLayout and the web view inside it draw on top.
        rootLayout.addView(nonVideoLayout);
        videoLayout.addView(webView);
        rootLayout.addView(videoLayout);

        // The client toggles between videoLayout and nonVideoLayout when the page's video enters
        // or leaves full screen.
        webChromeClient = new VideoEnabledWebChromeClient(videoLayout, nonVideoLayout, progressBar, webView);

        webChromeClient.setOnToggledFullscreen(fullscreen -> {
            // No action on fullscreen toggle
        });

        webView.setWebChromeClient(webChromeClient);

        webView.loadUrl(webMediaLink);

        FullScreenTemplateLayout contentView = new FullScreenTemplateLayout(this);
        contentView.setContentView(rootLayout);
        setContentView(contentView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reloading on pause discards the page state, so media does not keep playing in the
        // background.
        webView.reload();
    }

    @Override
    public void onBackPressed() {
        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!webChromeClient.onBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // Standard back button implementation
                super.onBackPressed();
            }
        }
    }

}
