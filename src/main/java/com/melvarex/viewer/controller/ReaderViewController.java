/*
 * A reader screen is hosted in a fragment that wires a page adapter and link callback into a
 * DocumentReaderView over the shared PDFCore, and maps real document page numbers to view indexes,
 * which differ when two pages are shown side by side. Settings and the page count come from the
 * ReaderDataHolder singleton, and page-load and hide-enrichment events arrive over EventBus on the
 * main thread. Enrichment overlays for the one or two visible pages are placed after a short delay
 * through left and right EnrichmentLayoutControllers. Keyword searches run as AsyncTasks on the
 * thread pool and report back through SearchTaskCallback and the view's highlight display.
 */
package com.melvarex.viewer.controller;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.core.LinkInfoExternal;
import com.melvarex.viewer.core.LinkInfoInternal;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.core.PDFViewerPageAdapter;
import com.melvarex.viewer.core.PageView;
import com.melvarex.viewer.core.ReaderView;
import com.melvarex.viewer.core.SearchResult;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.events.PageLoadedEvent;
import com.melvarex.viewer.model.SearchDirection;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReaderViewController extends Fragment {

    /**
     * Set in onCreate, so the static accessor returns whichever instance was created last, or null
     * before any instance exists.
     */
    private static ReaderViewController readerFragment;

    public static ReaderViewController getReaderViewControllerInstance() {
        return readerFragment;
    }

    private DocumentReaderView mDocView;
    private PDFViewerPageAdapter PDFViewerPageAdapter;
    private PDFCore core;
    private boolean isSinglePageInLandscapeActivated;
    /**
     * Stored so isTwinViewEnabled can report the last value set, which is also passed to the view.
     */
    private boolean isTwinViewEnabled;
    /**
     * Recreated on every delayed enrichment fill; the pause, hide and clear methods act on
     * whichever controllers exist at the time they are called.
     */
    private EnrichmentLayoutController leftEnrichmentLayoutController;
    private EnrichmentLayoutController rightEnrichmentLayoutController;
    private ReaderDataHolder readerDataHolder;
    /**
     * Kept so a new search can cancel the previous one before replacing it.
     */
    private EntireDocumentSearchTask entireDocumentSearchTask;
    private SinglePageSearchTask singlePageSearchTask;

    /**
     * Bundle key holding the real page index, not the view index, so the page survives a change
     * between one and two displayed pages.
     */
    private static final String CURRENT_PAGE_INDEX = "PAGE_INDEX";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Registration is paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);
        core = readerDataHolder.getMuPDFCore();
        readerFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDocView = new DocumentReaderView(requireActivity());
        // The displayed-page count must be set on the core before the adapter is built and before
        // the saved index is converted, since both depend on it.
        if(core!=null) setCoreNumberOfDisplayedPages();
        PDFViewerPageAdapter = new PDFViewerPageAdapter(requireActivity(), core);
        mDocView.setAdapter(PDFViewerPageAdapter);
        mDocView.setPageViewCallback(pageViewCallback);
        // Restore the displayed page from the saved instance state
        if (savedInstanceState != null) {
            int index = savedInstanceState.getInt(CURRENT_PAGE_INDEX);
            // The saved value is a real page index, so it is mapped through the current one- or
            // two-page layout; for example, saved page 4 becomes view index 2 in two-page mode.
            int finalIndex = convertRealIndexToDocIndex(index);
            mDocView.setDisplayedViewIndex(finalIndex);
        }
        return mDocView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Enrichment data is loaded off the main thread so reading the local JSON does not block
        // view creation.
        new Thread(() ->readerDataHolder.fillEnrichmentDataFromLocalJson()
        ).start();

        // Posted so these settings are applied once the view has been attached and laid out.
        mDocView.post(() -> {
            mDocView.setBackgroundColor(Color.WHITE);
            mDocView.setZoomingDisabled(readerDataHolder.isZoomingDisabled());
        });
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_PAGE_INDEX, getCurrentPageIndex());
    }

    /**
     * Picks two pages per view only when the device is not in portrait, the landscape mode is not
     * SINGLE_PAGE_ONLY and the user has not switched single-page mode on; every other case shows
     * one page.
     */
    private void setCoreNumberOfDisplayedPages() {
        int orientation = getResources().getConfiguration().orientation;
        boolean canActivateSinglePageMode = orientation != Configuration.ORIENTATION_PORTRAIT
                && readerDataHolder.getLandscapeMode() != ReaderDataHolder.LandscapeMode.SINGLE_PAGE_ONLY;
        if(canActivateSinglePageMode && !isSinglePageInLandscapeActivated) core.setDisplayPagesCount(2);
        else core.setDisplayPagesCount(1);
    }

    public void setDocumentReaderViewCallback(DocumentReaderView.DocumentReaderViewCallback readerViewCallback) {
        mDocView.setDocumentReaderViewCallback(readerViewCallback);
    }

    /**
     * Handles taps on links: external URLs open in the browser, and internal links jump to a page.
     */
    private final PageView.PageViewCallback pageViewCallback = linkInfo -> {
        if (linkInfo instanceof LinkInfoExternal) {
            String url = ((LinkInfoExternal) linkInfo).url;
            if (url.startsWith("www.")) url = "http://" + url;
            ReaderUtils.openWebPageInBrowser(requireContext(), url);
        } else if (linkInfo instanceof LinkInfoInternal) {
            int pageNumber = ((LinkInfoInternal) linkInfo).pageNumber;
            // Right-to-left documents mirror the target page; with 10 pages, link page 2 becomes
            // page 10 - 2 - 1 = 7.
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                pageNumber = readerDataHolder.getDocumentPagesCount() - pageNumber - 1;
            goToPage(pageNumber);
        }
    };

    public void pauseMediaInCurrentPage() {
        if (rightEnrichmentLayoutController != null) rightEnrichmentLayoutController.pauseMediaViews();
        if (leftEnrichmentLayoutController != null) leftEnrichmentLayoutController.pauseMediaViews();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void pageLoadedEventReceived(PageLoadedEvent event) {
        mDocView.handlePageLoaderEvent();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void hideEnrichmentEventReceived(HideEnrichmentEvent event) {
        if (rightEnrichmentLayoutController != null) rightEnrichmentLayoutController.hideNonPermanentViews();
        if (leftEnrichmentLayoutController != null) leftEnrichmentLayoutController.hideNonPermanentViews();
    }

    public void clearEnrichmentInCurrentPage() {
        if (rightEnrichmentLayoutController != null) rightEnrichmentLayoutController.clearAllEnrichment();
        if (leftEnrichmentLayoutController != null) leftEnrichmentLayoutController.clearAllEnrichment();
    }

    /**
     * An empty list does nothing. One entry fills only the left layout and hides the right; two
     * entries fill both sides, and an entry of -1 marks an empty slot that is skipped.
     */
    public void fillSelectedPageWithEnrichment(List<Integer> viewPageNumberList) {
        if (viewPageNumberList.isEmpty()) return;

        // The 300 ms delay gives the view time to select the new page layout before overlays are
        // placed on it; if no layout is selected by then, nothing is placed.
        mDocView.postDelayed(() -> {
            ReaderPageLayout readerPageLayout = mDocView.getSelectedView();
            if (readerPageLayout != null) {
                leftEnrichmentLayoutController = new EnrichmentLayoutController(readerPageLayout.getLeftEnrichmentLayout());
                if (viewPageNumberList.size() == 1) {
                    leftEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(viewPageNumberList.get(0));
                    readerPageLayout.hideRightEnrichmentLayout();
                } else {
                    readerPageLayout.showRightEnrichmentLayout();
                    rightEnrichmentLayoutController = new EnrichmentLayoutController(readerPageLayout.getRightEnrichmentLayout());
                    int pageNumberToPlaceInLeftEnrichmentController = viewPageNumberList.get(0);
                    int pageNumberToPlaceInRightEnrichmentController = viewPageNumberList.get(1);
                    // In right-to-left reading the first page of the pair sits on the right, so
                    // the two numbers swap sides.
                    if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                        pageNumberToPlaceInLeftEnrichmentController = viewPageNumberList.get(1);
                        pageNumberToPlaceInRightEnrichmentController = viewPageNumberList.get(0);
                    }
                    if (pageNumberToPlaceInLeftEnrichmentController > -1)
                        leftEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(pageNumberToPlaceInLeftEnrichmentController);
                    if (pageNumberToPlaceInRightEnrichmentController > -1)
                        rightEnrichmentLayoutController.placeEnrichmentOnPageAtIndex(pageNumberToPlaceInRightEnrichmentController);
                }
            }
        }, 300);
    }

    public boolean isNightModeActivated() {
        return mDocView.isNightModeActivated();
    }

    public void setNightModeActivated(boolean isNightModeActivated, boolean withAnimation) {
        mDocView.toggleNightMode(isNightModeActivated, withAnimation);
    }

    public boolean isTwinViewEnabled() {
        return isTwinViewEnabled;
    }

    public void setTwinViewEnabled(boolean twinViewEnabled) {
        isTwinViewEnabled = twinViewEnabled;
        mDocView.setTwinViewActivated(isTwinViewEnabled);
    }

    /**
     * Single-page mode is offered only when pages are not scaled with ASPECT_FIT and landscape is
     * not locked to DOUBLE_PAGE_ONLY.
     */
    public boolean isSinglePageModeAvailable() {
        return readerDataHolder.getPageScaleMode() != ReaderDataHolder.PageScaleMode.ASPECT_FIT
                && readerDataHolder.getLandscapeMode() != ReaderDataHolder.LandscapeMode.DOUBLE_PAGE_ONLY;
    }

    public boolean isSinglePageInLandscapeActivated() {
        return isSinglePageInLandscapeActivated;
    }

    /**
     * Double-page mode is only available in landscape mode.
     *
     * @param shouldKeepEnrichmentTrigger   Reapply enrichment.
     * @param shouldActivate                Activate single-page mode.
     */
    public void toggleSinglePageMode(boolean shouldKeepEnrichmentTrigger, boolean shouldActivate) {
        // Portrait always shows one page, so toggling there has no effect and no state changes.
        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) return;

        // The real page index is captured before the layout changes so the same page can be shown
        // again afterwards; -1 means no page is known and the toggle is abandoned.
        int displayedViewIndex = getCurrentPageIndex();
        if (displayedViewIndex == -1)
            return;

        isSinglePageInLandscapeActivated = shouldActivate;
        mDocView.setSinglePageModeActivated(shouldActivate);
        setCoreNumberOfDisplayedPages();
        // Page bitmaps and adapter contents are thrown away because every view index now covers a
        // different number of pages.
        destroyReaderLayout();

        PDFViewerPageAdapter.releaseBitmaps();
        PDFViewerPageAdapter.invalidateAdapter();
        PDFViewerPageAdapter.notifyDataSetInvalidated();

        // Only when goToPage returns false does this method refill the enrichment itself for the
        // remembered page, and only when the caller asked to keep it.
        if (shouldKeepEnrichmentTrigger && !goToPage(displayedViewIndex)) {
            clearEnrichmentInCurrentPage();
            List<Integer> pageNumberList = readerDataHolder.convertViewIndexToPageIndex(displayedViewIndex);
            fillSelectedPageWithEnrichment(pageNumberList);
        }
    }

    /**
     * Returns the first real page in the current view, skipping a -1 empty slot; for a view
     * holding [-1, 0] it returns 0, and for an unknown view it returns -1.
     */
    public int getCurrentPageIndex() {
        int displayedViewIndex = mDocView.getDisplayedViewIndex();
        List<Integer> pageNumberList = readerDataHolder.convertViewIndexToPageIndex(displayedViewIndex);
        if(pageNumberList.isEmpty()) return -1;
        if (pageNumberList.size() == 1) return pageNumberList.get(0);
        int index = pageNumberList.get(0) != -1 ? 0 : 1;
        return pageNumberList.get(index);
    }

    /**
     * Same lookup as getCurrentPageIndex but keeps both pages of a full pair; a pair with one -1
     * slot shrinks to its single real page.
     */
    public List<Integer> getCurrentPageIndexList() {
        int displayedViewIndex = mDocView.getDisplayedViewIndex();
        List<Integer> pageNumberList = readerDataHolder.convertViewIndexToPageIndex(displayedViewIndex);
        if(pageNumberList.isEmpty() || pageNumberList.size()==1) return pageNumberList;
        List<Integer> finalPageNumberList = new ArrayList<>();
        if(pageNumberList.get(0)==-1) finalPageNumberList.add(pageNumberList.get(1));
        else if(pageNumberList.get(1)==-1) finalPageNumberList.add(pageNumberList.get(0));
        else finalPageNumberList.addAll(pageNumberList);
        return finalPageNumberList;
    }

    /**
     * @param pageNumber Real index.
     */
    public boolean goToPage(int pageNumber) {
        int finalIndex = convertRealIndexToDocIndex(pageNumber);
        return mDocView.setDisplayedViewIndex(finalIndex);
    }

    /**
     * With one page per view the index passes through unchanged. In two-page mode the first page
     * stands alone and later pages pair up, so 0→0, 1→1, 2→1, 3→2, 4→2, 5→3. An odd-length
     * right-to-left document uses plain halving instead: 4→2, 5→2.
     */
    public int convertRealIndexToDocIndex(int pageNumber) {
        int finalIndex = pageNumber;

        if (core != null && core.getDisplayedPagesCount() == 2) {
            if (readerDataHolder.getDocumentPagesCount() % 2 == 1 &&
                    readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
                finalIndex = pageNumber / 2;
            } else if (pageNumber > 1)
                finalIndex = (pageNumber / 2) + pageNumber % 2;
        }
        return finalIndex;
    }

    /**
     * Any running whole-document search is cancelled first. BACKWARD steps by -1 and any other
     * direction by +1; NONE starts on the displayed view, while FORWARD and BACKWARD start one
     * step away from it.
     */
    public void searchKeywordInEntireDocumentInDirection(String keyword, SearchDirection direction, SearchTaskCallback searchTaskCallback) {
        cancelEntireDocumentSearchIfRunning();
        int searchDirection = direction == SearchDirection.BACKWARD ? -1 : 1;
        int savedSearchIndex = direction == SearchDirection.NONE ? mDocView.getDisplayedViewIndex() : mDocView.getDisplayedViewIndex() + searchDirection;
        entireDocumentSearchTask = new EntireDocumentSearchTask(core, keyword, savedSearchIndex, searchDirection);
        entireDocumentSearchTask.setDocView(mDocView);
        entireDocumentSearchTask.setSearchTaskCallback(searchTaskCallback);
        entireDocumentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelEntireDocumentSearchIfRunning() {
        if (entireDocumentSearchTask != null && entireDocumentSearchTask.getStatus() == AsyncTask.Status.RUNNING)
            entireDocumentSearchTask.cancelSearch();
    }

    public void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        mDocView.setCachedThumbnailFetcher(cachedThumbnailFetcher);
    }

    /**
     * The search covers only the displayed view index, and every keyword's matches are merged into
     * one result.
     */
    public void searchKeywordListInDisplayedPage(List<String> keywordList, SearchTaskCallback searchTaskCallback) {
        cancelSinglePageSearchIfRunning();
        singlePageSearchTask = new SinglePageSearchTask(core, keywordList, mDocView.getDisplayedViewIndex());
        singlePageSearchTask.setDocView(mDocView);
        singlePageSearchTask.setSearchTaskCallback(searchTaskCallback);
        singlePageSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancelSinglePageSearchIfRunning() {
        if (singlePageSearchTask != null && singlePageSearchTask.getStatus() == AsyncTask.Status.RUNNING)
            singlePageSearchTask.cancelSearch();
    }

    public void clearDisplayedSearchHighlights() {
        // Passing null removes the highlights currently shown.
        mDocView.displaySearchResults(null);
    }

    public void destroyReaderLayout() {
        if (mDocView != null) {
            // Every child of the reader view is cast to ReaderPageLayout, so the view must hold
            // only that type when this runs.
            mDocView.applyToChildren(new ReaderView.ViewMapper() {
                @Override
                public void applyToView(View view) {
                    ((ReaderPageLayout) view).getPageView().releaseBitmaps();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Holds the view and callback weakly so a pending search does not keep them alive; either may
     * be gone by the time results arrive.
     */
    private static class SinglePageSearchTask extends AsyncTask<Void, Void, SearchResult> {

        private final PDFCore core;
        private final List<String> keywordList;
        private final int pageIndex;
        /**
         * Set from the calling thread by cancelSearch and read when the result is delivered, to
         * suppress the not-found callback for a cancelled search.
         */
        private boolean isSearchCancelled;
        private WeakReference<DocumentReaderView> docViewWeakReference;
        private WeakReference<SearchTaskCallback> searchTaskCallbackWeakReference;

        private SinglePageSearchTask(PDFCore core, List<String> keywordList, int pageIndex) {
            this.core = core;
            this.keywordList = keywordList;
            this.pageIndex = pageIndex;
            docViewWeakReference = new WeakReference<>(null);
            searchTaskCallbackWeakReference = new WeakReference<>(null);
        }

        private void setDocView(DocumentReaderView docView) {
            docViewWeakReference = new WeakReference<>(docView);
        }

        private void cancelSearch() {
            isSearchCancelled = true;
        }

        private void setSearchTaskCallback(SearchTaskCallback callback) {
            searchTaskCallbackWeakReference = new WeakReference<>(callback);
        }

        @Override
        protected SearchResult doInBackground(Void... voids) {
            // Without a core there is nothing to search and the task reports through the
            // null-result path.
            if (core == null) return null;
            isSearchCancelled = false;
            List<RectF> rectArrayList = new ArrayList<>();
            for (String keyword : keywordList) {
                Collections.addAll(rectArrayList, core.searchTextInPage(pageIndex, keyword));
            }
            // No matches for any keyword yields null rather than an empty result.
            if (!rectArrayList.isEmpty()) {
                RectF[] rectArray = rectArrayList.toArray(new RectF[0]);
                return new SearchResult(pageIndex, rectArray);
            }
            return null;
        }

        @Override
        protected void onPostExecute(SearchResult searchResult) {
            // A cancelled search that found nothing stays silent; a not-found report is sent only
            // when the search ran to completion.
            if (searchResult == null) {
                if (!isSearchCancelled && searchTaskCallbackWeakReference.get() != null)
                    searchTaskCallbackWeakReference.get().onTextNotFound();
                return;
            }
            if (docViewWeakReference.get() != null)
                docViewWeakReference.get().displaySearchResults(searchResult);
            if (searchTaskCallbackWeakReference.get() != null)
                searchTaskCallbackWeakReference.get().onTextFound();
        }
    }

    /**
     * Walks pages from a start index in one direction, wrapping around the end of the document,
     * and stops at the first page with a match.
     */
    private static class EntireDocumentSearchTask extends AsyncTask<Void, Void, SearchResult> {

        private boolean isSearchCancelled;
        private final PDFCore core;
        private final String keyword;
        private final int startIndex;
        private final int increment;
        private WeakReference<DocumentReaderView> docViewWeakReference;
        private WeakReference<SearchTaskCallback> searchTaskCallbackWeakReference;

        private EntireDocumentSearchTask(PDFCore core, String keyword, int startIndex, int increment) {
            this.core = core;
            this.keyword = keyword;
            this.startIndex = startIndex;
            this.increment = increment;
            docViewWeakReference = new WeakReference<>(null);
            searchTaskCallbackWeakReference = new WeakReference<>(null);
        }

        private void setDocView(DocumentReaderView docView) {
            docViewWeakReference = new WeakReference<>(docView);
        }

        private void cancelSearch() {
            isSearchCancelled = true;
        }

        private void setSearchTaskCallback(SearchTaskCallback callback) {
            searchTaskCallbackWeakReference = new WeakReference<>(callback);
        }

        @Override
        protected SearchResult doInBackground(Void... voids) {
            if (core == null) return null;
            isSearchCancelled = false;
            final int THIS_TASK_STARTING_INDEX = startIndex;
            // The wrap-around uses the document page count held by ReaderDataHolder.
            final int DOCUMENT_TOTAL_PAGE_COUNT = ReaderDataHolder.getReaderDataHolder().getDocumentPagesCount();
            int searchPageIndex = THIS_TASK_STARTING_INDEX;
            // The end is one step behind the start, so the loop visits each page once. Forward
            // from 3 in 10 pages ends at 2; backward from 3 ends at 4.
            int searchEndIndex = THIS_TASK_STARTING_INDEX - increment;
            // Forward from page 0 would end at -1, which the modulo never produces, so the last
            // page is used instead.
            if (searchEndIndex == -1) searchEndIndex = DOCUMENT_TOTAL_PAGE_COUNT - 1;
            // Offset by the page count so the modulo stays positive when searching backward
            int searchCounter = THIS_TASK_STARTING_INDEX + DOCUMENT_TOTAL_PAGE_COUNT;

            // The end page is itself searched before the loop stops. Forward from 3 with 10 pages,
            // the counter goes 13, 14 ... 22, visiting 3 to 9, then 0 to 2; a start of -1 from a
            // backward search on page 0 ends at 0 after visiting 9 down to 0.
            while (searchPageIndex != searchEndIndex && !isSearchCancelled) {
                searchPageIndex = searchCounter % DOCUMENT_TOTAL_PAGE_COUNT;
                RectF[] rectArray = core.searchTextInPage(searchPageIndex, keyword);
                if (rectArray != null && rectArray.length > 0)
                    return new SearchResult(searchPageIndex, rectArray);
                searchCounter += increment;
            }
            return null;
        }

        @Override
        protected void onPostExecute(SearchResult searchResult) {
            if (searchResult == null) {
                if (!isSearchCancelled && searchTaskCallbackWeakReference.get() != null)
                    searchTaskCallbackWeakReference.get().onTextNotFound();
                return;
            }
            // Without a live view the result is dropped and no callback is made.
            if (docViewWeakReference.get() == null) return;
            docViewWeakReference.get().displaySearchResults(searchResult);
            // The view jumps to the page where the match was found, in addition to showing its
            // highlights.
            docViewWeakReference.get().setDisplayedViewIndex(searchResult.getPageNumber());

            if (searchTaskCallbackWeakReference.get() != null)
                searchTaskCallbackWeakReference.get().onTextFound();
        }
    }

    /**
     * Implemented by callers of the search methods; exactly one of the two methods is called per
     * finished search, except for a cancelled or dropped search.
     */
    public interface SearchTaskCallback {
        void onTextFound();

        void onTextNotFound();
    }
}
