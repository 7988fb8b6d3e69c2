/*
 * RecyclerView-backed list of article rows that tracks a highlighted row and reports taps.
 * onFinishInflate wires a linear layout manager, a touch listener and an adapter built over
 * articleListItemViewAdapterList. That list object is never replaced, so fillViewWithData refills
 * it in place. Highlight state lives in each row's isSelected flag: highlightCurrentListItem reads
 * it after a fill, and selectArticleFromListViewAtPosition rewrites it. Taps go to a weakly held
 * ReflowArticlesListViewCallback, so its owner must keep it alive.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.reader.reflow.ReflowArticleListItemView.ArticleListItemViewAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReflowArticlesListView extends FrameLayout {

    private RecyclerView recyclerView;

    private LinearLayoutManager linearLayoutManager;
    private ReflowArticleListAdapter reflowArticleListAdapter;

    private List<ArticleListItemViewAdapter> articleListItemViewAdapterList;

    /**
     * A reference to null until a callback is set, so onItemClick can call get() without a
     * separate null check on the reference.
     */
    private WeakReference<ReflowArticlesListViewCallback> reflowArticlesListViewCallbackWeakReference;

    public ReflowArticlesListView(Context context) {
        super(context);
    }

    public ReflowArticlesListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowArticlesListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        recyclerView = findViewById(R.id.recycler_view);

        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Field initialisers run before onFinishInflate, so the onRecycledItemClickListener field
        // below is already assigned when it is passed here.
        RecyclerItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener(getContext(), this.onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(onRecycledItemClickListener);

        articleListItemViewAdapterList = new ArrayList<>();
        // The list handed to the adapter here is the same instance that fillViewWithData later
        // clears and refills.
        reflowArticleListAdapter = new ReflowArticleListAdapter(articleListItemViewAdapterList);
        recyclerView.setAdapter(reflowArticleListAdapter);

        reflowArticlesListViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setReflowArticlesListViewCallback(@Nullable ReflowArticlesListViewCallback reflowArticlesListViewCallback) {
        reflowArticlesListViewCallbackWeakReference = new WeakReference<>(reflowArticlesListViewCallback);
    }

    /* ---------------------------------- */
    /* public methods definition */
    /* ---------------------------------- */
    public void fillViewWithData(@NonNull List<ArticleListItemViewAdapter> articleListItemViewAdapterList) {
        // clear existing data
        if (!this.articleListItemViewAdapterList.isEmpty()) {
            this.articleListItemViewAdapterList.clear();
        }

        // Rows are copied into the owned list, so the caller's list can change afterwards without
        // affecting what is shown.
        this.articleListItemViewAdapterList.addAll(articleListItemViewAdapterList);
        this.reflowArticleListAdapter.notifyDataSetChanged();

        // highlight current articles list item
        highlightCurrentListItem();
    }

    private void highlightCurrentListItem() {
        // If no row is flagged, the position stays 0; if several are, the last flagged one is
        // used.
        int selectedArticlePosition = 0;
        for (int i = 0; i < articleListItemViewAdapterList.size(); i++) {
            if (articleListItemViewAdapterList.get(i).isSelected) {
                selectedArticlePosition = i;
            }
        }

        reflowArticleListAdapter.notifyDataSetChanged();

        int finalSelectedArticlePosition = selectedArticlePosition;
        // Posted so the scroll runs after layout, when getMeasuredHeight is known; a height of 900
        // places the selected row 300 pixels below the top.
        post(() -> {
            int offset = getMeasuredHeight() / 3;
            linearLayoutManager.scrollToPositionWithOffset(finalSelectedArticlePosition, offset);
        });
    }

    public void selectArticleFromListViewAtPosition(final int articlePosition, final boolean scroll) {
        // The loop finds the last flagged row while clearing every flag, so afterwards only
        // articlePosition is selected; with no previous flag, row 0 is simply rebound.
        int previousSelectionIndex = 0;
        for (int i = 0; i < articleListItemViewAdapterList.size(); i++) {
            if (articleListItemViewAdapterList.get(i).isSelected) {
                previousSelectionIndex = i;
            }

            articleListItemViewAdapterList.get(i).isSelected = false;
        }

        // list.get throws IndexOutOfBoundsException if articlePosition is outside the rows.
        articleListItemViewAdapterList.get(articlePosition).isSelected = true;
        // Only the old and new rows are rebound, rather than the whole list.
        reflowArticleListAdapter.notifyItemChanged(previousSelectionIndex);
        reflowArticleListAdapter.notifyItemChanged(articlePosition);

        if (scroll) {
            // Posted so the smooth scroll starts after the pending row updates have been queued.
            post(() -> {
                linearLayoutManager.smoothScrollToPosition(recyclerView, new RecyclerView.State(), articlePosition);
            });
        }
    }

    /* ---------------------------------- */
    /* articles list recycler view item click */
    /* ---------------------------------- */
    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {

        @Override
        public void onItemClick(View view, int articlePosition) {
            // The tapped adapter position is passed on unchanged; nothing happens if no callback
            // is set or it has been collected.
            if (reflowArticlesListViewCallbackWeakReference.get() != null) {
                reflowArticlesListViewCallbackWeakReference.get().onArticleClicked(articlePosition);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    /* ---------------------------------- */
    /* Articles list View callback interface */
    /* ---------------------------------- */
    public interface ReflowArticlesListViewCallback {

        void onArticleClicked(final int articlePosition);
    }
}
