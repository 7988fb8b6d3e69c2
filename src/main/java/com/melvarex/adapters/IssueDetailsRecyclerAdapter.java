/*
 * Builds an issue details screen from one mixed list holding a detail header, text section titles
 * and issue covers. The Java type of each entry picks its row kind, and onBindViewHolder casts the
 * entry back to that type. The header callback is kept on the adapter and attached to the header
 * view at each bind.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsHeaderView;

import java.util.List;

public class IssueDetailsRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {
    public static final int VIEW_TYPE_HEADER = 0;
    public static final int VIEW_TYPE_LIST_HEADER = 1;
    public static final int VIEW_TYPE_COVER = 2;

    /**
     * List order is screen order. Any entry that is neither a HeaderViewAdapter nor a String is
     * typed as a cover and cast to IssueCoverViewAdapter when bound.
     */
    private final List<Object> dataList;
    /**
     * May be null or set after construction. It is read at bind time, so only headers bound after
     * the setter call receive it.
     */
    private IssueDetailsHeaderView.HeaderViewCallback headerViewCallback;

    public IssueDetailsRecyclerAdapter(@NonNull List<Object> dataList) {
        this.dataList = dataList;
    }

    public void setHeaderViewCallback(IssueDetailsHeaderView.HeaderViewCallback headerViewCallback) {
        this.headerViewCallback = headerViewCallback;
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (dataList.get(position) instanceof IssueDetailsHeaderView.HeaderViewAdapter) {
            return VIEW_TYPE_HEADER;
        } else if (dataList.get(position) instanceof String) {
            return VIEW_TYPE_LIST_HEADER;
        } else {
            return VIEW_TYPE_COVER;
        }
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            IssueDetailsHeaderView issueDetailsHeaderView = (IssueDetailsHeaderView) layoutInflater.inflate(R.layout.issue_details_header_layout, parent, false);
            // The header's minimum height matches the list's measured height at creation, so the
            // header fills the visible area. An unmeasured parent gives 0.
            issueDetailsHeaderView.setMinimumHeight(parent.getMeasuredHeight());
            itemView = issueDetailsHeaderView;
            return new IssueCoverView.IssueViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_LIST_HEADER) {
            View headerView = layoutInflater.inflate(R.layout.issue_details_list_header_layout, parent, false);
            return new IssueCoverView.IssueViewHolder(headerView);
        } else {
            IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);

            //76.4% of the grid item width
            int coverWidth = (int) (76.4 * (parent.getMeasuredWidth() / parent.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues)) / 100);
            // Example: a 1080-pixel-wide list with 3 columns gives 1080 / 3 = 360 by integer
            // division, then 76.4 * 360 / 100 = 275.04, truncated to 275. The next line then gives
            // 275 * 1.6180339887 = 444.96, truncated to 444.
            issueCoverView.setMinimumWidth(coverWidth);
            issueCoverView.setMinimumHeight((int) (coverWidth * 1.6180339887));
            issueCoverView.setContentCentered(true);

            return new IssueCoverView.IssueViewHolder(issueCoverView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull IssueCoverView.IssueViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            IssueDetailsHeaderView issueDetailsHeaderView = (IssueDetailsHeaderView) holder.itemView;
            issueDetailsHeaderView.setHeaderViewCallback(this.headerViewCallback);
            // The callback is attached before the data is bound, so the header has it during
            // binding.
            issueDetailsHeaderView.bindAdapterToView((IssueDetailsHeaderView.HeaderViewAdapter) dataList.get(position));
        } else if (getItemViewType(position) == VIEW_TYPE_LIST_HEADER) {
            ((TextView) holder.itemView.findViewById(R.id.header_text_view)).setText((String) dataList.get(position));
        } else if (getItemViewType(position) == VIEW_TYPE_COVER) {
            IssueCoverView issueCoverView = holder.getIssueCoverView();
            issueCoverView.fillViewWithData((IssueCoverView.IssueCoverViewAdapter) dataList.get(position));
            // Both tags hold the raw list position, which counts the header and title rows above
            // the cover, not the cover's index among covers alone.
            issueCoverView.setTag(R.string.view_tag_key, position);
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        }
    }
}
