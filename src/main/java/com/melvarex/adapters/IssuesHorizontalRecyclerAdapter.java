/*
 * Shows a horizontal row of issue covers, optionally followed by one shortcut tile after the last
 * cover. The shortcut flag adds one to the item count, and the position equal to the list size is
 * typed as the shortcut. Only cover rows are bound with data. Both kinds of tile are sized from
 * the list's measured height at creation.
 */
package com.melvarex.adapters;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.ShortcutCoverView;

import java.util.List;

public class IssuesHorizontalRecyclerAdapter extends RecyclerView.Adapter<IssueCoverView.IssueViewHolder> {
    private final static int TYPE_COVER = 1;
    private final static int TYPE_SHORTCUT = 2;

    private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
    /**
     * This flag is read by both the item count and holder creation. When it is false, no position
     * reaches the list size, so the shortcut type is never requested.
     */
    private boolean isShortcutViewShown;

    public IssuesHorizontalRecyclerAdapter(@NonNull List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList) {
        this.issueCoverViewAdaptersList = issueCoverViewAdaptersList;
    }

    public void setShortcutViewShown(boolean shortcutViewShown) {
        isShortcutViewShown = shortcutViewShown;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 covers and the shortcut shown, the count is 6 and position 5 is the
        // shortcut.
        return position == this.issueCoverViewAdaptersList.size() ? TYPE_SHORTCUT : TYPE_COVER;
    }

    @NonNull
    @Override
    public IssueCoverView.IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        if (isShortcutViewShown && viewType == TYPE_SHORTCUT) {
            ShortcutCoverView shortcutCoverView = (ShortcutCoverView) layoutInflater.inflate(R.layout.shortcut_cover_layout, parent, false);
            // Width is the row height divided by 1.6180339887. For example, a 500-pixel-tall row
            // gives 500 / 1.618... = 309.02, truncated to 309. An unmeasured parent gives 0 for
            // both dimensions.
            shortcutCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / 1.6180339887));
            shortcutCoverView.setMinimumHeight(parent.getMeasuredHeight());
            return new ShortcutCoverView.ShortcutCoverViewHolder(shortcutCoverView);
        } else {
            IssueCoverView issueCoverView = (IssueCoverView) layoutInflater.inflate(R.layout.issue_cover_layout, parent, false);
            issueCoverView.setMinimumWidth((int) (parent.getMeasuredHeight() / 1.6180339887));
            issueCoverView.setMinimumHeight(parent.getMeasuredHeight());

            return new IssueCoverView.IssueViewHolder(issueCoverView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull IssueCoverView.IssueViewHolder holder, int position) {
        // The shortcut tile is never bound, so it shows only what its layout holds.
        if (holder.getItemViewType() == TYPE_COVER) {
            IssueCoverView issueCoverView = holder.getIssueCoverView();
            issueCoverView.fillViewWithData(this.issueCoverViewAdaptersList.get(position));
            issueCoverView.setCoverLayerViewTag(String.valueOf(position));
        }
    }

    @Override
    public int getItemCount() {
        return this.issueCoverViewAdaptersList.size() + (isShortcutViewShown ? 1 : 0);
    }
}
