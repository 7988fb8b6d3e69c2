/*
 * Runs the reader's search bar in two modes. A free search asks the viewer controller to search
 * the whole document for a typed keyword. A paged search highlights a keyword list only on a fixed
 * set of lookup pages. User actions come in through the search view's callback and start or cancel
 * searches; every search reports back through one shared task callback, which updates the progress
 * bar, the control buttons and a page-number toast. Whenever the keyword list or the lookup pages
 * are empty, the code treats the search as a free search, both when stepping through results and
 * when saving state.
 */
package com.melvarex.reader;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.widget.Toast;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.model.SearchDirection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Extending ContextWrapper over the search view's context gives getString and getBaseContext for
 * toasts, strings and keyboard hiding.
 */
class ReaderSearchViewController extends ContextWrapper {

    /**
     * The paged-search keys are written as literals in both parseSearchDataFromBundle and
     * saveSearchStateToBundle, so any rename must touch both.
     */
    private static final String FREE_SEARCH_ACTIVATED = "FREE_SEARCH_ACTIVATED";                   // boolean
    private static final String READER_SEARCH_KEYWORD = "SEARCH_KEYWORD";                           // String
    private static final String FREE_SEARCH_RESULT_FOUND_AT_PAGE = "FREE_SEARCH_RESULT_FOUND_AT_PAGE"; // int

    private final ReaderSearchView readerSearchView;
    private final ReaderViewController readerViewController;

    /**
     * Each assignment in this class creates a new ArrayList, which is what lets
     * saveSearchStateToBundle cast these lists to ArrayList.
     */
    private List<String> pagedSearchKeywordList;
    /**
     * Zero-based page indices that hold results; Next and Previous step through them in list
     * order, wrapping at both ends.
     */
    private List<Integer> lookupPagesList;

    private String freeSearchKeyword;
    /**
     * Set to -1 when restored without a saved result page; otherwise it keeps its last value,
     * starting at 0.
     */
    private int freeSearchPageIndex;
    /**
     * Set true on any hit and reset only by a free-search miss; saveSearchStateToBundle stores the
     * result page only while this is true.
     */
    private boolean searchResultFound;
    private boolean isFreeSearchActivated;
    /**
     * Used only as the denominator of the page toast and stays 0 until setPageCount is called.
     */
    private int pageCount;
    
    private final ReaderSearchView.ReaderSearchViewCallback readerSearchViewCallback = new ReaderSearchView.ReaderSearchViewCallback() {

        @Override
        public void onExitButtonClicked() {
            clearSearch();
            readerSearchView.dismissView();
            Utils.hideKeyboardFromView(getBaseContext(), readerSearchView);
        }

        @Override
        public void onSearchTextCleared() {
            clearSearch();
            readerSearchView.setProgressBarVisible(false);
        }

        // Emptying both lists sends later Next and Previous presses to whole-document searches
        // instead of lookup-page jumps.
        private void clearSearch() {
            readerViewController.cancelEntireDocumentSearchIfRunning();
            readerViewController.cancelSinglePageSearchIfRunning();
            readerViewController.clearDisplayedSearchHighlights();
            pagedSearchKeywordList.clear();
            lookupPagesList.clear();
        }

        @Override
        public void onSearchConfirmed(final String keyword) {
            // Dropping the paged state first turns the controller into a free search, so stepping
            // and saving then use the typed keyword.
            pagedSearchKeywordList.clear();
            lookupPagesList.clear();
            launchFreeSearchForKeyword(keyword);
            ReaderEventsManager.getReaderEventsManager().tagSearchKeyword(keyword);
        }

        @Override
        public void onPreviousButtonClicked() {
            readerSearchView.setProgressBarVisible(true);
            readerSearchView.setControlButtonsVisible(false);

            // With no lookup pages, the viewer searches the whole document backward for the
            // keyword currently in the search field.
            if (lookupPagesList.isEmpty()) {
                readerViewController.searchKeywordInEntireDocumentInDirection(readerSearchView.getSearchKeyword(), SearchDirection.BACKWARD, searchTaskCallback);
            } else {
                // indexOf gives -1 when the current page is not a lookup page, and -2 then wraps
                // like -1. With lookups [3, 8, 12]: on page 8 it goes to page 3, and on page 3 or
                // page 5 it goes to page 12.
                final int indexOfPreviousCachedPage = lookupPagesList.indexOf(readerViewController.getCurrentPageIndex()) - 1;
                final int nextPage = indexOfPreviousCachedPage < 0 ? lookupPagesList.size() - 1 : indexOfPreviousCachedPage;
                readerViewController.goToPage(lookupPagesList.get(nextPage));
                // The results of highlighting on the new page arrive through searchTaskCallback,
                // which restores the progress bar and buttons.
                readerViewController.searchKeywordListInDisplayedPage(pagedSearchKeywordList, searchTaskCallback);
            }
        }

        @Override
        public void onNextButtonClicked() {
            readerSearchView.setProgressBarVisible(true);
            readerSearchView.setControlButtonsVisible(false);

            if (!lookupPagesList.isEmpty()) {
                // The viewer reports a list of displayed page indices, so more than one page may
                // be checked against the lookup list.
                final List<Integer> displayedPageIndexList = readerViewController.getCurrentPageIndexList();
                int nextPageIndex = 0;

                // The last displayed page found in the lookup list decides the target, and if none
                // is found the index stays 0. With lookups [3, 8, 12]: displaying [8, 9] gives
                // page 12, displaying [12, 13] wraps to page 3, and displaying [5] gives page 3.
                for (final int pageIndex : displayedPageIndexList) {
                    final int indexOfCurrentPage = lookupPagesList.indexOf(pageIndex);
                    if (indexOfCurrentPage >= 0) {
                        if (indexOfCurrentPage + 1 >= lookupPagesList.size()) {
                            // wrap around to the first result page
                            nextPageIndex = 0;
                        } else {
                            nextPageIndex = indexOfCurrentPage + 1;
                        }
                    }
                }

                readerViewController.goToPage(lookupPagesList.get(nextPageIndex));
                readerViewController.searchKeywordListInDisplayedPage(pagedSearchKeywordList, searchTaskCallback);
            } else {
                readerViewController.searchKeywordInEntireDocumentInDirection(readerSearchView.getSearchKeyword(), SearchDirection.FORWARD, searchTaskCallback);
            }
        }
    };

