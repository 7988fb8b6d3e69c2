package com.melvarex.controllers;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.SearchResult;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.ContentSearchView;
import com.melvarex.views.search.SearchParentLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity displaying the content search.
 *
 * Displays an activity containing a top toolbar with back press and search option button,
 * an EditText allowing the user to type his search and a recycler view displaying paged
 * search result.
 */
public class SearchActivity extends AppCompatActivity
{
    private static final String SEARCH_OPTIONS = "search_options";
    private static final String SEARCH_PHRASE = "search_phrase";
    /**
     * "total" is both the JSON key for the server's result count and the key under which that
     * count is saved in the instance state.
     */
    private static final String SEARCH_RESULT_COUNT = "total";

    private SearchParentLayout    searchParentLayout;
    private ContentSearchView     contentSearchView;

    private GenericMagDataHolder genericMagDataHolder;

    /**
     * Integer array containing search parameters, one for the search mode
     * and one for the "sort" option.
     */
    private int[] searchOptions;
    /**
     * String containing the search keywords input by the user.
     */
    private String searchPhrase;
    /**
     * String containing the id of the current search, if any.
     * Used to get next "pages" of the result sent by the server.
     */
    private String searchId;
    /**
     * Integer representing the number of search result for the current search.
     */
    private int searchResultCount;

    /**
     * List of the filtered keywords corresponding to the keywords actually searched
     * by the server for all contents currently visible.
     */
    private ArrayList<String> filteredKeywords;
    /**
     * List of all search results received for the current search.
     * Its size increases as the user goes deeper into the search result pages
     * and scrolls the displayed list.
     */
    private List<SearchResult> sourceSearchResultList;
    /**
     * List directly linked to the ContentSearchView in which we keep the result
     * linked to issues existing on the device / downloadable / downloading.
     */
    private List<SearchResult> visibleSearchResultList;

    /**
     * SearchToolbarCallback listening to events triggered by the top toolbar.
     * Either :
     *      - listening to the search action to launch a new search.
     *      - listening to the search option button to open the option menu.
     *      - listening to the clear button to de-validate the current search.
     *      - listening to the back button to quit the activity.
     */
    private final SearchParentLayout.SearchToolbarCallback searchToolbarCallback = new SearchParentLayout.SearchToolbarCallback() {

        @Override
        public void onSearchAction(String textInput)
        {
            // The phrase must be set before launching, because the request reads it; offset 0 also
            // drops the results and search id of the previous search.
            searchPhrase = textInput;
            launchSearchRequestFromOffset(0);

            // Report search analytics
            AnalyticTag searchTag = AnalyticTag.newInstance("recherche_cp_activée");
            searchTag.addParameter("mot_clé", searchPhrase);
            searchTag.addParameter("tri_par", getSortOption());
            searchTag.addParameter("mode_de_recherche", getSearchModeOption());

            AnalyticsManager.getAnalyticsManagerInstance().sendTag(searchTag);
        }

        @Override
        public void onClearButtonClicked() {
            // resetView empties both result lists and blanks searchId, so the next search starts
            // from its first page without a search id.
            searchParentLayout.clearSearchInput();
            resetView();
        }

        @Override
        public void onOptionsButtonClicked()
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The popup starts from the current options; the new ones come back through
            // searchOptionsPopupCallback.
            SearchOptionsPopup searchOptionsPopup = SearchOptionsPopup.newInstance(searchOptions);
            searchOptionsPopup.setSearchOptionsPopupCallback(searchOptionsPopupCallback);
            searchOptionsPopup.show(fragmentManager, "search_options_fragment");

        }

