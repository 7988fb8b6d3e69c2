package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.melvarex.actions.UIActionManager;
import com.melvarex.actions.UIActionParser;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.views.widget.WebWidgetLayout;

/**
 * Used to manage web-page
 *
 * Handles following features :
 *     - Loading web pages
 *     - Handling internal Web URLs
 */
public class WebWidgetController extends ContextWrapper
{
  private final WebWidgetLayout webWidgetLayout;
  /**
   * In loadWebView htmlData wins over url, and neither setter clears the other, so setting a URL
   * after HTML data still loads the HTML.
   */
  private String url, htmlData;

  private final WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate()
  {
    @Override
    public void onPageStarted(String url)
    {

    }

    @Override
    public boolean urlLoadingHandled(String url)
    {
      // Matches the scheme text anywhere in the URL, not only as a prefix.
      if(url.contains("mozzo://"))
      {
        //INTERNAL URL -> GOING TO THE URL WITHIN THE APP
        UIActionManager.performUIAction(getBaseContext(), UIActionParser.parseUIAction(url));
        // Returning true marks the URL as handled inside the app.
        return true;
      }

      return false;
    }
  };

  /**
   * Constructor to create a new instance of a
   * WebWidgetController
   *
   * @param context is the context used to perform internal actions
   * @param webWidgetLayout is the work-space view
   */
  public WebWidgetController(Context context, WebWidgetLayout webWidgetLayout)
  {
    super(context);

    this.webWidgetLayout = webWidgetLayout;
    webWidgetLayout.setWebViewDelegate(webViewDelegate);
  }

  /**
   * Initialises WebWidgetController from bundle
   *
   * @param savedInstanceState is the {@link Bundle} instance holding the saved url
   */
  public void initFromBundle(Bundle savedInstanceState)
  {
    // Only the URL is saved and restored. HTML data is not.
    url = savedInstanceState.getString("url");
  }

  /**
   * Saves current state into a Bundle
   *
   * @param outState is the {@link Bundle} instance to write the url into
   */
  public void saveStateToBundle(Bundle outState)
  {
    outState.putString("url", url);
  }

  /**
   * Sets current url to the controller
   *
   * @param url is the url to be loaded
   */
  public void setUrl(String url)
  {
    this.url = url;
  }

  /**
   * Sets current html data to the controller
   *
   * @param htmlData is the html data to be loaded
   */
  public void setHtmlData(String htmlData)
  {
    this.htmlData = htmlData;
  }

  /**
   * Clears webview history
   */
  public void clearHistory()
  {
    webWidgetLayout.clearHistory();
  }

  /**
   * If back-pressed event is managed by the controller
   *
   * @return true if event has been consumed
   */
  public boolean isBackPressedEventIntercepted()
  {
    // Consumes back by going back in WebView history. Returning false lets the caller close.
    if(webWidgetLayout.webViewCanGoBack())
    {
      webWidgetLayout.webViewGoBack();
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Loads HTML data if any, otherwise the url,
   * showing an offline message when the network is unreachable
   */
  public void loadWebView()
  {
    if(!Utils.isEmptyString(htmlData))//HTML
    {
      webWidgetLayout.showWebView();
      webWidgetLayout.loadData(htmlData);
    }
    else //WEB PAGE
    {
      // File URLs load without checking the network.
      if(URLUtil.isFileUrl(url))//FILE URL
      {
        webWidgetLayout.showWebView();
        webWidgetLayout.loadURL(url);
      }
      else
      {
        // Reachability is checked against the shared GenericMagDataHolder instance, not this
        // context. With no network the offline message is shown instead.
        if(Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance()))//NETWORK
        {
          webWidgetLayout.showWebView();
          webWidgetLayout.loadURL(url);
        }
        else//NO NETWORK
        {
          webWidgetLayout.showOfflineMessage();
        }
      }
    }
  }

  /**
   * Gives webview's current url
   *
   * @return A {@link String} instance
   */
  public String getCurrentUrl()
  {
    return webWidgetLayout.getCurrentUrl();
  }

  /**
   * Resumes webpage
   */
  public void resumeWebPage()
  {
    webWidgetLayout.resumeWebPage();
  }

  /**
   * Pauses webpage
   */
  public void pauseWebPage()
  {
    webWidgetLayout.pauseWebPage();
  }

  /**
   * Ends current webpage
   */
  public void destroyWebPage()
  {
    webWidgetLayout.destroyWebPage();
  }
}
