/*
 * Prepares an RSS article for display and shows it in a WebFragment inside the base context, which
 * must be an AppCompatActivity. processSelectedRssArticle stores the item. With neither a free nor
 * a paid link, the fragment is shown at once. Otherwise FileLoader fetches the paid link when the
 * article is owned, or the free link. The loader callback reads that file, or the guessed local
 * copy if the download fails, on a background task. It decrypts the file only when the paid link
 * was used and posts the HTML back to the main thread. Every path ends in
 * performUIActionWithParam, which updates the WebFragment already shown under the tag or shows a
 * new one.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.os.HandlerCompat;

import com.melvarex.helpers.FileLoader;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.io.File;

/**
 * The RssArticleHandler class is responsible of the RSS Articles handling.
 * It has the responsibility of the whole RSS Article pre-processing (freeLink / paidLink detection,
 * loading and decrypting the article file when needed).
 * Once a RssFeedItem has been processed, it is given to the {@link WebFragment}
 * for final rendering.
 */

public class RssArticleHandler extends ContextWrapper  {

    /**
     * A single builder serves every article this handler processes.
     */
    private final WebFragmentParams.Builder webFragmentParamsBuilder;
    private RssFeedItem rssFeedItem;
    private final SecureDataHandler secureDataHandler;
    private final FileLoader fileLoader;
    private ProtectionAlgoType protectionAlgoType;
    /**
     * Both outcomes of the download converge on processArticleInFilePath, so the article is still
     * shown from local storage when the network fetch fails.
     */
    private final FileLoader.FileLoaderCallback fileLoaderCallback = new FileLoader.FileLoaderCallback() {
        @Override
        public void onFileLoaded(@Nullable String filePath) {
            processArticleInFilePath(filePath);
        }

        @Override
        public void onFileLoadFailed() {
            // fall back to the locally stored copy of the article
            processArticleInFilePath(new File(AppParameters.RSS_FILES_PATH, URLUtil.guessFileName(getOfflineCapableArticleLink(), null, null)).getPath());
        }

        private void processArticleInFilePath(final String filePath) {
            Utils.executeTask(() -> {
                final String fileContent = GenericFileUtils.readFileFromExternalStorage(filePath);
                // Uses the same owned-and-has-paid-link test as getOfflineCapableArticleLink, so
                // decryption happens only for the file that came from the paid link.
                boolean isFileEncrypted = secureDataHandler.isArticleOwned(rssFeedItem) && !Utils.isEmptyString(rssFeedItem.articlePaidLink);
                final String articleText = isFileEncrypted ? GenericFileUtils.decodeAndDecryptText(fileContent) : fileContent;
                // Fragment transactions and view updates run on the main thread, so the HTML is
                // handed back through a main-looper handler.
                final Handler handler = HandlerCompat.createAsync(Looper.getMainLooper());
                handler.post(() -> {
                    webFragmentParamsBuilder.withHtmlData(articleText);
                    performUIActionWithParam();
                });
            });
        }
    };

    public RssArticleHandler(Context context) {
        super(context);
        this.secureDataHandler = SecureDataHandler.getSecureDataHandler();
        this.fileLoader = new FileLoader();
        this.fileLoader.setFileLoaderCallback(fileLoaderCallback);
        // Articles are treated as unprotected until setProtectionAlgoType is called.
        this.protectionAlgoType = ProtectionAlgoType.NONE;
        this.webFragmentParamsBuilder = new WebFragmentParams.Builder();
    }

    /**
     * Set the value of this RssArticleHandler ProtectionAlgoType
     */
    public void setProtectionAlgoType(@NonNull ProtectionAlgoType protectionAlgoType){
        this.protectionAlgoType = protectionAlgoType;
    }

    /**
     * Pre-process the selected RssFeedItem and load the RssFeedItem content in the {@link WebFragment}
     */
    public void processSelectedRssArticle(final RssFeedItem rssFeedItem) {
        // A null item is ignored and the previously stored item stays current.
        if(rssFeedItem == null) {
            return;
        }
        this.rssFeedItem = rssFeedItem;
        // With no downloadable link, no file is read, and the WebFragment relies on the shared URL
        // and protected URL resolver alone.
        if(Utils.isEmptyString(rssFeedItem.articleFreeLink) && Utils.isEmptyString(rssFeedItem.articlePaidLink)){
            performUIActionWithParam();
        } else {
            processOfflineCapableArticle();
        }
    }

    /**
     * Get a reference to the RssFeedItem being processed by the handler
     * @return the RssFeedItem
     */
    public RssFeedItem getRssFeedItem(){
        return rssFeedItem;
    }

    /**
     * Check if a RssArticle is currently displayed in a {@link WebFragment}
     */
    public boolean isArticleDisplayed(){
        return getDisplayedWebArticleFragment() != null;
    }

    private void processOfflineCapableArticle() {
        fileLoader.loadFileAtUrl(getOfflineCapableArticleLink(), AppParameters.RSS_FILES_PATH);
    }

    private String getOfflineCapableArticleLink(){
        // The paid link wins only when it is non-empty and the article is owned; in every other
        // case the free link is used, even if it is empty.
        if(!Utils.isEmptyString(rssFeedItem.articlePaidLink) && secureDataHandler.isArticleOwned(rssFeedItem)) {
            return rssFeedItem.articlePaidLink;
        }
        return rssFeedItem.articleFreeLink;
    }

    private void performUIActionWithParam() {
        // The resolver lambda reads rssFeedItem and protectionAlgoType when it is invoked, not
        // when it is built, so it reflects whichever article was processed last.
        webFragmentParamsBuilder.withTitle(rssFeedItem.title)
                .withSharedURL(rssFeedItem.articleLink)
                .withUnlockContentEventHandled(true)
                .withProtectedURLResolver(()->ProtectedURLHelper.buildRssArticleProtectedUrl(rssFeedItem.articleLink, rssFeedItem.getRssItemId(), protectionAlgoType));
        WebFragment webFragment = getDisplayedWebArticleFragment();
        // Reuses a shown fragment so that re-processing, for example after content is unlocked,
        // refreshes the open page instead of stacking a second one.
        if(webFragment == null) {
            webFragment = WebFragment.newInstance(webFragmentParamsBuilder.build());
            webFragment.show(((AppCompatActivity)getBaseContext()).getSupportFragmentManager(), "web_fragment");
        } else {
            webFragment.updateWebFragmentParams(webFragmentParamsBuilder.build());
        }
    }

    private WebFragment getDisplayedWebArticleFragment() {
        // Uses the same "web_fragment" tag as the show call above; the cast fails if the base
        // context is not an AppCompatActivity.
        return (WebFragment) ((AppCompatActivity)getBaseContext()).getSupportFragmentManager().findFragmentByTag("web_fragment");
    }
}
