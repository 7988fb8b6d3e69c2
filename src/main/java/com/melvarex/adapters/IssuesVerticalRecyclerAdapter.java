/*
 * Shows issue covers in a grid-style list that can start with a text header row and end with a
 * loading row. Two flags shape the positions: the header flag shifts every cover down by one, and
 * the progress flag adds the loader after the last cover. getItemViewType, getItemCount and
 * onBindViewHolder all follow this layout, and binding subtracts the header offset to reach the
 * index in the cover list.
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

import java.util.List;

public class IssuesVerticalRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {
    private final static int VIEW_TYPE_HEADER = 0;
    public final static int VIEW_TYPE_COVER = 1;
    private final static int VIEW_TYPE_LOADER = 2;

    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    /**
     * Shown in the header row's count text view and read at bind time, so it can be set before or
     * after the header flag.
     */
    private String headerText;
    private boolean isHeaderTextVisible;

    /**
     * This flag affects only the count. getItemViewType types the slot after the last cover as the
     * loader either way, but that slot exists only while the flag is set.
     */
    private boolean isProgressViewShown;

    public IssuesVerticalRecyclerAdapter(@NonNull List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    public void setHeaderTextVisible(boolean headerTextVisible) {
        isHeaderTextVisible = headerTextVisible;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public void setProgressViewShown(boolean progressViewShown) {
        isProgressViewShown = progressViewShown;
    }

    public boolean isProgressViewShown() {
        return isProgressViewShown;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 4 covers with both header and loader give a count of 6. Position 0 is the
        // header, positions 1 to 4 are covers, and position 5 is the loader.
        if (isHeaderTextVisible) {
            if (position == 0) {
                return VIEW_TYPE_HEADER;
            } else
                return position == this.issueCoverViewAdaptersList.size() + 1 ? VIEW_TYPE_LOADER : VIEW_TYPE_COVER;
        } else {
            return position == this.issueCoverViewAdaptersList.size() ? VIEW_TYPE_LOADER : VIEW_TYPE_COVER;
        }
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (viewType == VIEW_TYPE_HEADER) {
            itemView = layoutInflater.inflate(R.layout.search_count_layout, parent, false);
            return new IssueCoverView.IssueViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_LOADER) {
            itemView = layoutInflater.inflate(R.layout.item_loading, parent, false);
            return new IssueCoverView.IssueViewHolder(itemView);
        } else {
            IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);

            //76.4% of the grid item width
            int coverWidth = (int) (76.4 * (parent.getMeasuredWidth() / parent.getContext().getResources().getInteger(R.integer.number_of_columns_for_issues)) / 100);
            // This uses the same sizing as the issue details grid: 76.4% of one column's width,
            // with the height set to 1.6180339887 times that width. Both come out as 0 if the list
            // is unmeasured.
            issueCoverView.setMinimumWidth(coverWidth);
            issueCoverView.setMinimumHeight((int) (coverWidth * 1.6180339887));
            issueCoverView.setContentCentered(true);

            return new IssueCoverView.IssueViewHolder(issueCoverView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull IssueCoverView.IssueViewHolder holder, int position) {
        // The loader row has no binding and shows only its layout.
        if (holder.getItemViewType() == VIEW_TYPE_HEADER) {
            TextView textView = holder.itemView.findViewById(R.id.count_text_view);
            textView.setText(headerText);
        } else if (holder.getItemViewType() == VIEW_TYPE_COVER) {
            if (isHeaderTextVisible) {
                // With the header at position 0, adapter position 3 maps to list index 2. The
                // cover tag below then holds the list index, not the adapter position.
                position -= 1;
            }
            IssueCoverView issueCoverView = holder.getIssueCoverView();
            issueCoverView.fillViewWithData(this.issueCoverViewAdaptersList.get(position));
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @Override
    public int getItemCount() {
        return this.issueCoverViewAdaptersList.size() + (isHeaderTextVisible ? 1 : 0) + (isProgressViewShown ? 1 : 0);
    }
}
