/*
 * Shows search results as a grid of issue covers, with a centered progress bar and message over
 * it. onFinishInflate gathers the three children, wires a shared result list into the recycler
 * adapter and attaches the click and scroll listeners. The adapter puts a header row at position 0
 * and an optional loading footer after the results, so list indexes and adapter positions differ
 * by one. Clicks and scrolling to the end are reported through a weakly held
 * ContentSearchViewCallback, which the owner supplies and then answers by pushing data and
 * visibility changes back in.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesVerticalRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.EqualSpacingItemDecoration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ContentSearchView extends ViewGroup {

	// region Attributes

	private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;
	private RecyclerView recyclerView;
	private IssuesVerticalRecyclerAdapter issuesVerticalRecyclerAdapter;
	private GridLayoutManager gridLayoutManager;
	/**
	 * Starts as a reference to null so that get() can be checked before any callback is set; being
	 * weak, it does not keep the callback alive.
	 */
	private WeakReference<ContentSearchViewCallback> contentSearchViewCallbackWeakReference;
	private TextView messageTextView;
	private ProgressBar progressBar;

	// endregion

	// region Constructor
	public ContentSearchView(Context context) {
		// Fields are only set in onFinishInflate, so the view is meant to be inflated from a
		// layout holding the three child ids.
		super(context);
	}

	public ContentSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	// endregion

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// These ids must exist among the inflated children, or later calls on these fields fail.
		messageTextView = findViewById(R.id.message_text_view);
		progressBar = findViewById(R.id.progress_bar);
		recyclerView = findViewById(R.id.recycler_view);
		issueCoverViewAdaptersList = new ArrayList<>();
		// Later data changes fill this same list object rather than replacing it.
		issuesVerticalRecyclerAdapter = new IssuesVerticalRecyclerAdapter(issueCoverViewAdaptersList);
		issuesVerticalRecyclerAdapter.setHeaderTextVisible(true);
		recyclerView.setAdapter(issuesVerticalRecyclerAdapter);
		setupRecyclerView();
		RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
		recyclerView.addOnItemTouchListener(recyclerItemClickListener);
		recyclerView.addOnScrollListener(onScrollListener);
		contentSearchViewCallbackWeakReference = new WeakReference<>(null);
	}

	private void setupRecyclerView() {
		// The column count comes from resources, so it can vary by configuration; the span lookup
		// below captures it.
		final int columnsCount = getResources().getInteger(R.integer.number_of_columns_for_issues);
		gridLayoutManager = new GridLayoutManager(getContext(), columnsCount);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {

				// view type 1 takes a single column, every other type spans the whole row
				if( issuesVerticalRecyclerAdapter.getItemViewType(position) == 1 )
					return 1;
				else
					return columnsCount;
			}
		});
		recyclerView.setLayoutManager(gridLayoutManager);
		final int spacing = Utils.computeSpacingForIssueGridView(getContext());
		// The spacing is computed per context, so margins follow the device.
		EqualSpacingItemDecoration equalSpacingItemDecoration = new EqualSpacingItemDecoration(spacing, 2);
		equalSpacingItemDecoration.setVerticalSpaceShrunk(true);
		recyclerView.addItemDecoration(equalSpacingItemDecoration);
	}

	public void setContentSearchViewCallback(ContentSearchViewCallback contentSearchViewCallback) {
		this.contentSearchViewCallbackWeakReference = new WeakReference<>(contentSearchViewCallback);
	}

	/**
	 * The index is a list index, not an adapter position, and must be in 0..size-1. Nothing is
	 * redrawn here; refreshCoverAtIndex triggers that.
	 */
	public void updateViewAdapterAtIndex( IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter, int index) {
		this.issueCoverViewAdaptersList.set(index, issueCoverViewAdapter);
	}

	public void refreshCoverAtIndex(int index) {
		issuesVerticalRecyclerAdapter.notifyItemChanged(index);
	}

	public IssueCoverView getItemViewAtIndex(int index) {
		// + 1 for the header view
		return (IssueCoverView) Objects.requireNonNull(recyclerView.getLayoutManager()).findViewByPosition(index + 1);
	}

	public void setRecyclerViewVisible(boolean isRecyclerViewVisible) {
		recyclerView.setVisibility(isRecyclerViewVisible ? VISIBLE : GONE);
	}

	public void setHeaderText(String text) {
		issuesVerticalRecyclerAdapter.setHeaderText(text);
	}

	public void setSearchMessage(String message) {
		messageTextView.setText(message);
	}

	public void setSearchMessageVisibility(boolean isVisible) {
		messageTextView.setVisibility(isVisible ? VISIBLE : GONE);
	}

	public boolean isProgressBarVisible() {
		return progressBar.getVisibility() == progressBar.VISIBLE;
	}

	public void setProgressBarVisibility(boolean isVisible) {
		progressBar.setVisibility(isVisible ? VISIBLE : GONE);
		// The message is always the opposite of the spinner: showing the spinner hides the
		// message, and hiding it shows the message.
		messageTextView.setVisibility(progressBar.getVisibility() == progressBar.VISIBLE ? GONE : VISIBLE);
	}

	public void setMoreResultsLoaderShown(boolean isVisible) {
		issuesVerticalRecyclerAdapter.setProgressViewShown(isVisible);
		if( isVisible ) {
			// The footer sits just past the last result: with 10 results it is at position 11
			// (header 0, results 1..10). When layout is being computed the insert notification is
			// skipped.
			if( !recyclerView.isComputingLayout() )
				issuesVerticalRecyclerAdapter.notifyItemInserted(issueCoverViewAdaptersList.size() +1 );}
			else
				issuesVerticalRecyclerAdapter.notifyItemRemoved(issueCoverViewAdaptersList.size() +1 );
	}

	 public void refreshAllAdaptersWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList ) {
		// Clearing and refilling keeps the list instance the adapter was created with; a full
		// data-set change is then signalled because every row may differ.
		if( !this.issueCoverViewAdaptersList.isEmpty() )
			this.issueCoverViewAdaptersList.clear();
		this.issueCoverViewAdaptersList.addAll(issueCoverViewAdaptersList);
		issuesVerticalRecyclerAdapter.notifyDataSetChanged();
	}


	// takes the full given size; the message is limited to 90% of the width
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// The message may take at most 90% of the width, for example 900 of 1000 pixels, and any
		// height, so long text wraps.
		messageTextView.measure( MeasureSpec.makeMeasureSpec(width * 9/10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) );
		progressBar.measure( MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The recycler is forced to the full given size, so it covers the whole view.
		recyclerView.measure( MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		setMeasuredDimension( MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY) );
	}

	@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		int height = bottom - top;

		// progressBar
		int progressBarLeft = (width - progressBar.getMeasuredWidth()) / 2;
		int progressBarTop = (height - progressBar.getMeasuredHeight()) / 2;
		int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
		int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();
		progressBar.layout( progressBarLeft, progressBarTop, progressBarRight, progressBarBottom );

		// message
		int messageTextViewLeft = (width - messageTextView.getMeasuredWidth()) / 2;
		int messageTextViewTop = (height - messageTextView.getMeasuredHeight()) / 2;
		int messageTextViewRight = messageTextViewLeft + messageTextView.getMeasuredWidth();
		int messageTextViewBottom = messageTextViewTop + messageTextView.getMeasuredHeight();
		messageTextView.layout( messageTextViewLeft, messageTextViewTop, messageTextViewRight, messageTextViewBottom );

		// recyclerview
		int recyclerViewLeft = 0;
		int recyclerViewTop = 0;
		int recyclerViewRight = recyclerViewLeft + recyclerView.getMeasuredWidth();
		int recyclerViewBottom = recyclerViewTop + recyclerView.getMeasuredHeight();
		recyclerView.layout( recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom );
			}
		private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
		@Override
		public void onItemClick(View view, int position) {
			// Positions map back to list indexes by subtracting one: with 5 results, position 3
			// reports index 2, and position 6 (the footer) is ignored.
			if( position == 0 )
				return; // we've clicked on the header
			if( position > issueCoverViewAdaptersList.size() )
				return; // we've clicked on the loading footer
			if( contentSearchViewCallbackWeakReference.get() != null )
				contentSearchViewCallbackWeakReference.get().onSearchResultClickedAtIndex( position -1 );
			}
		@Override
		public void onItemLongClick(View view, int position) { }
	};

	private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			// While the loading footer is shown, a request for more is already pending, so no new
			// one is sent.
			if( issuesVerticalRecyclerAdapter.isProgressViewShown() ) return;

			// the loader is not currently displayed
			// let's see if we scrolled bottom
			if( contentSearchViewCallbackWeakReference.get() == null )
				return;

			int visibleItemCount = gridLayoutManager.getChildCount();
			int totalItemCount = gridLayoutManager.getItemCount();
			int pastVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

			// The end is reached when the first visible position plus the visible child count
			// reaches the total: 20 + 8 >= 28 fires. Because the total includes the header, this
			// fires once the last rows come into view, and it fires again on each scroll event
			// until the footer is shown.
			if (pastVisibleItems + visibleItemCount >= totalItemCount) {
				//End of list
				contentSearchViewCallbackWeakReference.get().onScrollBottomReached();
			}
		}
	};

	/**
	 * Implemented by the owner of the view; positions passed to it are list indexes without the
	 * header.
	 */
	public interface ContentSearchViewCallback {
		void onScrollBottomReached();
		void onSearchResultClickedAtIndex(int position);
	}
}