        @Override
        public void onBackButtonClicked() {
            Utils.hideKeyboardFromView(SearchActivity.this, searchParentLayout);
            onBackPressed();
        }
    };

    /**
     * WebserviceProxyCallback implementing the callback methods called back by the
     * WebserviceProxy following a websearch. Either :
     *      - onJSONObjectReturned to process a successful search and display it to the user.
     *      - onError methods to hide the progress bar and show a relevant message to the user.
     */
    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback()
    {
        @Override
        public void onJSONObjectReturned(int requestCode, boolean b, JSONObject jsonObject) {
            parseJsonResponse(jsonObject);
            hideTopProgressBarIfVisible();

            // An empty list after parsing means this search has no result at all, whichever page
            // was asked for. Results are processed only while a phrase is set.
            if (sourceSearchResultList.isEmpty())
                showNoResultView();
            else if (!Utils.isEmptyString(searchPhrase))
                processSearchResult();
        }

        @Override
        public void onServiceError(int requestCode, JSONObject jsonObject) {
            hideTopProgressBarIfVisible();
        }

        @Override
        public void onNetworkError(int requestCode, int statusCode) {
            hideTopProgressBarIfVisible();
            Toast.makeText(SearchActivity.this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
        }

        private void parseJsonResponse(JSONObject contentSearchJSON)
        {
            try {
                // searchId is sent back with further requests to get the next result pages
                searchId = contentSearchJSON.optString("searchId");

                // getInt and getJSONArray below throw when their key is missing. The catch then
                // keeps any results already added and skips the rest of the response.
                searchResultCount = contentSearchJSON.getInt(SEARCH_RESULT_COUNT);

                parseFilteredKeywords(contentSearchJSON);

                JSONArray contentArray = contentSearchJSON.getJSONArray("contents");

                for (int i = 0; i < contentArray.length(); ++i)
                {
                    SearchResult searchResult = new SearchResult();
                    searchResult.fillObjectFromJSON(contentArray.getJSONObject(i));
                    // Skip results already in the list
                    if (!sourceSearchResultList.contains(searchResult))
                        sourceSearchResultList.add(searchResult);
                }
            } catch (JSONException ex) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(ex);
            }
        }

        private void parseFilteredKeywords(JSONObject contentSearchJSON) throws JSONException
        {
            JSONArray filteredKeywordArray = contentSearchJSON.optJSONArray("filteredKeywords");

            // Keywords are replaced on every response, so they always match the latest page
            // received.
            if (!filteredKeywords.isEmpty())
                filteredKeywords.clear();

            // Create replacement list populated with the query keywords if the optional key is missing
            if (filteredKeywordArray == null)
                filteredKeywords.addAll(getSearchKeywords());
            else {
                for (int i = 0; i < filteredKeywordArray.length(); ++i)
                    filteredKeywords.add(filteredKeywordArray.getString(i));
            }
        }
    };

    /**
     * SearchOptionsPopupCallback listening to the event returned by the search options popup.
     * Its purpose is to launch a new search with the new parameters if the
     * search phrase is not empty.
     */
    private final SearchOptionsPopup.SearchOptionsPopupCallback searchOptionsPopupCallback = newSearchOptions -> {
        String newSearchPhrase = searchParentLayout.getSearchPhrase();

        // With no phrase typed, the chosen options are dropped rather than stored, and no search
        // is launched.
        if (Utils.isEmptyString(newSearchPhrase))
            return;

        searchPhrase = newSearchPhrase;
        searchOptions = newSearchOptions;
        launchSearchRequestFromOffset(0);
    };

    /**
     * ContentSearchViewCallback listening to the event triggered by the ContentSearchView on
     * result item clicked and bottom reached while scrolling by the user.
     */
    private final ContentSearchView.ContentSearchViewCallback contentSearchViewCallback = new ContentSearchView.ContentSearchViewCallback()
    {
        @Override
        public void onScrollBottomReached()
        {
            // The offset is the number of results already held. For example, with 20 of 55 held,
            // the next page is requested from offset 20. No request is made once the total is
            // reached.
            if (sourceSearchResultList.size() < searchResultCount)
            {
                // Request the next page of results and show the loader.
                launchSearchRequestFromOffset(sourceSearchResultList.size());
                contentSearchView.setMoreResultsLoaderShown(true);
            }
        }

        @Override
        public void onSearchResultClickedAtIndex(int resultIndex)
        {
            // Don't open the detail view if content is not available / not currently downloadable
            if (resultIndex >= visibleSearchResultList.size())
                return;

            SearchResult selectedResult = visibleSearchResultList.get(resultIndex);
            // This sorts the result's own page list in place before the details dialog is built.
            Collections.sort(selectedResult.getResultPageList());

            FragmentManager fragmentManager = getSupportFragmentManager();
            // newInstance casts the page list to ArrayList, so getPagesNumberList must return one.
            SearchDetailsFragment detailsFragment = SearchDetailsFragment.newInstance(selectedResult.getContentId(), getFormattedSearchKeyword(), filteredKeywords, selectedResult.getPagesNumberList());
            detailsFragment.show(fragmentManager, "search_detail_fragment");
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_layout);

        // Register to the EventBus to receive data, unlock and download events
        EventBus.getDefault().register(this);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // A fresh array of zeros means AND mode sorted by pertinence. Both getters below index
        // into it, so it needs at least two entries.
        searchOptions = new int[2];
        sourceSearchResultList = new ArrayList<>();
        visibleSearchResultList = new ArrayList<>();
        filteredKeywords = new ArrayList<>();

        searchParentLayout = findViewById(R.id.search_root_layout);
        searchParentLayout.setSearchToolbarCallback(searchToolbarCallback);

        contentSearchView = searchParentLayout.getContentSearchView();
        contentSearchView.setContentSearchViewCallback(contentSearchViewCallback);

        // This runs after the views are bound, because relaunching the search touches
        // contentSearchView.
        restoreStateAfterRotation(savedInstanceState);
    }

    private void restoreStateAfterRotation(@Nullable Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
            searchParentLayout.requestSearchInputFocus();
        else {
            searchOptions = savedInstanceState.getIntArray(SEARCH_OPTIONS);
            searchId = savedInstanceState.getString("searchId");
            searchPhrase = savedInstanceState.getString(SEARCH_PHRASE);
            filteredKeywords = savedInstanceState.getStringArrayList("filteredKeywords");
            // Results are not saved, so the first page is fetched again. The source list is empty
            // here, so the restored searchId is kept and sent.
            launchSearchRequestFromOffset(0);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(SEARCH_PHRASE, searchPhrase);
        outState.putStringArrayList("filteredKeywords", filteredKeywords);
        outState.putIntArray(SEARCH_OPTIONS, searchOptions);
        outState.putInt(SEARCH_RESULT_COUNT, searchResultCount);
        outState.putString("searchId", searchId);
    }

    /**
     * Start a new search call to the search engine of the server with the current settings.
     * @param offset Int representing the offset to use in the request param. Used to display further
     *               result when reaching bottom of the recycler view. 0 in every other cases.
     */
    private void launchSearchRequestFromOffset(int offset)
    {
        // Offset 0 marks a new search. resetView blanks searchId, so an earlier search id is not
        // sent with it.
        if (offset == 0 && !sourceSearchResultList.isEmpty())
            resetView();

        if (Utils.isEmptyString(searchPhrase))
            return;

        Map<String, String> parameters = new HashMap<>();
        // The whole phrase is sent as a single array element. For example, "red van" is sent as
        // ["red van"].
        JSONArray keywords = new JSONArray(Collections.singletonList(searchPhrase));
        parameters.put("keywords", keywords.toString());
        parameters.put("searchMode", getSearchModeOption());
        parameters.put("sortBy", getSortOption());

        if (!Utils.isEmptyString(searchId))
            parameters.put("searchId", searchId);

        parameters.put("offset", String.valueOf(offset));

        new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.CONTENT_SEARCH_ENGINE_URL).withParameters(parameters).responseCallback(webserviceProxyCallback).build().callWebservice();

        // The top progress bar is shown only while nothing is listed. Later pages use the
        // more-results loader instead.
        if (visibleSearchResultList.isEmpty())
            contentSearchView.setProgressBarVisibility(true);
    }

    private List<String> getSearchKeywords()
    {
        List<String>  searchKeywords = new ArrayList<>();

        // EQUAL keeps the phrase whole. Other modes split on single spaces, so "red  van" (two
        // spaces) gives "red", "" and "van".
        if (TextUtils.equals(getSearchModeOption(), "EQUAL"))
            searchKeywords.add(searchPhrase);
        else
            searchKeywords.addAll(Arrays.asList(searchPhrase.split(" ")));

        return searchKeywords;
    }

    private String getSortOption() {
        // Entry 1 holds the sort option: 0 means pertinence, and any other value means date.
        return (searchOptions[1] == 0) ? "pertinence" : "date";
    }

    private String getSearchModeOption()
    {
        String searchMode;
        // Entry 0 holds the search mode: 0 is AND, 1 is OR and 2 is EQUAL. Any other value falls
        // back to AND.
        switch (searchOptions[0])
        {
            case 0:
                searchMode = "AND";
                break;

            case 1:
                searchMode = "OR";
                break;

            case 2:
                searchMode = "EQUAL";
                break;

            default:
                searchMode = "AND";
                break;
        }

        return searchMode;
    }

    /**
     * Hide the top progress bar and reset the search values in order to launch a
     * completely new search with new parameters filled by the user.
     */
    private void resetView()
    {
        hideTopProgressBarIfVisible();

        sourceSearchResultList.clear();
        visibleSearchResultList.clear();
        searchId = "";

        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);
        contentSearchView.setSearchMessage(getString(R.string.search_message));
    }

    private void hideTopProgressBarIfVisible()
    {
        if (contentSearchView.isProgressBarVisible())
            contentSearchView.setProgressBarVisibility(false);
    }

    /**
     * Hide the recycler view and display a specific message if there's no result corresponding
     * to the current searched keywords.
     */
    private void showNoResultView()
    {
        contentSearchView.setRecyclerViewVisible(false);
        contentSearchView.setSearchMessageVisibility(true);
        contentSearchView.setSearchMessage(getString(R.string.no_result_found));
    }

    /**
     * Sort and fill the visible search result list with the contents linked to issues existing
     * on the device / downloadable / downloading.
     */
    private void processSearchResult()
    {
        // The header shows the server's total count, not the number of visible results. That count
        // picks the plural form and is also a format argument.
        contentSearchView.setHeaderText(getResources().getQuantityString(R.plurals.result_found_for_keywords, searchResultCount, searchResultCount, getFormattedSearchKeyword()));
        contentSearchView.setRecyclerViewVisible(true);
        contentSearchView.setSearchMessageVisibility(false);

        // The whole source list is sorted again on each call, so newly received pages are merged
        // into the existing order.
        Collections.sort(sourceSearchResultList);

        if (!visibleSearchResultList.isEmpty())
            visibleSearchResultList.clear();

        List<String>                             fetchIssueContentIds = new ArrayList<>();
        List<IssueCoverView.IssueCoverViewAdapter> coverViewAdapterList   = new ArrayList<>();

        for (SearchResult searchResult : sourceSearchResultList)
        {
            // Results whose issue is not yet known stay hidden. Their issues are fetched, and
            // onDataLoaded runs this method again when they arrive.
            Issue currentIssue = genericMagDataHolder.getIssueByContentId(searchResult.getContentId());

            if (currentIssue.isNil())
                fetchIssueContentIds.add(searchResult.getContentId());
            else {
                visibleSearchResultList.add(searchResult);
                coverViewAdapterList.add(getIssueCoverViewAdapterForSearchResult(searchResult));
            }
        }

        // The adapters are refreshed and the loader hidden only once every result's issue is
        // known; until then the fetch is pending.
        if (fetchIssueContentIds.isEmpty()) {
            contentSearchView.setMoreResultsLoaderShown(false);
            contentSearchView.refreshAllAdaptersWithData(coverViewAdapterList);
        }
        else
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(fetchIssueContentIds);
    }

    private IssueCoverView.IssueCoverViewAdapter getIssueCoverViewAdapterForSearchResult(SearchResult searchResult)
    {
        Issue currentIssue = genericMagDataHolder.getIssueByContentId(searchResult.getContentId());

        IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(currentIssue);
        IssueCoverView.IssueCoverViewAdapter viewAdapter = issueBinderVisitor.getFullAdapterForCoverThumb();
        // The foot text shows the number of matching pages, with the plural chosen by that count.
        viewAdapter.coverFootText = getResources().getQuantityString(R.plurals.page, searchResult.getResultPageList().size(), searchResult.getResultPageList().size());

        return viewAdapter;
    }

    private String getFormattedSearchKeyword() {
        return Utils.formatStringList(getSearchKeywords());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent)
    {
        // New issue data may reveal hidden results, so the visible list is rebuilt from the source
        // list.
        contentSearchView.setMoreResultsLoaderShown(false);
        processSearchResult();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        refreshCovers();
    }

    private void refreshCovers()
    {
        List<IssueCoverView.IssueCoverViewAdapter> coverViewAdapterList = new ArrayList<>();

        for (int i = 0; i < visibleSearchResultList.size(); ++i) {
            coverViewAdapterList.add(getIssueCoverViewAdapterForSearchResult(visibleSearchResultList.get(i)));
            contentSearchView.refreshAllAdaptersWithData(coverViewAdapterList);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent)
    {
        int searchResultIndex = -1;

        for (int i = 0; i < visibleSearchResultList.size(); ++i)
        {
            if (TextUtils.equals(downloadEvent.getIssueContentId(), visibleSearchResultList.get(i).getContentId()))
            {
                searchResultIndex = i;
                break;
            }
        }

        if (searchResultIndex < 0)
            return;

        final int index = searchResultIndex;
        // The index is looked up now but used later. The list may be cleared or rebuilt in
        // between, so both the bounds and the content id are checked again.
        contentSearchView.post(() -> {
            if (index >= visibleSearchResultList.size() || !TextUtils.equals(downloadEvent.getIssueContentId(), visibleSearchResultList.get(index).getContentId()))
                return;

            IssueCoverView.IssueCoverViewAdapter viewAdapter = getIssueCoverViewAdapterForSearchResult(visibleSearchResultList.get(index));
            contentSearchView.updateViewAdapterAtIndex(viewAdapter, index);

            IssueCoverView displayedCoverView = contentSearchView.getItemViewAtIndex(index);
            // A null view means the item is off screen, so it is rebound by index. Otherwise the
            // displayed cover is updated in place.
            if (displayedCoverView == null)
                contentSearchView.refreshCoverAtIndex(index);
            else {
                DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(downloadEvent);
                downloadEventVisitor.visit(displayedCoverView);
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // This matches the registration in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
