/*
 * Hosts a grid RecyclerView for search details and a floating button that acts as back.
 * onFinishInflate sets up the grid spans, routes item taps and adds equal spacing, and callbacks
 * go through a weakly held reference. The item at position 0 is treated as the header: it spans
 * the full width when its view type is not 1, it ignores taps, and getHeaderView fetches it from
 * the layout manager.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.lang.ref.WeakReference;

public class SearchDetailsLayout extends FrameLayout {

    private RecyclerView recyclerView;

    public interface SearchDetailsLayoutCallback {
        void onItemClickedAtIndex(int position);

        void onBackButtonPressed();
    }

    /**
     * Held weakly and initialized to an empty reference at the end of onFinishInflate, so taps
     * before a callback is set are ignored.
     */
    private WeakReference<SearchDetailsLayoutCallback> searchDetailsLayoutCallbackWeakReference;

    public SearchDetailsLayout(Context context) {
        super(context);
    }

    public SearchDetailsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(view -> {
            if (searchDetailsLayoutCallbackWeakReference.get() != null)
                searchDetailsLayoutCallbackWeakReference.get().onBackButtonPressed();
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        // The column count comes from resources, so it can differ by configuration. The span
        // lookup below captures it.
        final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Asks the adapter for the view type, so an adapter must be set on the
                // RecyclerView before the grid lays out items.
                int viewType = recyclerView.getAdapter().getItemViewType(position);

                if (viewType == 1)
                    return 1; // Each cover view takes only one column
                return columnsCount; // Other views span the whole width
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);

        // Item taps go to onRecycledItemClickListener, which filters out the header and forwards
        // the rest.
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        int spacingForIssueGridView = Utils.computeSpacingForIssueGridView(getContext());

        EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(spacingForIssueGridView, 2);
        recyclerView.addItemDecoration(equalSpacingItemDecoration);

        // Set after the listeners are attached, but before any tap can reach them.
        searchDetailsLayoutCallbackWeakReference = new WeakReference<>(null);
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Position 0 holds the header view
            if (position == 0) return;
            // The adapter position is passed on unchanged, so index 1 is the first item after the
            // header.
            if (searchDetailsLayoutCallbackWeakReference.get() != null)
                searchDetailsLayoutCallbackWeakReference.get().onItemClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    public void setSearchDetailsLayoutCallback(SearchDetailsLayoutCallback callback) {
        searchDetailsLayoutCallbackWeakReference = new WeakReference<>(callback);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SearchDetailsHeaderView getHeaderView() {
        // Returns null when position 0 is not currently laid out, for example after it has
        // scrolled off screen. The cast assumes that the view at position 0 is a
        // SearchDetailsHeaderView.
        return (SearchDetailsHeaderView) recyclerView.getLayoutManager().findViewByPosition(0);
    }

}
