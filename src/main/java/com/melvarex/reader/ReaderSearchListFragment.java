/*
 * Shows a full-screen dialog that lists index matches for a keyword chosen from auto-complete
 * suggestions, each row with a page thumbnail and a highlighted text excerpt. On first view, a
 * retained child fragment parses the issue's index file on a background executor. It fills a
 * keyword list and a keyword-to-page-to-excerpt map, then calls back on the main thread to bind
 * the suggestions. Selecting a suggestion or narrowing the filter rebuilds the rows from that map
 * and saves both strings to the default shared preferences, so the last search is restored when
 * the dialog reopens. Tapping a row moves the reader to that page, starts a paged search over
 * every result page and closes the dialog.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderSearchListFragment extends AppCompatDialogFragment {
    static final String FILTERED_KEYWORD_PREF_NAME = "filtered_keyword";
    static final String SUGGESTED_KEYWORD_PREF_NAME = "suggested_keyword";

    private ReaderDataHolder readerDataHolder;
    private ReaderSearchListView readerSearchListView;
    private ReaderViewController readerViewController;
    /**
     * Keyword picked from the suggestions and used as the key into the results map; it starts as
     * an empty string in onCreate and is restored from preferences when the data is bound.
     */
    private String selectedSuggestion;
    /**
     * Text that shown excerpts must contain, ignoring case; it is the term passed to the paged
     * search when a row is clicked.
     */
    private String filteredSuggestion;
    private ListSearchDataHolder listSearchDataHolder;
    private SharedPreferences userPrefs;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Rows currently bound to the list, in display order; onResultClickedAtIndex relies on a
     * clicked index pointing into this list.
     */
    private List<ReaderSearchListItemView.ReaderSearchListItemViewAdapter> adaptersList;
    private final ReaderSearchListView.ReaderSearchListViewCallback readerSearchListViewCallback = new ReaderSearchListView.ReaderSearchListViewCallback() {
        @Override
        public void onKeywordFilterChanged(@NonNull String keywordFilter) {
            // An empty filter clears the shown rows but keeps the saved preferences, unlike
            // onSearchTextCleared.
            if (Utils.isEmptyString(keywordFilter)) {
                readerSearchListView.clearResults();
                return;
            }

            // A filter that does not contain the selected keyword is ignored and the rows stay as
            // they were; with "van" selected, "camper van" narrows the list while "va" changes
            // nothing.
            if (!keywordFilter.toLowerCase().contains(selectedSuggestion.toLowerCase())) {
                return;
            }

            filteredSuggestion = keywordFilter;
            fillViewWithSearchResultForKeyword(selectedSuggestion, filteredSuggestion);
            preferencesEditor.putString(ReaderSearchListFragment.FILTERED_KEYWORD_PREF_NAME, filteredSuggestion).apply();
        }

        @Override
        public void onKeywordSuggestionSelected(@NonNull String keyword) {
            selectedSuggestion = keyword;
            filteredSuggestion = keyword;
            // A fresh selection filters by the keyword itself, so every excerpt stored for it is
            // shown.
            fillViewWithSearchResultForKeyword(selectedSuggestion, selectedSuggestion);
            preferencesEditor.putString(ReaderSearchListFragment.SUGGESTED_KEYWORD_PREF_NAME, selectedSuggestion).apply();
        }

        @Override
        public void onSearchTextCleared() {
            readerSearchListView.clearResults();
            preferencesEditor.remove(ReaderSearchListFragment.SUGGESTED_KEYWORD_PREF_NAME).remove(ReaderSearchListFragment.FILTERED_KEYWORD_PREF_NAME).apply();
        }

        @Override
        public void onResultClickedAtIndex(int index) {
            // The row's page number is zero-based, as parsed by ListSearchWorker.
            readerViewController.goToPage(adaptersList.get(index).pageNumber);
            ReaderActivity readerActivity = (ReaderActivity) requireActivity();
            readerActivity.getReaderParentLayout().openReaderSearchViewAnimated(false);
            // Searches for the filter text only on the pages that produced rows, so the reader can
            // mark it there.
            readerActivity.getReaderSearchViewController().
                    launchPagedSearchForKeywordsInPages(Collections.singletonList(filteredSuggestion), getSearchResultPages());
            ReaderEventsManager.getReaderEventsManager().tagSearchKeyword(filteredSuggestion);
            dismissAllowingStateLoss();
        }

        // Collects the distinct page numbers of the current rows and sorts them in ascending
        // order; rows on pages 4, 1 and 4 give [1, 4].
        private List<Integer> getSearchResultPages() {
            Set<Integer> pageNumbers = new LinkedHashSet<>();
            for (ReaderSearchListItemView.ReaderSearchListItemViewAdapter adapter : adaptersList) {
                pageNumbers.add(adapter.pageNumber);
            }

            List<Integer> result = new ArrayList<>(pageNumbers);
            Collections.sort(result);
            return result;
        }
    };

    public static ReaderSearchListFragment newInstance() {
        return new ReaderSearchListFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        // Gives the contains check in onKeywordFilterChanged a non-null value before any
        // suggestion is picked.
        selectedSuggestion = "";
        adaptersList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_search_list_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The reader controller is the fragment in the reader_fragment_layout container of the
        // manager that shows this dialog.
        readerViewController = (ReaderViewController) getParentFragmentManager().
                findFragmentById(R.id.reader_fragment_layout);
        // The inflated layout's root is cast straight to ReaderSearchListView.
        readerSearchListView = (ReaderSearchListView) view;
        readerSearchListView.setReaderSearchListViewCallback(readerSearchListViewCallback);
        userPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        preferencesEditor = userPrefs.edit();
        // The holder has to exist before loadDataFromStorage reads its map.
        startListSearchDataHolder();
        loadDataFromStorage();
    }

    private void startListSearchDataHolder() {
        // Reuses a holder kept across recreation by the child fragment manager, and creates and
        // adds one only when none is registered under the tag.
        listSearchDataHolder = (ListSearchDataHolder) getChildFragmentManager().findFragmentByTag(ListSearchDataHolder.LIST_SEARCH_DATA_HOLDER_TAG);
        if (listSearchDataHolder == null) {
            listSearchDataHolder = ListSearchDataHolder.getListSearchDataHolder();
            getChildFragmentManager().beginTransaction().add(listSearchDataHolder, ListSearchDataHolder.LIST_SEARCH_DATA_HOLDER_TAG).commitAllowingStateLoss();
        }
    }

    private void loadDataFromStorage() {
        // Data already parsed by the retained holder is bound at once; otherwise parsing starts,
        // and bindDataToView runs from the worker's success callback.
        if (!listSearchDataHolder.resultsMap.isEmpty()) {
            bindDataToView();
        } else {
            String filePath = readerDataHolder.getIssueRootPath() + File.separatorChar + "indexes.idx";
            listSearchDataHolder.loadDataFromStorageAtFilePath(filePath);
        }
    }

    private void bindDataToView() {
        // Posted onto the list view's message queue, so binding runs on the main thread after the
        // current work finishes.
        readerSearchListView.post(() -> {
            readerSearchListView.bindAutoCompleteData(listSearchDataHolder.keywords);
            selectedSuggestion = userPrefs.getString(ReaderSearchListFragment.SUGGESTED_KEYWORD_PREF_NAME, "");
            filteredSuggestion = userPrefs.getString(ReaderSearchListFragment.FILTERED_KEYWORD_PREF_NAME, "");
            // Restores the last search only when nothing has been typed into the field, so text
            // the user entered is not overwritten.
            if (!Utils.isEmptyString(selectedSuggestion) && readerSearchListView.isAutoCompleteTextViewEmpty()) {
                readerSearchListView.setSearchKeyword(filteredSuggestion);
                fillViewWithSearchResultForKeyword(selectedSuggestion, filteredSuggestion);
            }
        });
    }

    private void fillViewWithSearchResultForKeyword(@NonNull String keyword, @NonNull String filter) {
        // Rows are rebuilt from scratch on every call.
        if (!adaptersList.isEmpty()) {
            adaptersList.clear();
        }

        Map<Integer, List<String>> pageToResultsMap = listSearchDataHolder.resultsMap.get(keyword);
        // When the keyword is not in the index, nothing is rebound and the list view is left as it
        // was.
        if (pageToResultsMap == null) {
            return;
        }

        for (Map.Entry<Integer, List<String>> entry : pageToResultsMap.entrySet()) {
            int pageNumber = entry.getKey();
            List<String> results = entry.getValue();
            for (String result : results) {
                ReaderSearchListItemView.ReaderSearchListItemViewAdapter adapter = new ReaderSearchListItemView.ReaderSearchListItemViewAdapter();
                adapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(pageNumber);
                adapter.pageNumber = pageNumber;
                try {
                    // Escape every '%' that isn't part of a "%s" placeholder before formatting
                    String formattedResult = result.replaceAll("%(?!s)", "%%");
                    // Each "%s" in the stored excerpt becomes the keyword; "50% off %s kits" is
                    // escaped to "50%% off %s kits" and, with keyword "van", formats to "50% off
                    // van kits".
                    formattedResult = String.format(formattedResult, keyword);
                    // Rows whose text lacks the filter, ignoring case, are skipped, which also
                    // ensures styleKeywordInText finds a match.
                    if (!formattedResult.toLowerCase().contains(filter.toLowerCase())) {
                        continue;
                    }
                    adapter.context = styleKeywordInText(filter, formattedResult);
                } catch (Exception ex) {
                    AnalyticsManager.getAnalyticsManagerInstance().reportException(ex);
                    adapter.context = new SpannableStringBuilder(result);
                }
                adaptersList.add(adapter);
            }
        }

        readerSearchListView.bindSearchResults(adaptersList);
    }

    private SpannableStringBuilder styleKeywordInText(@NonNull String keyword, @NonNull String text) {
        // Only the first case-insensitive occurrence is marked; "van" in "Our Van trip" gives the
        // range 4 to 7.
        int keywordStartInText = text.toLowerCase().indexOf(keyword.toLowerCase());
        int keywordEndInText = keywordStartInText + keyword.length();
        SpannableStringBuilder result = new SpannableStringBuilder(text);
        // White bold text marks the match, with both spans over the same range.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.WHITE);
        result.setSpan(colorSpan, keywordStartInText, keywordEndInText, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        result.setSpan(boldSpan, keywordStartInText, keywordEndInText, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return result;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The slide animation is set through the window attributes of the newly created dialog.
        WindowManager.LayoutParams windowAttributes = dialog.getWindow().getAttributes();
        windowAttributes.windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Replaces the slide animation while paused; onResume puts it back.
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // Restores the slide animation 500 ms after resuming, and only if the dialog still exists
        // by then.
        requireView().postDelayed(() -> {
            if (getDialog() != null) {
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
            }
        }, 500);
    }

    /**
     * Headless fragment holding the parsed index data and the executor that parses it;
     * setRetainInstance keeps this instance and its data when the parent is recreated.
     */
    public static class ListSearchDataHolder extends Fragment {
        private static final String LIST_SEARCH_DATA_HOLDER_TAG = "list_search_data_holder_fragment";
        /**
         * Process-wide instance handed out by getListSearchDataHolder.
         */
        private static ListSearchDataHolder listSearchDataHolder;

        private ExecutorService executorService;
        private Map<String, Map<Integer, List<String>>> resultsMap;
        private List<String> keywords;
        private ListSearchWorker listSearchWorker;

        /**
         * Returns the shared instance, but on every call gives it a new executor and new empty
         * keyword and result collections, dropping what it held before.
         */
        public static ListSearchDataHolder getListSearchDataHolder() {
            if (listSearchDataHolder == null) {
                listSearchDataHolder = new ListSearchDataHolder();
            }

            // Work-stealing pools need API level 24, so older devices get a cached thread pool.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                listSearchDataHolder.executorService = Executors.newWorkStealingPool();
            } else {
                listSearchDataHolder.executorService = Executors.newCachedThreadPool();
            }

            listSearchDataHolder.keywords = new ArrayList<>();
            // A TreeMap keeps the keywords in sorted order.
            listSearchDataHolder.resultsMap = new TreeMap<>();
            return listSearchDataHolder;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }

        private void loadDataFromStorageAtFilePath(@NonNull String filePath) {
            // Clearing in place keeps the same collection objects that the worker writes into.
            if (!keywords.isEmpty()) {
                keywords.clear();
            }

            if (!resultsMap.isEmpty()) {
                resultsMap.clear();
            }

            // While a worker is still running, no second one is started, and the running one keeps
            // filling these same collections.
            if (listSearchWorker != null && listSearchWorker.hasWorkInProgress) {
                return;
            }

            listSearchWorker = new ListSearchWorker(filePath).
                    withKeywords(keywords).
                    withResultsMap(resultsMap).
                    withActionOnSuccess(() -> {
                        // The parent is looked up when the callback runs on the main thread, not
                        // when the worker is built.
                        Fragment parent = getParentFragment();
                        if (parent instanceof ReaderSearchListFragment) {
                            ((ReaderSearchListFragment) parent).bindDataToView();
                        }
                    });
            executorService.execute(listSearchWorker);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Stops the executor when the holder is destroyed; shutdownNow interrupts tasks that
            // are still running.
            if (!executorService.isShutdown()) {
                executorService.shutdownNow();
            }
        }
    }

    /**
     * Background task that parses the index JSON into the holder's shared collections, then posts
     * its success callback to the main thread.
     */
    private static class ListSearchWorker implements Runnable {
        private final String filePath;
        private List<String> keywords;
        private Map<String, Map<Integer, List<String>>> resultsMap;
        private Runnable executeOnSuccess;
        /**
         * True while run executes; loadDataFromStorageAtFilePath reads it to avoid starting a
         * second parse.
         */
        private boolean hasWorkInProgress;

        private ListSearchWorker(@NonNull String filePath) {
            this.filePath = filePath;
        }

        private ListSearchWorker withKeywords(@NonNull List<String> keywords) {
            this.keywords = keywords;
            return this;
        }

        private ListSearchWorker withResultsMap(@NonNull Map<String, Map<Integer, List<String>>> resultsMap) {
            this.resultsMap = resultsMap;
            return this;
        }

        private ListSearchWorker withActionOnSuccess(@NonNull Runnable executeOnSuccess) {
            this.executeOnSuccess = executeOnSuccess;
            return this;
        }

        @Override
        public void run() {
            hasWorkInProgress = true;
            try {
                String fileContent = GenericFileUtils.readFileFromExternalStorage(filePath);
                // The index is an object keyed by keyword; each value is an object keyed by
                // one-based page number as text, and each page holds an array of excerpt strings.
                JSONObject root = new JSONObject(fileContent);
                JSONArray keywordKeys = root.names();
                for (int i = 0; keywordKeys != null && i < keywordKeys.length(); i++) {
                    String keywordKey = keywordKeys.getString(i);
                    keywords.add(keywordKey);
                    JSONObject keywordValue = root.getJSONObject(keywordKey);
                    JSONArray pageKeys = keywordValue.names();
                    Map<Integer, List<String>> resultsPerPageMap = new ArrayMap<>();
                    for (int j = 0; pageKeys != null && j < pageKeys.length(); j++) {
                        String pageKey = pageKeys.getString(j);
                        JSONArray pageValue = keywordValue.getJSONArray(pageKey);
                        List<String> results = new ArrayList<>();
                        for (int k = 0; k < pageValue.length(); k++) {
                            results.add(pageValue.getString(k));
                        }
                        // Pages are stored zero-based, so "3" becomes 2, and the item view adds
                        // one back for display.
                        resultsPerPageMap.put(Integer.parseInt(pageKey) - 1, results);
                    }
                    resultsMap.put(keywordKey, resultsPerPageMap);
                }
            } catch (JSONException ex) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(ex);
            }

            // The callback is posted even after a JSON error, so the view is still bound with
            // partial or empty data.
            Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
            mainHandler.post(() -> {
                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            });

            hasWorkInProgress = false;
        }
    }
}
