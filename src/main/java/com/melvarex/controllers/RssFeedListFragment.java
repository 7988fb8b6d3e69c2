/*
 * Shows one RSS feed, found by its title argument, as a list merged from one or more source URLs
 * that are loaded one at a time. onViewCreated loads the first source. Reaching the bottom of the
 * list loads the next source that has neither been attempted nor filled, and pull-to-refresh
 * clears the attempted flags and reloads the first source. Results arrive as RssFeedLoadedEvent on
 * the default EventBus: the matching source is marked attempted, its items are replaced with the
 * helper's article list, and all sources are joined in order into rssFeedItemList. That list backs
 * the adapters, so view positions index it. Taps open web articles through RssArticleHandler or
 * show a locked-content dialog. Audio rows play or pause through PodcastManager, and podcast and
 * unlock events rebuild the rows.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.events.PodcastEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.helpers.RssFeedHelper;
import com.melvarex.helpers.RssFeedItemHelper;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedItem;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssFeedView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RssFeedListFragment extends Fragment {

    private RssFeedItemHelper rssFeedItemHelper;
    private RssArticleHandler rssArticleHandler;
    private RssFeedHelper rssFeedHelper;
    private PodcastManager podcastManager;
    private RssFeedView rssFeedView;
    /**
     * One entry per feed URL, in the feed's URL order; that order fixes both the loading order and
     * the display order.
     */
    private List<RSSFeedSource> feedSourceList;
    /**
     * Concatenation of every source's items; rebuilt in full by updateRssFeedItemList.
     */
    private List<RssFeedItem> rssFeedItemList;
    private RssFeed rssFeed;

    // Mandatory constructor for instantiating the fragment
    public RssFeedListFragment() {}

    /**
     * The title must match a feed known to GenericMagDataHolder, because onCreate looks the feed
     * up by it.
     */
    public static RssFeedListFragment newInstance(String title) {
        RssFeedListFragment fragment = new RssFeedListFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        feedSourceList = new ArrayList<>();
        rssFeedItemList = new ArrayList<>();
        // requireArguments throws if the fragment was created without arguments, so it must be
        // built through newInstance.
        String rssFeedTitle = requireArguments().getString("title");
        rssFeed = GenericMagDataHolder.getSharedInstance().getRssFeedByTitle(rssFeedTitle);
        for (String feedURL : rssFeed.getFeedUrls()) {
            feedSourceList.add(new RSSFeedSource(feedURL));
        }
        // All three helpers get the activity; RssArticleHandler later casts it to
        // AppCompatActivity to show the WebFragment.
        rssFeedHelper = new RssFeedHelper(requireActivity());
        rssFeedItemHelper = new RssFeedItemHelper(requireActivity());
        rssArticleHandler = new RssArticleHandler(requireActivity());
        rssArticleHandler.setProtectionAlgoType(rssFeed.getProtectionAlgoType());
        podcastManager = PodcastManager.getPodcastManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_feed_list_layout, container, false);
        rssFeedView = view.findViewById(R.id.rss_feed_view);
        // defines the RssFeedViewCallback
        rssFeedView.setRssFeedViewCallback(rssFeedViewCallback);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tag name is set before any load is started.
        rssFeedHelper.setRssTagName(rssFeed.getTagName());
        // Set the RssFeedView to refreshing state
        rssFeedView.setListRefreshing(true);
        // If only one Feed Source URL is provided for this feed list, disables the endless scrolling
        rssFeedView.setEndlessScrollActivated(feedSourceList.size() > 1);
        // post the loading of the first feed source to the view's message queue
        rssFeedView.post(()
                -> rssFeedHelper.loadRssFeed(feedSourceList.get(0).feedURL));
    }

    private final RssFeedView.RssFeedViewCallback rssFeedViewCallback = new RssFeedView.RssFeedViewCallback() {

        @Override
        public void onListRefreshed() {
            // Reload the first RSS Feed Source data list
            for (RSSFeedSource rssFeedSource : feedSourceList) {
                // Only the flags are reset; sources that still hold items are skipped by
                // getNextEmptyFeedSource, so scrolling reloads only sources that stayed empty,
                // while filled ones keep their items.
                rssFeedSource.loadAttempted = false;
            }
            rssFeedHelper.loadRssFeed(feedSourceList.get(0).feedURL);
        }

        @Override
        public void onItemClickedAtIndex(int position) {
            // Only WEB items react to a row tap; audio rows are driven by the play and pause
            // callbacks.
            if(rssFeedItemList.get(position).rssFeedItemType == RssFeedItem.FeedItemType.WEB) {
                RssFeedItem rssFeedItem = rssFeedItemList.get(position);
                // A feed-wide free preview bypasses the per-item permission check.
                if(rssFeed.isArticleFreePreviewAvailable() || rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem.accessPermission)) {
                    rssArticleHandler.processSelectedRssArticle(rssFeedItem);
                } else {
                    rssFeedItemHelper.showContentLockedDialog(rssFeedItem.accessPermission);
                }
            }
        }

        @Override
        public void onCommentsClickedAtIndex(int position) {
            RssFeedItem rssFeedItem = rssFeedItemList.get(position);
            Utils.openWebPageInBrowser(requireContext(), rssFeedItem.commentsURL);
        }

        @Override
        public void onScrollBottomReached() {
            final RSSFeedSource rssFeedSource = getNextEmptyFeedSource();
            if(rssFeedSource == null) {
                return;
            }
            // Load the next feed source not loaded yet
            if(!rssFeedView.isListEndlessProgressShown()) {
                rssFeedView.setEndlessProgressShown(true);
                rssFeedHelper.loadRssFeed(rssFeedSource.feedURL);
            }
        }
    };

    /**
     * loadAttempted becomes true on any load event for its URL, even one carrying no data, and the
     * item list stays empty until a load with data arrives.
     */
    private static class RSSFeedSource {
        private final String feedURL;
        private final List<RssFeedItem> rssFeedItemList;
        private boolean loadAttempted;

        RSSFeedSource(String feedURL) {
            this.feedURL = feedURL;
            this.rssFeedItemList = new ArrayList<>();
        }
    }

    // This method returns the first RSSFeedSource not loaded yet, accordingly to the list order
    @Nullable
    private RSSFeedSource getNextEmptyFeedSource() {
        for (RSSFeedSource rssFeedSource : feedSourceList) {
            // Example: source 1 holds 10 items, source 2 was attempted but came back empty, source
            // 3 is untouched; source 3 is returned, and source 2 is not retried on every scroll.
            if (!rssFeedSource.loadAttempted && rssFeedSource.rssFeedItemList.isEmpty()) {
                return rssFeedSource;
            }
        }
        return null;
    }

    // Method executed each time that a RSS Feed is loaded
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(@NonNull RssFeedLoadedEvent rssFeedLoadedEvent) {
        // Ignore events for feeds not belonging to this list
        if(!rssFeed.getFeedUrls().contains(rssFeedLoadedEvent.getTag())) {
            return;
        }
        final RSSFeedSource loadedFeedSource = getRssFeedSourceByUrl(rssFeedLoadedEvent);
        if (loadedFeedSource != null) {
            // Marked attempted before the data check, so a failed or empty load still counts as
            // tried.
            loadedFeedSource.loadAttempted = true;
        }
        // hide the refreshing icon
        if (rssFeedView.isListRefreshing()) {
            // Both indicators are cleared for every matching event, whether or not it carries
            // data.
            rssFeedView.setListRefreshing(false);
        }
        // hide the endless progress if displayed
        if (rssFeedView.isListEndlessProgressShown()) {
            rssFeedView.setEndlessProgressShown(false);
        }
        // refresh the adapters when data are loaded or updated
        if (rssFeedLoadedEvent.areDataLoaded() || rssFeedLoadedEvent.areDataUpdated()) {
            // Items are copied from this fragment's rssFeedHelper, not from the event, so this
            // relies on the helper's list belonging to the load the event reports.
            updateSelectedRssFeedSource(rssFeedLoadedEvent);
            refreshAdapters();
        }
    }

    private void updateSelectedRssFeedSource(@NonNull RssFeedLoadedEvent rssFeedLoadedEvent) {
        final RSSFeedSource rssFeedSource = getRssFeedSourceByUrl(rssFeedLoadedEvent);
        if(rssFeedSource == null) {
            return;
        }
        // Replacing the list, rather than appending to it, keeps a reloaded source from
        // duplicating its items.
        if(!rssFeedSource.rssFeedItemList.isEmpty()) {
            rssFeedSource.rssFeedItemList.clear();
        }
        rssFeedSource.rssFeedItemList.addAll(rssFeedHelper.getRssArticleList());
    }

    @Nullable
    private RSSFeedSource getRssFeedSourceByUrl(@NonNull RssFeedLoadedEvent rssFeedLoadedEvent) {
        for (RSSFeedSource rssFeedSource : feedSourceList) {
            if (TextUtils.equals(rssFeedSource.feedURL, rssFeedLoadedEvent.getTag())) {
                return rssFeedSource;
            }
        }
        return null;
    }

    private void refreshAdapters() {
        updateRssFeedItemList();
        List<RssFeedItemViewAdapter> rssFeedItemViewAdapterList = new ArrayList<>();
        // Positions reported by the audio callback index rssFeedItemList, which
        // updateRssFeedItemList has just rebuilt.
        rssFeedItemHelper.setRssAudioItemViewCallback(rssAudioItemViewCallback);
        for(RssFeedItem item : rssFeedItemList) {
            rssFeedItemViewAdapterList.add(rssFeedItemHelper.getRssFeedItemViewAdapter(item));
        }
        // The phone cell aspect is passed for every device.
        rssFeedView.updateAdaptersWithData(rssFeedItemViewAdapterList, new RssCellStyleHelper(requireContext(), rssFeed.getRssCellAspectForPhone()));
    }

    private void updateRssFeedItemList() {
        // Example: source 1 with 10 items and source 2 with 5 give positions 0 to 9 for source 1
        // and 10 to 14 for source 2.
        if(!rssFeedItemList.isEmpty()) {
            rssFeedItemList.clear();
        }
        for (RSSFeedSource rssFeedSource : feedSourceList) {
            rssFeedItemList.addAll(rssFeedSource.rssFeedItemList);
        }
    }

    private final RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback = new RssAudioItemView.RssAudioItemViewCallback() {
        @Override
        public void onPlayButtonClicked(int position) {
            // Playback starts only when the network is reachable; otherwise a toast is shown and
            // nothing else happens.
            if(!Utils.isNetworkReachable(requireContext())) {
                Toast.makeText(requireContext(), getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
                return;
            }
            RssFeedItem rssFeedItem = rssFeedItemList.get(position);
            // Unlike web rows, audio rows get no free-preview bypass and need the item's own
            // access permission.
            if(rssFeedItemHelper.isRssFeedItemAccessible(rssFeedItem.accessPermission)) {
                PodcastParams podcastParams = PodcastParams.newBuilder()
                        .setId(rssFeedItem.getRssItemId())
                        .setTitle(rssFeedItem.title)
                        .setSubtitle(rssFeedItem.subtitle)
                        .setAudioURL(rssFeedItem.mediaUrl)
                        .setImageUrl(rssFeedItem.imageLink)
                        .build();
                podcastManager.playAudio(podcastParams);
            } else {
                rssFeedItemHelper.showContentLockedDialog(rssFeedItem.accessPermission);
            }
        }

        @Override
        public void onPauseButtonClicked(int position) {
            podcastManager.pauseAudio();
        }
    };

    /**
     * Delivered on a background thread, so the rebuild is posted to the view's main-thread queue;
     * any state other than RUNNING triggers it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPodcastEvent(PodcastEvent podcastEvent) {
        // When the audio is no longer running, refresh the adapters on the UI thread
        if (podcastEvent.getPodcastState() == PodcastEvent.PodcastState.RUNNING) {
            return;
        }
        rssFeedView.post(this::refreshAdapters);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        // The adapters are rebuilt so lock states are evaluated again; an open article is then
        // processed again so newly owned paid content loads, and if this handler never stored an
        // item, the null item is ignored.
        refreshAdapters();
        if(rssArticleHandler.isArticleDisplayed()) {
            rssArticleHandler.processSelectedRssArticle(rssArticleHandler.getRssFeedItem());
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
