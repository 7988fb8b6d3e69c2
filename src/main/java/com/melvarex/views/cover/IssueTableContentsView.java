/*
 * Hosts a vertical RecyclerView of table-of-contents rows together with a progress bar and an
 * offline message, and switches which of them is visible. The row list is created once at
 * inflation and handed to the adapter. Later updates refill that same list in place and notify the
 * adapter.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssueTableOfContentsAdapter;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.OfflineView;

import java.util.ArrayList;
import java.util.List;

public class IssueTableContentsView extends FrameLayout {

    private RecyclerView recyclerView;
    private OfflineView offlineView;
    private ProgressBar progressBar;

    public IssueTableContentsView(Context context) {
        super(context);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.recyclerView = findViewById(R.id.recycler_view);
        this.offlineView = findViewById(R.id.offline_view);
        this.progressBar = findViewById(R.id.progress_bar);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter keeps this list object, so the field must not be reassigned. Updates go
        // through clear and addAll so the adapter keeps seeing the current rows.
        this.issueTableContentsItemViewAdapterList = new ArrayList<>();
        IssueTableOfContentsAdapter issueTableOfContentsAdapter = new IssueTableOfContentsAdapter(this.issueTableContentsItemViewAdapterList);
        this.recyclerView.setAdapter(issueTableOfContentsAdapter);
    }


    /**
     * Replaces all rows with the given items and rebinds the whole list. onFinishInflate must have
     * run first, since the list and the adapter are created there.
     */
    public void fillListViewWithAdapters(List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        if (!this.issueTableContentsItemViewAdapterList.isEmpty()) {
            this.issueTableContentsItemViewAdapterList.clear();
        }

        this.issueTableContentsItemViewAdapterList.addAll(issueTableContentsItemViewAdapterList);

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Toggles only the progress bar and the list. The offline view keeps whatever visibility it
     * had, so after showOfflineMessage it stays shown.
     */
    public void setProgressVisible(boolean visible) {
        if (visible) {
            progressBar.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both the list and the progress bar so that only the offline view shows.
     */
    public void showOfflineMessage() {
        recyclerView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        offlineView.setVisibility(View.VISIBLE);
    }
}
