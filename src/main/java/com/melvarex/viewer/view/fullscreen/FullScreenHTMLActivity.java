package com.melvarex.viewer.view.fullscreen;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.viewer.model.ReaderConst;

/**
 * Handles the display of an HTML enrichment (web page or local file) in full-screen mode.
 * </p>The link must be passed through the extras using the <b>"url_link_key"</b> key.
 */
public class FullScreenHTMLActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Retrieve the passed link
        String urlLink = null;
        Bundle intentExtras = getIntent().getExtras();
        if (intentExtras != null)
            urlLink = intentExtras.getString(ReaderConst.URL_LINK_KEY);

        webView = new WebView(this);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        webView.loadUrl(urlLink);

        FullScreenTemplateLayout contentView = new FullScreenTemplateLayout(this);
        contentView.setContentView(webView);
        setContentView(contentView);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
