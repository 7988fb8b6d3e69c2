/*
 * A RecyclerView that shows an issue's header followed by a grid of covers, with all of its setup
 * done when inflation finishes. It owns the list of item models handed to
 * IssueDetailsRecyclerAdapter; callers fill the list through getViewAdaptersList, then call
 * updateViews or refreshCoverAtIndex to redraw. Item taps reach the weakly held callback only when
 * the tapped view is an IssueCoverView, while header button presses go to the adapter's header
 * callback.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssueDetailsRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class IssueDetailsLayout extends RecyclerView {

    public interface IssueDetailsLayoutCallback {
        void onItemClickedAtIndex(int index);
    }

    private WeakReference<IssueDetailsLayoutCallback> issueDetailsLayoutCallbackWeakReference;

    private List<Object> viewAdaptersList;
    private IssueDetailsRecyclerAdapter issueDetailsListAdapter;

    public IssueDetailsLayout(Context context) {
        super(context);
    }

    public IssueDetailsLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public IssueDetailsLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The column count comes from resources. With 3 columns, for example, each type-2 item
        // takes a third of a row and every other item takes a whole row.
        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
        viewAdaptersList = new ArrayList<>();
        issueDetailsListAdapter = new IssueDetailsRecyclerAdapter(viewAdaptersList);
        setAdapter(issueDetailsListAdapter);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), columnsCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 2 takes a single column, every other type spans the full row
                if (issueDetailsListAdapter.getItemViewType(position) == 2) {
                    return 1;
                } else {
                    return columnsCount;
                }
            }
        });
        setLayoutManager(layoutManager);
        addOnItemTouchListener(new RecyclerItemClickListener(getContext(), onRecycledItemClickListener));
        int issueGridSpacing = Utils.computeSpacingForIssueGridView(getContext());
        addItemDecoration(new EqualSpacingItemDecoration(issueGridSpacing, 2));
        // A reference to null lets the tap listener call get() safely before any callback is set.
        issueDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    public List<Object> getViewAdaptersList() {
        return viewAdaptersList;
    }

    public void setHeaderViewCallback(IssueDetailsHeaderView.HeaderViewCallback headerViewCallback) {
        issueDetailsListAdapter.setHeaderViewCallback(headerViewCallback);
    }

    public void updateViews() {
        issueDetailsListAdapter.notifyDataSetChanged();
    }

    public void setIssueDetailsLayoutCallback(IssueDetailsLayoutCallback issueDetailsLayoutCallback) {
        issueDetailsLayoutCallbackWeakReference = new WeakReference<>(issueDetailsLayoutCallback);
    }

    /**
     * Assumes position 0 holds the header view. The result is null while that position has no view
     * attached, for example after it scrolls off screen.
     */
    public IssueDetailsHeaderView getHeaderView() {
        return (IssueDetailsHeaderView) Objects.requireNonNull(getLayoutManager()).findViewByPosition(0);
    }

    /**
     * Returns null both for the header's index and for any position that currently has no attached
     * view.
     */
    public IssueCoverView getIssueCoverViewAtIndex(final int index) {

        // Index 0 is header
        if (index == 0) {
            return null;
        }

        return (IssueCoverView) Objects.requireNonNull(getLayoutManager()).findViewByPosition(index);
    }

    public void refreshCoverAtIndex(final int index) {
        issueDetailsListAdapter.notifyItemChanged(index);
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Non-cover items, such as the header, are ignored. The adapter position is passed on
            // unchanged, so the first cover has index 1.
            if (!(view instanceof IssueCoverView)) {
                return;
            }

            if (issueDetailsLayoutCallbackWeakReference.get() != null) {
                issueDetailsLayoutCallbackWeakReference.get().onItemClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };
}
