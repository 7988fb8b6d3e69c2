/*
 * Shows bookmarks as a grid in a RecyclerView, or a centered empty-state card with a title and
 * description when there are none. onFinishInflate finds the inflated children and builds the grid
 * manager and adapter around one shared list, so it must run before fillContentsGridViewWithData,
 * which refills that list and switches which children are visible. Item taps and delete-button
 * taps go to a callback held through a weak reference, and nothing is sent while it is unset or
 * collected. onMeasure sizes the card from its text heights; onLayout places it at the
 * golden-ratio point while the list fills the whole view.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.BookmarksAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BookmarksView extends ViewGroup {
    /**
     * Set to an empty reference in onFinishInflate, so get() returns null until
     * setBookmarksViewCallback is called; the click listeners check for that null.
     */
    private WeakReference<BookmarksViewCallback> bookmarksViewCallbackWeakReference;

    // layout elements
    private View cardView;
    private TextView emptyViewTitleTextView;
    private TextView emptyViewDescriptionTextView;
    private RecyclerView recyclerView;

    // data
    private List<BookmarkItemView.BookmarkItemViewAdapter> bookmarkItemViewAdapterList;
    private BookmarksAdapter bookmarksAdapter;

    public BookmarksView(Context context) {
        super(context);
    }

    public BookmarksView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarksView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        cardView = findViewById(R.id.card_view);

        emptyViewTitleTextView = findViewById(R.id.empty_view_title_text_view);
        emptyViewDescriptionTextView = findViewById(R.id.empty_view_description_text_view);

        recyclerView = findViewById(R.id.recycler_view);
        // Phones in portrait get no span lookup, so there every item, header or not, takes exactly
        // one column.
        final GridLayoutManager mLayoutManager = new GridLayoutManager(this.getContext(), this.getResources().getInteger(R.integer.standard_number_of_columns));
        if (this.getResources().getBoolean(R.bool.deviceIsATablet) || this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // header items take the full row width
            mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A header spans every column and so fills its own row; for example, with 3
                    // columns a header gets span 3 and each bookmark gets 1.
                    if (bookmarkItemViewAdapterList.get(position).isHeader) {
                        return getResources().getInteger(R.integer.standard_number_of_columns);
                    }

                    return 1;
                }
            });
        }

        recyclerView.setLayoutManager(mLayoutManager);
        // Taps are caught by a touch listener on the whole RecyclerView, and the position it
        // reports is passed on as the bookmark index.
        final RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        bookmarkItemViewAdapterList = new ArrayList<>();
        // The adapter wires onClickListener to the delete buttons, which read the item index back
        // from each button's tag.
        bookmarksAdapter = new BookmarksAdapter(bookmarkItemViewAdapterList, onClickListener);
        recyclerView.setAdapter(bookmarksAdapter);

        // An empty reference instead of null lets the listeners call get() before any callback has
        // been set.
        bookmarksViewCallbackWeakReference = new WeakReference<>(null);

    }

    final private RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            if (bookmarksViewCallbackWeakReference.get() != null) {
                bookmarksViewCallbackWeakReference.get().onBookmarkClickedAtIndex(position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    final private OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (bookmarksViewCallbackWeakReference.get() != null) {
                // The tag stored under view_tag_key is turned into text and parsed; a missing tag
                // or a non-numeric value makes this throw instead of reaching the callback.
                bookmarksViewCallbackWeakReference.get().onDeleteButtonClickedAtIndex(Integer.parseInt(view.getTag(R.string.view_tag_key).toString()));
            }
        }
    };

    /**
     * Visibility is switched before the data changes: an empty list hides the grid and shows the
     * card and both texts, and onLayout positions the card only while it is visible.
     */
    public void fillContentsGridViewWithData(List<BookmarkItemView.BookmarkItemViewAdapter> items) {
        if (items.isEmpty()) {
            recyclerView.setVisibility(GONE);

            cardView.setVisibility(VISIBLE);
            emptyViewTitleTextView.setVisibility(VISIBLE);
            emptyViewDescriptionTextView.setVisibility(VISIBLE);
        } else {
            recyclerView.setVisibility(VISIBLE);

            cardView.setVisibility(GONE);
            emptyViewTitleTextView.setVisibility(GONE);
            emptyViewDescriptionTextView.setVisibility(GONE);
        }

        if (!bookmarkItemViewAdapterList.isEmpty()) {
            bookmarkItemViewAdapterList.clear();
        }

        // addAll copies the elements, so later changes to the caller's list are not shown until
        // this method is called again.
        bookmarkItemViewAdapterList.addAll(items);

        // A full rebind is used because the whole contents may have changed.
        bookmarksAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the live list behind the adapter; changes made through it reach the screen only
     * after the adapter is notified.
     */
    public List<BookmarkItemView.BookmarkItemViewAdapter> getBookmarkItemViewAdapterList() {
        return bookmarkItemViewAdapterList;
    }

    public void setBookmarksViewCallback(BookmarksViewCallback bookmarksViewCallback) {
        bookmarksViewCallbackWeakReference = new WeakReference<>(bookmarksViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Card width starts at 90% of the available width and is divided by the golden ratio once
        // for a tablet and once more for landscape. For example, 1000px gives 900, then 556 on a
        // tablet, then 343 on a tablet in landscape.
        int width = maxWidth * 9 / 10;
        // shrink by the golden ratio on tablets and in landscape
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            width = (int) (width / 1.6180339887);
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = (int) (width / 1.6180339887);
        }

        // Text width is 90% of the card width, or 85% on tablets; for example, a 343px card leaves
        // 291px for text.
        int width90Percent = width * 90 / 100;
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            width90Percent = width * 85 / 100;
        }

        // 1st: measure empty state text views
        emptyViewTitleTextView.measure(MeasureSpec.makeMeasureSpec(width90Percent, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED));
        // The height spec is UNSPECIFIED so each text wraps to its full height, and the card's
        // height below is built from those heights.
        emptyViewDescriptionTextView.measure(MeasureSpec.makeMeasureSpec(width90Percent, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0,
                        MeasureSpec.UNSPECIFIED));

        // 2nd: measure the empty state card
        int height = Utils.convertDpToPx(getContext(), 100) + emptyViewTitleTextView.getMeasuredHeight() + emptyViewDescriptionTextView.getMeasuredHeight();
        // The card is 100dp taller than the two texts together, which leaves room around the text
        // block.
        cardView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // 3rd: measure our recycler view with given max width and height
        recyclerView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));


        // 4th: set the dimensions of our cell
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // 1st: layout card view
        if (cardView.getVisibility() == VISIBLE) {
            int left = (width - cardView.getMeasuredWidth()) / 2;
            // 0.382 of the free vertical space goes above the card; for example, a 1000px view
            // with a 300px card puts the card's top at 267.
            int top = (int) ((height - cardView.getMeasuredHeight()) * 0.381966011231047);
            int right = left + cardView.getMeasuredWidth();
            int bottom = top + cardView.getMeasuredHeight();
            cardView.layout(left, top, right, bottom);

            // 2nd: layout title and description text views
            int textViewsBlockHeight = emptyViewTitleTextView.getMeasuredHeight() + emptyViewDescriptionTextView.getMeasuredHeight();

            left = (width - emptyViewTitleTextView.getMeasuredWidth()) / 2;
            // The title and description together are centered on the point 38.2% down the card.
            // The 20dp gap added below the title is not counted in the block height.
            top = cardView.getTop() +
                    (int) (cardView.getMeasuredHeight() * 0.381966011231047) -
                    textViewsBlockHeight / 2;
            right = left + emptyViewTitleTextView.getMeasuredWidth();
            bottom = top + emptyViewTitleTextView.getMeasuredHeight();
            emptyViewTitleTextView.layout(left, top, right, bottom);

            left = (width - emptyViewDescriptionTextView.getMeasuredWidth()) / 2;
            // The description starts 20dp below the laid-out bottom of the title, so the title
            // must be laid out first.
            top = emptyViewTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
            right = left + emptyViewDescriptionTextView.getMeasuredWidth();
            bottom = top + emptyViewDescriptionTextView.getMeasuredHeight();
            emptyViewDescriptionTextView.layout(left, top, right, bottom);
        }

        // 3rd: layout our recycler view
        int recyclerViewLeft = 0;
        // The list is always placed at the origin at its measured size, which is this view's full
        // size, even while it is hidden.
        int recyclerViewTop = recyclerViewLeft;
        int recyclerViewRight = recyclerViewLeft + recyclerView.getMeasuredWidth();
        int recyclerViewBottom = recyclerViewTop + recyclerView.getMeasuredHeight();
        recyclerView.layout(recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom);
    }

    /**
     * Both indexes are positions in the list last given to fillContentsGridViewWithData.
     */
    public interface BookmarksViewCallback {
        void onBookmarkClickedAtIndex(int index);

        void onDeleteButtonClickedAtIndex(int index);
    }
}