    /**
     * Shared by free and paged searches; it is the only place the progress bar is hidden after a
     * search starts.
     */
    private final ReaderViewController.SearchTaskCallback searchTaskCallback = new ReaderViewController.SearchTaskCallback() {
        @Override
        public void onTextFound() {
            // Recorded so saveSearchStateToBundle can store where the last free-search hit was
            // shown.
            freeSearchPageIndex = readerViewController.getCurrentPageIndex();
            searchResultFound = true;
            readerSearchView.setProgressBarVisible(false);
            readerSearchView.setControlButtonsVisible(true);
            displayPageNumberToast();
        }

        private void displayPageNumberToast() {
            // Shows the one-based current page, then the total. For example, index 4 with
            // pageCount 20 gives the page_number text for 5 followed by "/20".
            final String pageCountString = String.format(Locale.US, "%s/%d", getString(R.string.page_number, readerViewController.getCurrentPageIndex() + 1), pageCount);
            Toast.makeText(getBaseContext(), pageCountString, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onTextNotFound() {
            readerSearchView.setProgressBarVisible(false);

            // A paged search that misses on this page still shows the buttons so the user can step
            // to other lookup pages; only a free search reports not found.
            if (lookupPagesList.isEmpty()) {
                searchResultFound = false;
                Toast.makeText(getBaseContext(), getString(R.string.text_not_found), Toast.LENGTH_SHORT).show();
            } else {
                readerSearchView.setControlButtonsVisible(true);
                displayPageNumberToast();
            }
        }
    };

    /**
     * The lists start empty so every method can call into them without null checks; the view's
     * context becomes the base context.
     */
    ReaderSearchViewController(final ReaderSearchView readerSearchView, final ReaderViewController readerViewController) {
        super(readerSearchView.getContext());

        this.readerSearchView = readerSearchView;
        this.readerSearchView.setReaderSearchViewCallback(readerSearchViewCallback);
        this.readerViewController = readerViewController;
        this.pagedSearchKeywordList = new ArrayList<>();
        this.lookupPagesList = new ArrayList<>();
    }

    public void setPageCount(final int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * The bundle must be non-null. Paged lists replace the current ones only when present, and the
     * free keyword is read only when the paged state is incomplete, which matches the one kind of
     * state saveSearchStateToBundle writes.
     */
    public void parseSearchDataFromBundle(final Bundle bundle) {
        isFreeSearchActivated = bundle.getBoolean(FREE_SEARCH_ACTIVATED);

        final List<String> tmpKeywordList = bundle.getStringArrayList("PAGED_SEARCH_KEYWORDS");
        if (tmpKeywordList != null) {
            pagedSearchKeywordList = new ArrayList<>(tmpKeywordList);
        }

        final List<Integer> tmpPageIndexList = bundle.getIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES");
        if (tmpPageIndexList != null) {
            lookupPagesList = new ArrayList<>(tmpPageIndexList);
        }

        if (pagedSearchKeywordList.isEmpty() || lookupPagesList.isEmpty()) {
            freeSearchKeyword = bundle.getString(READER_SEARCH_KEYWORD);
            if (!Utils.isEmptyString(freeSearchKeyword)) {
                freeSearchPageIndex = bundle.getInt(FREE_SEARCH_RESULT_FOUND_AT_PAGE, -1);
            }
        }
    }

    /**
     * Buttons stay hidden and the progress bar stays shown until searchTaskCallback reports a
     * result.
     */
    void launchFreeSearchForKeyword(final String keyword) {
        readerViewController.searchKeywordInEntireDocumentInDirection(keyword, SearchDirection.NONE, searchTaskCallback);
        readerSearchView.setProgressBarVisible(true);
        readerSearchView.setControlButtonsVisible(false);
    }

    /**
     * Expects parseSearchDataFromBundle to have run first. The view is shown with the keyword even
     * when the search itself is not relaunched.
     */
    void launchFreeSearchIfAny() {
        if (!isFreeSearchActivated) {
            return;
        }

        readerSearchView.setViewVisibility(true);
        readerSearchView.setSearchKeyword(freeSearchKeyword);

        // only relaunch the search if the page of the last result is still displayed
        if (!Utils.isEmptyString(freeSearchKeyword) && readerViewController.getCurrentPageIndexList().contains(freeSearchPageIndex)) {
            launchFreeSearchForKeyword(freeSearchKeyword);
        }
    }

    /**
     * Returns false without touching the view when the restored paged state is incomplete, and
     * true after resuming the paged search.
     */
    boolean launchPagedSearchIfAny() {
        if (pagedSearchKeywordList.isEmpty() || lookupPagesList.isEmpty()) {
            return false;
        }

        readerSearchView.setViewVisibility(true);

        // Only the single current page index is checked, not the full displayed list.
        if (!lookupPagesList.contains(readerViewController.getCurrentPageIndex())) {
            // current page has no result: jump to the closest page that has one
            final int closestToTarget = getClosestToTarget(readerViewController.getCurrentPageIndex(), lookupPagesList);
            readerViewController.goToPage(closestToTarget);
        }
        launchPagedSearch();

        return true;
    }

    /**
     * Linear scan where a tie keeps the earlier entry. Target 10 with [6, 14, 9] gives 9, and with
     * [6, 14] gives 6. The list must be non-empty, which launchPagedSearchIfAny checks before
     * calling.
     */
    private int getClosestToTarget(final int target, final List<Integer> list) {
        if (list.size() == 1) {
            return list.get(0);
        } else {
            int minimum = list.get(0);
            int minDiff = Math.abs(list.get(0) - target);
            for (int i = 0; i < list.size(); i++) {
                final int diff = Math.abs(list.get(i) - target);
                if (diff < minDiff) {
                    minimum = list.get(i);
                    minDiff = diff;
                }
            }
            return minimum;
        }
    }

    /**
     * Copies both lists so later changes by the caller do not alter the stored state. It neither
     * shows the view nor moves the page; it only searches what is displayed now.
     */
    void launchPagedSearchForKeywordsInPages(final List<String> keywordList, final List<Integer> pageIndexList) {
        pagedSearchKeywordList = new ArrayList<>(keywordList);
        lookupPagesList = new ArrayList<>(pageIndexList);
        launchPagedSearch();
    }

    private void launchPagedSearch() {
        // The search field shows the formatted keyword list rather than a single typed keyword.
        readerSearchView.setSearchKeyword(Utils.formatStringList(pagedSearchKeywordList));
        readerViewController.searchKeywordListInDisplayedPage(pagedSearchKeywordList, searchTaskCallback);

        Utils.hideKeyboardFromView(getBaseContext(), readerSearchView);
    }

    boolean isSearchViewVisible() {
        return readerSearchView.isReaderSearchViewVisible();
    }

    /**
     * Nothing is saved while the view is hidden. FREE_SEARCH_ACTIVATED is set in both modes, so a
     * restore always reopens the view, and then exactly one of the free or paged entries is
     * written.
     */
    public void saveSearchStateToBundle(final Bundle bundle) {
        if (!isSearchViewVisible()) {
            return;
        }

        bundle.putBoolean(FREE_SEARCH_ACTIVATED, true);

        if (pagedSearchKeywordList.isEmpty() || lookupPagesList.isEmpty()) {
            if (!Utils.isEmptyString(readerSearchView.getSearchKeyword())) {
                bundle.putString(READER_SEARCH_KEYWORD, readerSearchView.getSearchKeyword());
                if (searchResultFound) {
                    bundle.putInt(FREE_SEARCH_RESULT_FOUND_AT_PAGE, freeSearchPageIndex);
                }
            }
        } else {
            // These casts hold because every assignment to the lists in this class creates an
            // ArrayList.
            bundle.putStringArrayList("PAGED_SEARCH_KEYWORDS", (ArrayList<String>) pagedSearchKeywordList);
            bundle.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", (ArrayList<Integer>) lookupPagesList);
        }
    }

    /**
     * Reuses the exit-button path, so dismissing also cancels searches, clears highlights and
     * hides the keyboard.
     */
    void dismissSearchView() {
        readerSearchViewCallback.onExitButtonClicked();
    }
}
