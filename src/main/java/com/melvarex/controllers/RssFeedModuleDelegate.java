/*
 * Wires one RSS feed entry to its overview view: configureRSSFeedView sets the view's title, tag
 * and callback, looks up the feed's settings in the shared data holder, and starts loading the
 * feed. When a load event whose tag matches the view arrives, refreshRssArticlesAdapters builds
 * one view adapter per article and pushes them to the view. Item clicks index into the same
 * article list, so view positions line up with article positions. configureRSSFeedView must run
 * before the other methods, since it sets the tag, entry and feed they read.
 */
package com.melvarex.controllers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RssFeedItem;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.MainActivity;
import com.melvarex.vanlife.R;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class RssFeedModuleDelegate extends ContextWrapper {

    private RssFeedView rssFeedView;
    private final RssFeedHelper rssFeedHelper;
    private final RssFeedItemHelper rssFeedItemHelper;
    private final RssArticleHandler rssArticleHandler;
    /**
     * Null until configureRSSFeedView runs; the plus button reads its title and item clicks read
     * rssFeed's preview flag.
     */
    private RssFeedEntry rssFeedEntry;
    private RssFeed rssFeed;

    public RssFeedModuleDelegate(RssFeedView rssFeedView) {
        super(rssFeedView.getContext());
        this.rssFeedView = rssFeedView;
        this.rssFeedHelper = new RssFeedHelper(getBaseContext());
        this.rssFeedItemHelper = new RssFeedItemHelper(getBaseContext());
        this.rssArticleHandler = new RssArticleHandler(getBaseContext());
    }

    public void configureRSSFeedView(RssFeedView rssFeedView, RssFeedEntry rssFeedEntry){
        this.rssFeedView = rssFeedView;

        this.rssFeedView.setTitle(rssFeedEntry.title);
        this.rssFeedView.setAccessibilityDescription(getString(R.string.access_rss_feed_description,rssFeedEntry.title));
        // The feed URL becomes the view tag so handleRssFeedLoadedEvent can tell which feed a load
        // event belongs to.
        this.rssFeedView.setTag(rssFeedEntry.feedURL);
        this.rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);

        this.rssFeedEntry = rssFeedEntry;

        final GenericMagDataHolder myDataHolder = GenericMagDataHolder.getSharedInstance();
        this.rssFeed = myDataHolder.getRssFeedByURL(rssFeedEntry.feedURL);
        // The protection type and tag name are set on the helpers before loadRssFeed is started,
        // so the load and later article handling see this feed's settings.
        rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());
        rssFeedHelper.setRssTagName(rssFeed.getTagName());
        rssFeedHelper.loadRssFeed(rssFeedEntry.feedURL);
    }

    public void handleRssFeedLoadedEvent(RssFeedLoadedEvent event){
        // Events for other feeds are ignored; this needs the tag set by configureRSSFeedView,
        // otherwise getTag() is null.
        if (TextUtils.equals(rssFeedView.getTag().toString(),event.getTag())){
            refreshRssArticlesAdapters();
        }
    }

    /**
     * Callback after having received contentunlocked event
     */
    public void handleUnlockContentEvent(){
        // Adapters are rebuilt first, then any article already open is processed again so it
        // reflects the new access.
        refreshRssArticlesAdapters();
        if (rssArticleHandler.isArticleDisplayed()){
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssFeedItem());
        }
    }


    public void refreshRssArticlesAdapters(){
        // Iterates a copy of the helper's list, so changes to that list during the loop do not
        // affect it; adapters keep article order.
        final List<RssFeedItem> rssFeedItemList = new ArrayList<>(rssFeedHelper.getRssArticleList());
        final List<RssFeedItemViewAdapter> rssFeedItemViewAdapterList = new ArrayList<>();
        for (RssFeedItem rssFeedItem : rssFeedItemList){
            rssFeedItemViewAdapterList.add(rssFeedItemHelper.getRssFeedItemViewAdapter(rssFeedItem));
        }
        // With no articles the view keeps whatever adapters it already had.
        if (!rssFeedItemViewAdapterList.isEmpty()) {
            rssFeedView.setFeedItemViewAdapterList(rssFeedItemViewAdapterList);
        }
    }


    private final RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback() {
        @Override
        public void onPlusButtonClicked(String rssFeedName) {
            final MainActivity mainActivity = (MainActivity) RssFeedModuleDelegate.this.getBaseContext();
            // Uses the configured entry's title, not the rssFeedName argument; the base context
            // must be a MainActivity or the cast fails.
            mainActivity.showRssFragmentForName(rssFeedEntry.title);
        }

        @Override
        public void onItemClickedAtIndex(int i) {
            // Reads the helper's current list, so index i must match the order used in the last
            // refreshRssArticlesAdapters.
            final List<RssFeedItem> rssFeedItemList = rssFeedHelper.getRssArticleList();
            final RssFeedItem rssFeedItem = rssFeedItemList.get(i);
            if (rssFeed.isArticleFreePreviewAvailable() || rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem.accessPermission)) {
                rssArticleHandler.processSelectedRssArticle(rssFeedItem);
            } else {
                rssFeedItemHelper.showContentLockedDialog(rssFeedItem.accessPermission);
            }
        }
    };


}
