/*
 * Records reader analytics through one shared instance that holds the current content and
 * publisher identifiers and turns reader actions into AnalyticTag objects handed to
 * AnalyticsManager.sendTag. newInstance refreshes those identifiers, so later tags carry them. It
 * also makes sure the instance is registered on the default EventBus, so enrichment events are
 * tagged as well. Page reading time takes two calls: startCountingTimeForPages stamps each visible
 * page with the elapsed-realtime clock, and tagMovedOffPages later reports the time since that
 * stamp for each page.
 */
package com.melvarex.reader;

import android.os.SystemClock;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.viewer.events.EnrichmentTagEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderEventsManager {
    /**
     * Pages on screen, each with the clock value at which it appeared. Each non-empty
     * startCountingTimeForPages call replaces the list, and tagMovedOffPages reads it.
     */
    private final List<PageTagData> pageTagDataArray = new ArrayList<>();

    private final AnalyticsManager analyticsManager;

    private String contentId;
    private String idForPublisher;

    /**
     * Both static factories create this lazily and then return the same object, so identifiers set
     * by one caller are seen by all.
     */
    private static ReaderEventsManager readerEventsManager;

    /**
     * Overwrites the identifiers even when the instance already exists. It re-registers the
     * instance if destroyEventsManager unregistered it. The isRegistered check is needed because
     * the constructor already registers, and EventBus throws when the same subscriber is
     * registered twice.
     */
    public static ReaderEventsManager newInstance(String contentId, String idForPublisher) {
        if (readerEventsManager == null) readerEventsManager = new ReaderEventsManager();
        readerEventsManager.contentId = contentId;
        readerEventsManager.idForPublisher = idForPublisher;
        if (!EventBus.getDefault().isRegistered(readerEventsManager)) EventBus.getDefault().register(readerEventsManager);
        return readerEventsManager;
    }

    private ReaderEventsManager() {
        analyticsManager = AnalyticsManager.getAnalyticsManagerInstance();
        EventBus.getDefault().register(this);
    }

    /**
     * Leaves the identifiers untouched, so tags carry whatever the last newInstance call set, or
     * null if none ran.
     */
    public static ReaderEventsManager getReaderEventsManager() {
        if (readerEventsManager == null) readerEventsManager = new ReaderEventsManager();
        return readerEventsManager;
    }

    /**
     * Delivered on an EventBus background thread; the identifiers are read at delivery time.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEnrichmentTagEventReceived(EnrichmentTagEvent enrichmentTagEvent) {
        AnalyticTag enrichmentTag = AnalyticTag.newInstance("enrichissement_affiché");
        enrichmentTag.addParameter("code", idForPublisher);
        enrichmentTag.addParameter("contentId", contentId);
        enrichmentTag.addParameter("nom", enrichmentTagEvent.getEnrichmentName());
        enrichmentTag.addParameter("type", enrichmentTagEvent.getEnrichmentType());
        analyticsManager.sendTag(enrichmentTag);
    }

    void startCountingTimeForPages(List<Integer> pages) {
        // An empty list keeps the previous pages and their timestamps instead of clearing them.
        if (pages.isEmpty()) return;

        pageTagDataArray.clear();
        for (int page : pages) {
            PageTagData pageTagData = new PageTagData();
            pageTagData.pageNumber = page;
            pageTagData.timestamp = SystemClock.elapsedRealtime();

            // Duplicates are detected by page number alone, through PageTagData.equals. For pages
            // [3, 3, 4], two entries are kept.
            if (!pageTagDataArray.contains(pageTagData)) {
                pageTagDataArray.add(pageTagData);
            }
        }
    }

    void tagMovedOffPages() {
        // The list is not cleared here, so a second call before startCountingTimeForPages reports
        // the same pages again with longer durations.
        for (PageTagData pageTagData : pageTagDataArray) {

            // Entries still holding the default page number of -1 are not reported.
            if (pageTagData.pageNumber < 0) continue;

            long tagTimeInMills = SystemClock.elapsedRealtime() - pageTagData.timestamp;
            AnalyticTag pageTag = AnalyticTag.newInstance("page_affichée");
            pageTag.addParameter("code", idForPublisher);
            pageTag.addParameter("contentId", contentId);
            // Pages are sent one-based: stored page 0 goes out as "1".
            pageTag.addParameter("page", Integer.toString(pageTagData.pageNumber + 1));
            // Seconds are truncated: 2500 ms becomes "2", and any stay under one second becomes
            // "0".
            pageTag.addParameter("durée_en_secondes", Long.toString(TimeUnit.MILLISECONDS.toSeconds(tagTimeInMills)));

            analyticsManager.sendTag(pageTag);
        }

    }

    void tagBookmarkCreated(int pageNumber) {
        AnalyticTag bookmarkTag = AnalyticTag.newInstance("favori_ajouté");
        bookmarkTag.addParameter("code", idForPublisher);
        bookmarkTag.addParameter("contentId", contentId);
        // Unlike the page and reflow tags, this page number is sent as given, without adding one.
        bookmarkTag.addParameter("page", Integer.toString(pageNumber));
        analyticsManager.sendTag(bookmarkTag);
    }

    /**
     * The reading-option tags share one event name and differ only in their mode parameters; they
     * carry no content or publisher identifier.
     */
    void tagReaderInLandscape(boolean isLandscape) {
        AnalyticTag landscapeTag = AnalyticTag.newInstance("options_de_lecture");
        landscapeTag.addParameter("mode_landscape", Boolean.toString(isLandscape));
        analyticsManager.sendTag(landscapeTag);
    }

    void tagNightModeOption(boolean isNightModeActivated) {
        AnalyticTag nightModeTag = AnalyticTag.newInstance("options_de_lecture");
        nightModeTag.addParameter("mode_nuit", Boolean.toString(isNightModeActivated));
        analyticsManager.sendTag(nightModeTag);
    }

    void tagTwinViewOption(boolean isTwinViewActivated) {
        AnalyticTag twinViewTag = AnalyticTag.newInstance("options_de_lecture");
        twinViewTag.addParameter("mode_twin_view", Boolean.toString(isTwinViewActivated));
        analyticsManager.sendTag(twinViewTag);
    }

    void tagSinglePageOption(boolean isSinglePageActivated) {
        AnalyticTag singlePageTag = AnalyticTag.newInstance("options_de_lecture");
        singlePageTag.addParameter("mode_simple_page", Boolean.toString(isSinglePageActivated));
        analyticsManager.sendTag(singlePageTag);
    }

    void tagReaderOptions(boolean isNightModeActivated, boolean isTwinViewActivated, boolean isSinglePageActivated) {
        AnalyticTag readerOptionsTag = AnalyticTag.newInstance("options_de_lecture");
        readerOptionsTag.addParameter("mode_nuit", Boolean.toString(isNightModeActivated));
        readerOptionsTag.addParameter("mode_twin_view", Boolean.toString(isTwinViewActivated));
        readerOptionsTag.addParameter("mode_simple_page", Boolean.toString(isSinglePageActivated));
        analyticsManager.sendTag(readerOptionsTag);
    }

    void tagSearchKeyword(String keywords) {
        AnalyticTag searchTag = AnalyticTag.newInstance("recherche_activée");
        searchTag.addParameter("code", idForPublisher);
        searchTag.addParameter("contentId", contentId);
        searchTag.addParameter("mot_clé", keywords);
        analyticsManager.sendTag(searchTag);
    }

    public void tagPreviousPageButtonClicked(int previousPageNumber) {
        AnalyticTag backButtonTag = AnalyticTag.newInstance("page_précédente_cliquée");
        backButtonTag.addParameter("page", Integer.toString(previousPageNumber));
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(backButtonTag);
    }

    public void tagOpenReflowAtPage(int pageAsked) {
        AnalyticTag reflowTag = AnalyticTag.newInstance("article_reflow_affiché");
        reflowTag.addParameter("code", idForPublisher);
        reflowTag.addParameter("contentId", contentId);
        // Sent one-based, as in tagMovedOffPages.
        reflowTag.addParameter("page", Integer.toString(pageAsked + 1));
        analyticsManager.sendTag(reflowTag);
    }

    void destroyEventsManager() {
        // Enrichment events stop being tagged until newInstance registers the instance again; the
        // shared instance itself is kept.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Per-page timing entry. Equality by pageNumber alone lets List.contains spot repeated pages.
     */
    private static class PageTagData {
        private int pageNumber = -1;
        private long timestamp;

        @Override
        public boolean equals(Object obj) {
            if (getClass() != obj.getClass()) return false;

            return ((PageTagData) obj).pageNumber == this.pageNumber;
        }
    }
}
