package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;

/**
 * PushActionDelegate handles push actions. Web article actions are handled here,
 * any other action is performed directly.
 *
 * It wraps a {@link RssFeedHelper} and a {@link RssArticleHandler}
 * to load the RSS Feed containing the web article, and process it as if
 * it has been selected by the user.
 */
public class PushActionDelegate extends ContextWrapper {

    private final RssFeedHelper rssFeedHelper;
    private final RssFeedItemHelper rssFeedItemHelper;
    private final RssArticleHandler rssArticleHandler;
    private RssFeed rssFeed;
    private String feedURL;
    private String articleId;
    private String articleURL;

    public PushActionDelegate(Context context) {
        super(context);
        rssFeedHelper = new RssFeedHelper(getBaseContext());
        rssFeedItemHelper = new RssFeedItemHelper(getBaseContext());
        rssArticleHandler = new RssArticleHandler(getBaseContext());
    }

    /**
     * An OPEN_WEB_ARTICLE action only stores its parameters and starts loading the feed. The
     * caller must forward the resulting RssFeedLoadedEvent to handleRssFeedLoadedEvent. A second
     * action arriving before that event overwrites the stored parameters.
     */
    public void handleAction(@NonNull UIAction action){
        if(action.getActionType() == UIAction.UIActionType.OPEN_WEB_ARTICLE){
            feedURL = action.getParameterValue("feedUrl");
            articleId = action.getParameterValue("articleId");
            articleURL = action.getParameterValue("articleUrl");
            rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByURL(feedURL);
            // A feed URL unknown to GenericMagDataHolder gives a nil feed, and nothing is loaded.
            if(rssFeed.isNil()) {
                return;
            }
            // Both must be set before loading, so parsing and the later protected URL use this
            // feed's settings.
            rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());
            rssFeedHelper.setRssTagName(rssFeed.getTagName());
            //Load the RSS Feed; the loaded feed is then handled by handleRssFeedLoadedEvent
            rssFeedHelper.loadRssFeed(feedURL);
        } else {
            UIActionManager.performUIAction(getBaseContext(), action);
        }
    }

    public void handleRssFeedLoadedEvent(@NonNull RssFeedLoadedEvent rssFeedLoadedEvent) {
        // Ignore events for other feeds or feeds without articles
        if (!TextUtils.equals(feedURL, rssFeedLoadedEvent.getTag()) || rssFeedHelper.getRssArticleList().isEmpty()) {
            return;
        }
        // Falls back to the first article when no item id matches articleId.
        RssFeedItem selectedRssFeedItem = rssFeedHelper.getRssArticleList().get(0);
        for (RssFeedItem rssFeedItem : rssFeedHelper.getRssArticleList()) {
            if (TextUtils.equals(articleId, rssFeedItem.getRssItemId())) {
                selectedRssFeedItem = rssFeedItem;
                break;
            }
        }
        if (rssFeed.isArticleFreePreviewAvailable() || rssFeedItemHelper.isRssFeedItemAccessible(selectedRssFeedItem.accessPermission)) {
            // If the article is reachable, we process it. But, before going further, we have to check if the url provided by the
            // push is the same as the one provided through RssFeed. If it differs, we replace it by the one provided by push
            if (!Utils.isEmptyString(articleURL) && !TextUtils.equals(selectedRssFeedItem.articleLink, articleURL)) {
                selectedRssFeedItem.articleLink = articleURL;
            }
            rssArticleHandler.processSelectedRssArticle(selectedRssFeedItem);
        } else {
            rssFeedItemHelper.showContentLockedDialog(selectedRssFeedItem.accessPermission);
        }
        // Resets the pending request so a later load of the same feed is not handled as this push
        // again.
        feedURL = "";
        articleId = "";
        articleURL = "";
    }

}
