/*
 * Shows a table of contents as a vertical RecyclerView of ReaderTableOfContentsItemView rows, with
 * a ProgressBar that can replace the list while content loads. After inflation the list is wired
 * with a touch listener, a vertical linear layout, spacing decoration and an adapter given a list
 * that this view owns. fillViewWithData refills that same list in place and notifies the adapter.
 * Taps are forwarded as positions to a callback held only weakly.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReaderTableOfContentsView extends FrameLayout {

    public interface ReaderTableOfContentsViewCallback {

        /**
         * Method called when user clicked an article
         *
         * @param articleIndex         index of the article selected
         */
        void onArticleClickedAtIndex(final int articleIndex);
    }

    //begin region class members

    private ProgressBar progressBar;

    private RecyclerView recyclerView;

    /**
     * Created once in initializeWidgets and handed to the adapter; later updates only clear and
     * refill this instance and never replace it.
     */
    private List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapter;

    /**
     * Weak, so this view does not keep its callback alive; the caller must hold its own strong
     * reference or clicks stop being delivered.
     */
    private WeakReference<ReaderTableOfContentsViewCallback> readerTableOfContentsViewCallbackWeakReference;

    //end region

    //begin region constructor

    public ReaderTableOfContentsView(final Context context) {

        super(context);
    }

    public ReaderTableOfContentsView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
    }

    public ReaderTableOfContentsView(final Context context, final AttributeSet attrs, final int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    //end region

    //begin region  lifecycle

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        initializeWidgets();
    }

    //end region

    //begin region  instance helpers

    private void initializeWidgets() {

        //region Setup recycler view

        recyclerView = findViewById(R.id.recycler_view);

        // The click listener field is initialised during construction, before onFinishInflate can
        // run, so it is already set when passed here.
        final RecyclerView.OnItemTouchListener itemTouchListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);

        recyclerView.addOnItemTouchListener(itemTouchListener);

        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 10), 1));

        //endregion

        progressBar = findViewById(R.id.progress_bar);

        readerTableOfContentsItemViewAdapter = new ArrayList<>();

        final ReaderTableOfContentsAdapter readerTableOfContentsAdapter = new ReaderTableOfContentsAdapter(readerTableOfContentsItemViewAdapter);

        recyclerView.setAdapter(readerTableOfContentsAdapter);

        // Starting with a reference to null lets onItemClick call get() before any callback is
        // set, without a null check on the reference itself.
        readerTableOfContentsViewCallbackWeakReference = new WeakReference<>(null);
    }

    //end region

    //begin region public helpers

    public void fillViewWithData(@NonNull final List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapter) {

        // Requires inflation to have finished, since the list and recyclerView are created in
        // initializeWidgets; the whole data set is replaced, not merged.
        if (!this.readerTableOfContentsItemViewAdapter.isEmpty()) {

            this.readerTableOfContentsItemViewAdapter.clear();
        }

        this.readerTableOfContentsItemViewAdapter.addAll(readerTableOfContentsItemViewAdapter);

        recyclerView.getAdapter().notifyDataSetChanged();
    }

    public void setReaderTableOfContentsViewCallback(@Nullable final ReaderTableOfContentsViewCallback readerTableOfContentsViewCallback) {

        readerTableOfContentsViewCallbackWeakReference = new WeakReference<>(readerTableOfContentsViewCallback);
    }

    /**
     * Shows either the progress bar or the list, never both at once.
     */
    public void setProgressVisible(final boolean visible) {

        if (visible) {

            this.progressBar.setVisibility(View.VISIBLE);

            this.recyclerView.setVisibility(View.GONE);
        }
        else {

            this.progressBar.setVisibility(View.GONE);

            this.recyclerView.setVisibility(View.VISIBLE);
        }
    }

    //end region

    //begin region  callbacks

    private final @NonNull
    RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {

        @Override
        public void onItemClick(final View view, final int position) {

            // The position reported by RecyclerItemClickListener is passed on unchanged as
            // articleIndex, and is dropped if no callback is set or it has been collected.
            if (readerTableOfContentsViewCallbackWeakReference.get() != null) {

                readerTableOfContentsViewCallbackWeakReference.get().onArticleClickedAtIndex(position);
            }
        }

        // Long presses are ignored.
        @Override
        public void onItemLongClick(final View view, final int position) {

        }
    };

    //end region
}
