/*
 * Shows the pages of one issue that matched a content search in a full-screen dialog, with a
 * header for the issue cover and one row per matched page. newInstance packs the content id,
 * formatted keywords, filtered keywords and page numbers into the arguments. onViewCreated reads
 * them back, looks up the issue in the shared data holder and builds the header adapter first,
 * then one item adapter per page, so row i+1 matches pagesList index i. Tapping a page row opens
 * the reader at that page when the issue is stored on the device; otherwise a snackbar asks the
 * user to download it. The fragment is registered on the EventBus from onCreate to onDestroy and
 * updates the header cover layer when a download event for its issue arrives.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.SearchDetailsAdapter;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.search.SearchDetailsHeaderView;
import com.melvarex.views.search.SearchDetailsItemView;
import com.melvarex.views.search.SearchDetailsLayout;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SearchDetailsFragment extends AppCompatDialogFragment
{
    /**
     * Keywords forwarded to the reader as PAGED_SEARCH_KEYWORDS; read from the arguments without a
     * null fallback.
     */
    private ArrayList<String>          filteredKeywords;
    /**
     * Matched page indexes from the arguments; never null after onViewCreated, because a missing
     * list becomes an empty one.
     */
    private ArrayList<Integer>         pagesList;
    /**
     * Looked up by content id in onViewCreated and read afterwards by the click, header and
     * download handlers.
     */
    private Issue                      selectedIssue;
    private SearchDetailsLayout        searchDetailsLayout;
    /**
     * Header adapter at index 0 followed by one item adapter per page, which is why the element
     * type is Object and why the download handler casts element 0.
     */
    private List<Object>               adaptersList;

    /**
     * SearchDetailsLayoutCallback listening to events triggered onBackButtonPressed
     * and onItemClickedAtIndex.
     * Either :
     *      - Triggered on back button to dismiss the fragment.
     *      - Triggered on item view click to open the selected issue in the reader
     *        at the selected page if the content has been downloaded.
     */
    private final SearchDetailsLayout.SearchDetailsLayoutCallback searchDetailsLayoutCallback = new SearchDetailsLayout.SearchDetailsLayoutCallback()
    {
        @Override
        public void onBackButtonPressed() {
            dismiss();
        }

        @Override
        public void onItemClickedAtIndex(int itemIndex)
        {
            // Storage is checked at click time, so an issue downloaded while the dialog is open
            // becomes readable without rebuilding the list.
            boolean isCurrentIssueExistingOnDevice = LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(selectedIssue);

            if (isCurrentIssueExistingOnDevice) {
                // The reader gets the full keyword and page lists plus a start page; for example,
                // tapping row 2 starts at pagesList.get(1).
                Bundle readerParams = generateReaderParamsBundle();
                // Index 0 is the header view
                readerParams.putInt("START_PAGE", pagesList.get(itemIndex - 1));

                ReadIssueAction readIssueAction = new ReadIssueAction(requireContext());
                readIssueAction.execute(selectedIssue, readerParams);
            }
            else {
                Snackbar snackbar = Snackbar.make(requireView(), getString(R.string.download_issue_to_read_it), Snackbar.LENGTH_LONG);
                snackbar.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimary));
                // The action only closes the snackbar and starts no download.
                snackbar.setAction(R.string.ok, v -> snackbar.dismiss());
                snackbar.show();
            }
        }
    };

    /**
     * SearchDetailHeaderViewCallback triggered on header view click to open the IssueView
     * related to the current issue.
     */
    private final SearchDetailsHeaderView.SearchDetailHeaderViewCallback searchDetailHeaderViewCallback = () -> {
        // Opens the issue view for this issue's content id through the shared UI action
        // dispatcher.
        UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
        uiAction.addParameter("contentId", selectedIssue.contentId);

        UIActionManager.performUIAction(requireContext(), uiAction);
    };


    public static SearchDetailsFragment newInstance(String contentId, String formattedKeywords,
                                                    ArrayList<String> filteredKeywords, List<Integer> pageNumbers)
    {
        SearchDetailsFragment detailsFragment = new SearchDetailsFragment();

        Bundle args = new Bundle();
        args.putString("contentId", contentId);
        args.putString("keywords", formattedKeywords);
        args.putStringArrayList("filteredKeywords", filteredKeywords);
        // The cast requires the caller's list to be an ArrayList at run time; any other List type
        // throws ClassCastException here.
        args.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", (ArrayList<Integer>) pageNumbers);
        detailsFragment.setArguments(args);

        return detailsFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must run before the dialog is created, so it sits in onCreate rather than
        // onCreateView.
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.FullScreenDialogTheme);

        // Register to the EventBus as subscriber to listen to async download event occurring for any issue
        EventBus.getDefault().register(this);

        adaptersList = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The layout's root must be a SearchDetailsLayout, because the callback and the recycler
        // view are reached through it.
        searchDetailsLayout = (SearchDetailsLayout) inflater.inflate(R.layout.search_details_layout, container, false);
        searchDetailsLayout.setSearchDetailsLayoutCallback(searchDetailsLayoutCallback);
        return searchDetailsLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = requireArguments();
        // A missing content id falls back to an empty string before the issue lookup.
        String contentId = args.getString("contentId", "");
        filteredKeywords = args.getStringArrayList("filteredKeywords");
        pagesList = args.getIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES");

        if (pagesList == null)
            pagesList = new ArrayList<>();

        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        selectedIssue = genericMagDataHolder.getIssueByContentId(contentId);

        String searchedKeywords = args.getString("keywords");

        SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter headerViewAdapter = new SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter();
        headerViewAdapter.coverUrl = selectedIssue.coverURL;
        IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(selectedIssue);
        headerViewAdapter.coverLayerViewAdapter = issueBinderVisitor.getAdapterForCoverLayerView();
        headerViewAdapter.coverSpareUrl = selectedIssue.coverSpareURL;
        headerViewAdapter.coverTimestamp = selectedIssue.coverTimestamp;
        headerViewAdapter.coverName = selectedIssue.issueName;
        TriangleViewBinder triangleViewBinder = new TriangleViewBinder();
        headerViewAdapter.triangleViewAdapter = triangleViewBinder.getTriangleViewAdapterForIssue(selectedIssue);

        // The count both selects the plural form and fills the text; for example, 3 pages use the
        // plural form with 3 and the searched keywords.
        headerViewAdapter.headerText = getResources().getQuantityString(R.plurals.pages_found_for_keywords, pagesList.size(), pagesList.size(), searchedKeywords);

        adaptersList.add(headerViewAdapter);

        for (int pageIndex : pagesList)
        {
            SearchDetailsItemView.SearchDetailsItemViewAdapter adapter = new SearchDetailsItemView.SearchDetailsItemViewAdapter();
            adapter.coverUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(selectedIssue, pageIndex);
            // Stored page indexes start at zero but are shown starting at one, so index 4 is
            // labelled page 5.
            adapter.title = String.format(Locale.getDefault(), getString(R.string.page_number), pageIndex + 1);
            adaptersList.add(adapter);
        }

        // The header callback goes to the adapter, which wires it to the header view it creates.
        SearchDetailsAdapter recyclerViewAdapter = new SearchDetailsAdapter(adaptersList, searchDetailHeaderViewCallback);
        searchDetailsLayout.getRecyclerView().setAdapter(recyclerViewAdapter);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag)
    {
        try {
            // Overrides the default show so the commit allows state loss; showing after the
            // activity has saved its state then does not throw there, and an IllegalStateException
            // from the transaction is caught and reported instead of crashing.
            FragmentTransaction transaction = manager.beginTransaction();

            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException ex) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(ex);
        }
    }

    /**
     * Create a Bundle containing the list of search keywords as well as the list of pages to
     * load in the issue reader.
     *
     * @return Bundle containing keywords and pages.
     */
    private Bundle generateReaderParamsBundle()
    {
        Bundle args = new Bundle();
        args.putStringArrayList("PAGED_SEARCH_KEYWORDS", filteredKeywords);
        args.putIntegerArrayList("PAGED_SEARCH_LOOKUP_PAGES", pagesList);
        return args;
    }

    /**
     * BACKGROUND mode runs this off the main thread, so all view and adapter work below is posted
     * to the layout's UI thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent) {
        // Events for other issues are ignored.
        if (!TextUtils.equals(downloadEvent.getIssueContentId(), selectedIssue.contentId))
            return;

        searchDetailsLayout.post(() -> {
            IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(selectedIssue);
            IssueCoverView.IssueCoverViewAdapter adapter = issueBinderVisitor.getFullAdapterForCoverThumb();
            // The stored header adapter is updated first, so a later rebind shows the new cover
            // layer even when the header view is not on screen.
            SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter headerAdapter = (SearchDetailsHeaderView.SearchDetailsHeaderViewAdapter) adaptersList.get(0);
            headerAdapter.coverLayerViewAdapter = adapter.coverLayerViewAdapter;

            // Without an attached header view, the update stops after the adapter change.
            if (searchDetailsLayout.getHeaderView() == null)
                return;

            DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(downloadEvent);
            // The visitor applies the download state straight to the visible cover layer.
            downloadEventVisitor.visit(searchDetailsLayout.getHeaderView().getCoverLayerView());
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so no events reach a destroyed fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
