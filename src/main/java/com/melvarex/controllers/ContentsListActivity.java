package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.actions.OnIssueAction;
import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.Issue;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Activity displaying all the issues of a rubric.
 *
 * Displays a top toolbar with the rubric name and a back button, and a grid of the rubric's issue covers.
 * Issues of the rubric not loaded yet are fetched from the server.
 */
public class ContentsListActivity extends AppCompatActivity
{
    private GenericMagDataHolder genericMagDataHolder;
    private String rubricId;

    private RecyclerView recyclerView;
    private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    /**
     * Loaded issues of the rubric, in the order of the covers.
     */
    private List<Issue> visibleIssueList;

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener()
    {
        @Override
        public void onItemClick(View view, int position)
        {
            new OnIssueAction(ContentsListActivity.this).actionPerformedOnCover(visibleIssueList.get(position));
        }

        @Override
        public void onItemLongClick(View view, int position) { }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contents_list_layout);

        // Register to the EventBus to receive data, unlock and download events
        EventBus.getDefault().register(this);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        rubricId = getIntent().getStringExtra("rubricId");

        visibleIssueList = new ArrayList<>();
        issueCoverViewAdaptersList = new ArrayList<>();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(genericMagDataHolder.getRubricById(rubricId).getRubricName());
        toolbar.setNavigationOnClickListener(view -> onBackPressed());

        recyclerView = findViewById(R.id.recycler_view);
        issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesVerticalRecyclerAdapter);
        recyclerView.setLayoutManager(new GridLayoutManager(this, getResources().getInteger(R.integer.number_of_columns_for_issues)));
        EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(Utils.computeSpacingForIssueGridView(this), EqualSpacingItemDecoration.GRID);
        equalSpacingItemDecoration.setVerticalSpaceShrunk(true);
        recyclerView.addItemDecoration(equalSpacingItemDecoration);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, onRecycledItemClickListener));

        refreshCovers(true);
    }

    /**
     * Fill the grid with the loaded issues of the rubric.
     * @param fetchMissingIssues true to fetch the issues of the rubric that are not loaded yet
     */
    private void refreshCovers(boolean fetchMissingIssues)
    {
        visibleIssueList.clear();
        issueCoverViewAdaptersList.clear();

        List<String> fetchIssueContentIds = new ArrayList<>();

        for (String contentId : genericMagDataHolder.getRubricById(rubricId).getRelatedContentIdsList())
        {
            Issue currentIssue = genericMagDataHolder.getIssueByContentId(contentId);

            if (currentIssue.isNil())
                fetchIssueContentIds.add(contentId);
            else {
                visibleIssueList.add(currentIssue);
                issueCoverViewAdaptersList.add(new IssueBinderVisitor(currentIssue).getFullAdapterForCoverThumb());
            }
        }

        issuesVerticalRecyclerAdapter.notifyDataSetChanged();

        if (fetchMissingIssues && !fetchIssueContentIds.isEmpty())
            WorkerFragment.getWorkerFragment().fetchIssueJSONForContentIds(fetchIssueContentIds);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        refreshCovers(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContentIdListLoaded(ContentIdListLoadedEvent contentIdListLoadedEvent) {
        refreshCovers(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        refreshCovers(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onIssueDownloadEventReceived(IssueDownloadEvent downloadEvent)
    {
        for (int i = 0; i < visibleIssueList.size(); ++i)
        {
            if (!TextUtils.equals(downloadEvent.getIssueContentId(), visibleIssueList.get(i).contentId))
                continue;

            issueCoverViewAdaptersList.set(i, new IssueBinderVisitor(visibleIssueList.get(i)).getFullAdapterForCoverThumb());

            IssueCoverView displayedCoverView = (IssueCoverView) recyclerView.getLayoutManager().findViewByPosition(i);
            if (displayedCoverView == null)
                issuesVerticalRecyclerAdapter.notifyItemChanged(i);
            else
                new DownloadEventVisitor(downloadEvent).visit(displayedCoverView);
            return;
        }
    }

    @Override
    public void onDestroy()
    {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
