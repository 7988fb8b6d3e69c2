/*
 * Binds a table-of-contents list in which every entry uses one row layout, filled from the entry
 * at the same index of the constructor's list.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueTableContentsItemView;

import java.util.List;

public class IssueTableOfContentsAdapter extends RecyclerView.Adapter<IssueTableContentsItemView.IssueTableContentsItemViewHolder> {

    /**
     * Held by reference, not copied. Changes to the caller's list show up on the next count or
     * bind once the RecyclerView is told of them.
     */
    private final List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList;

    public IssueTableOfContentsAdapter(@NonNull List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> issueTableContentsItemViewAdapterList) {
        this.issueTableContentsItemViewAdapterList = issueTableContentsItemViewAdapterList;
    }

    @NonNull
    @Override
    public IssueTableContentsItemView.IssueTableContentsItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only one view type exists, so viewType is ignored and every holder wraps the same
        // layout.
        IssueTableContentsItemView issueTableContentsItemView = (IssueTableContentsItemView) LayoutInflater.from(parent.getContext()).inflate(R.layout.issue_table_contents_item_layout, parent, false);
        return new IssueTableContentsItemView.IssueTableContentsItemViewHolder(issueTableContentsItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull IssueTableContentsItemView.IssueTableContentsItemViewHolder holder, int position) {
        IssueTableContentsItemView issueTableContentsItemView = holder.getIssueTableContentsItemView();
        issueTableContentsItemView.fillViewWithData(this.issueTableContentsItemViewAdapterList.get(position));
    }

    @Override
    public int getItemCount() {
        return this.issueTableContentsItemViewAdapterList.size();
    }
}
