/*
 * Pull-to-refresh feed list that shows RssFeedItemViewAdapter rows in a grid and forwards
 * refreshes, row taps, comment taps and reaching the end of the list to one RssFeedViewCallback.
 * initView, run from onFinishInflate, builds the grid, the listeners and the list adapter. The row
 * list it creates is handed to RssFeedListVerticalAdapter once, and updateAdaptersWithData later
 * refills it in place. An optional loading footer sits after the last row, and the callback is
 * held weakly, so each listener checks it before calling.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melvarex.adapters.RssFeedListVerticalAdapter;
import com.melvarex.helpers.RssCellStyleHelper;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RssFeedView extends SwipeRefreshLayout {

    private RecyclerView recyclerView;
    private List<RssFeedItemViewAdapter> rssFeedItemViewAdaptersList;
    private GridLayoutManager gridLayoutManager;
    private boolean endlessScrollActivated;
    private RssFeedListVerticalAdapter rssFeedListVerticalAdapter;
    /**
     * Starts empty in initView; every listener returns without effect while it holds nothing.
     */
    private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;

    public interface RssFeedViewCallback {
        void onListRefreshed();
        void onItemClickedAtIndex(int position);
        void onCommentsClickedAtIndex(int position);
        void onScrollBottomReached();
    }

    public RssFeedView(Context context) {
        super(context);
    }

    public RssFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        setOnRefreshListener(onRefreshListener);
        setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        boolean isTablet = getResources().getBoolean(R.bool.deviceIsATablet);
        boolean isInPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The span lookup reads rssFeedListVerticalAdapter only when asked, which works because
        // the grid asks for spans only once the adapter is set further down.
        this.gridLayoutManager = setUpGridLayoutManager(isTablet, isInPortrait);

        this.recyclerView.setLayoutManager(this.gridLayoutManager);
        // Equal spacing is added on phones and in tablet landscape only; the tablet portrait
        // layout, with its full-width rows, gets none.
        if (!isTablet || !isInPortrait) {
            this.recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), 2));
        }

        RecyclerItemClickListener touchListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        this.recyclerView.addOnItemTouchListener(touchListener);
        this.recyclerView.addOnScrollListener(onScrollListener);

        // This list is shared with the list adapter, so it must be changed in place rather than
        // replaced.
        this.rssFeedItemViewAdaptersList = new ArrayList<>();
        this.rssFeedListVerticalAdapter = new RssFeedListVerticalAdapter(this.rssFeedItemViewAdaptersList, onCommentsClickListener);
        this.recyclerView.setAdapter(this.rssFeedListVerticalAdapter);
        this.rssFeedViewCallbackWeakReference = new WeakReference<>(null);
    }

    private GridLayoutManager setUpGridLayoutManager(final boolean isTablet, final boolean isInPortrait) {
        final int columnsCount = getResources().getInteger(R.integer.standard_number_of_columns);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (rssFeedListVerticalAdapter.getItemViewType(position)) {
                    // progress view type spans the full row
                    case 4:
                        return columnsCount;
                    default: {
                        // In tablet portrait, positions 0, 7, 14 and so on fill a whole row; with
                        // two columns, position 0 is full width, positions 1 to 6 form three rows
                        // of two, then 7 is full width again.
                        if (isTablet && isInPortrait) {
                            if (position % 7 == 0) {
                                return columnsCount;
                            } else {
                                return 1;
                            }
                        } else {
                            return 1;
                        }
                    }
                }
            }
        });
        return gridLayoutManager;
    }

    public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback) {
        this.rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
    }

    public void setEndlessScrollActivated(boolean activated) {
        this.endlessScrollActivated = activated;
    }

    public void updateAdaptersWithData(List<RssFeedItemViewAdapter> rssFeedItemViewAdaptersList, RssCellStyleHelper rssCellStyleHelper) {
        if (!this.rssFeedItemViewAdaptersList.isEmpty()) {
            this.rssFeedItemViewAdaptersList.clear();
        }
        // The style helper is set before the refill so that every row rebound by the full
        // notifyDataSetChanged uses it.
        this.rssFeedListVerticalAdapter.setRssCellStyleHelper(rssCellStyleHelper);
        this.rssFeedItemViewAdaptersList.addAll(rssFeedItemViewAdaptersList);
        this.rssFeedListVerticalAdapter.notifyDataSetChanged();

    }

    public boolean isListRefreshing() {
        return isRefreshing();
    }

    public void setListRefreshing(boolean listRefreshing) {
        setRefreshing(listRefreshing);
    }

    public boolean isListEndlessProgressShown() {
        return this.rssFeedListVerticalAdapter.isProgressViewShown();
    }

    /**
     * The footer takes the index just after the last row, which is why size() is the position
     * notified.
     */
    public void setEndlessProgressShown(boolean listEndlessProgressShown) {
        this.rssFeedListVerticalAdapter.setProgressViewShown(listEndlessProgressShown);
        if (listEndlessProgressShown) {
            // RecyclerView throws IllegalStateException if it is notified while computing layout,
            // so the insert notice is skipped then; the flag on the adapter is still set.
            if (!this.recyclerView.isComputingLayout()) {
                this.rssFeedListVerticalAdapter.notifyItemInserted(this.rssFeedItemViewAdaptersList.size());
            }
        } else {
            this.rssFeedListVerticalAdapter.notifyItemRemoved(this.rssFeedItemViewAdaptersList.size());
        }
    }

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {

        @Override
        public void onItemClick(View view, int position) {
            if (rssFeedViewCallbackWeakReference.get() == null || position >= rssFeedItemViewAdaptersList.size()) {
                return; // no callback, or the loading footer was clicked
            }
            rssFeedViewCallbackWeakReference.get().onItemClickedAtIndex(position);
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }

    };

    private final OnRefreshListener onRefreshListener = () -> {
        if (rssFeedViewCallbackWeakReference.get() == null) {
            return;
        }
        rssFeedViewCallbackWeakReference.get().onListRefreshed();
    };

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (endlessScrollActivated &&
                    !isRefreshing() &&
                    rssFeedViewCallbackWeakReference.get() != null) {

                int visibleItemCount = gridLayoutManager.getChildCount();
                int totalItemCount = gridLayoutManager.getItemCount();
                int firstVisibleItemPosition = gridLayoutManager.findFirstVisibleItemPosition();
                // Fires when the last visible position reaches the item count, which includes the
                // footer when shown; 5 visible items from position 15 of 20 give 20 >= 20. Nothing
                // here debounces it, so every scroll event in that state calls
                // onScrollBottomReached again.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    rssFeedViewCallbackWeakReference.get().onScrollBottomReached();
                }
            }
        }
    };

    /**
     * Handed to the list adapter for comment taps; the tapped view must carry its row position as
     * integer text under view_tag_key.
     */
    private final View.OnClickListener onCommentsClickListener = view -> {
        if (rssFeedViewCallbackWeakReference.get() == null) {
            return;
        }

        rssFeedViewCallbackWeakReference.get().onCommentsClickedAtIndex(Integer.parseInt(view.getTag(R.string.view_tag_key).toString()));
    };
}
