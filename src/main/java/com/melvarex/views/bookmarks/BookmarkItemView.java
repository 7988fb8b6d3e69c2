/*
 * Draws one bookmark row: a card background, a page thumbnail, a title, a page-number line and a
 * delete button. onFinishInflate finds all of these and must have run before any other method here
 * uses them. fillViewWithData binds the text and posts an uncached Glide load of the thumbnail
 * bytes. setUpDeleteBookmarkButton tags the delete button with the row index and attaches the
 * caller's click listener. onMeasure fixes the row at 138dp and sizes the children; onLayout
 * places them, using a wider, centred card on tablets or in landscape.
 */
package com.melvarex.views.bookmarks;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.io.File;

public class BookmarkItemView extends ViewGroup {

    // Listeners
    private final OnTouchListener onTouchListener = (v, event) -> {
        // Asks the ancestors not to intercept the rest of this gesture, so an intercepting parent
        // such as a scrolling list cannot take over a press on the delete button. Returning false
        // leaves the event to the button's own handling, so its click listener still fires.
        v.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    };

    // Resources
    private CardView backgroundView;
    private ImageView pageThumbImageView;
    private TextView bookmarkTitleTextView;
    private TextView pageNumberTextView;
    private ImageView deleteBookmarkButton;

    // Constructors
    public BookmarkItemView(Context context) {
        super(context);
    }

    public BookmarkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        /// ------------------------------------------------------------------------------
        /// Init View
        /// ------------------------------------------------------------------------------

        backgroundView = findViewById(R.id.card_view);
        pageThumbImageView = findViewById(R.id.bookmark_page_image_view);
        bookmarkTitleTextView = findViewById(R.id.bookmark_title_text_view);
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        deleteBookmarkButton = findViewById(R.id.delete_bookmark_image_view);

        // The touch listener is set once per inflation, while the click listener is replaced on
        // each setUpDeleteBookmarkButton call.
        deleteBookmarkButton.setOnTouchListener(onTouchListener);
    }

    /**
     * The page number is formatted through the page_number string resource. The thumbnail load
     * matches the header view's: posted to the UI thread, with no memory or disk cache and a
     * placeholder until it is decoded.
     */
    public void fillViewWithData(BookmarkItemViewAdapter adapter) {
        // Fill bookmark title
        bookmarkTitleTextView.setText(adapter.label);

        // Fill page number
        pageNumberTextView.setText(getContext().getString(R.string.page_number, adapter.pageNumber));

        // Fill page thumb
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(adapter.thumbFilePath)))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
                .into(pageThumbImageView));
    }

    /**
     * Stores the row index under the R.string.view_tag_key tag so one shared listener can read it
     * back with getTag(R.string.view_tag_key). Call it on every bind; otherwise a recycled view
     * keeps the index from its last setup.
     */
    public void setUpDeleteBookmarkButton(int index, OnClickListener clickListener) {
        deleteBookmarkButton.setTag(R.string.view_tag_key, index);
        deleteBookmarkButton.setOnClickListener(clickListener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View Params
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height is fixed at 138dp, and only the width comes from the parent. At density 3,
        // 1080px wide: row 414 high, card 1080-120 = 960 wide and 414-30 = 384 high.
        int viewHeight = Utils.convertDpToPx(getContext(), 138);

        // Measure background view
        int backgroundViewWidth = viewWidth - Utils.convertDpToPx(getContext(), 40);

        // On tablets or in landscape the card loses 20dp of width instead of 40dp, giving 1020px
        // in the example. onLayout repeats this same test to centre the card, so the two
        // conditions must stay identical.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            backgroundViewWidth = viewWidth - Utils.convertDpToPx(getContext(), 20);

        int backgroundViewHeight = viewHeight - Utils.convertDpToPx(getContext(), 10);

        backgroundView.measure(MeasureSpec.makeMeasureSpec(backgroundViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(backgroundViewHeight, MeasureSpec.EXACTLY));

        // Measure thumb image view
        int pageThumbImageViewWidth = Utils.convertDpToPx(getContext(), 82);
        // The thumb is 85% of the row height, not the card height: 351px in the example, and 82dp
        // (246px) wide.
        int pageThumbImageViewHeight = viewHeight * 85 / 100;

        pageThumbImageView.measure(MeasureSpec.makeMeasureSpec(pageThumbImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pageThumbImageViewHeight, MeasureSpec.EXACTLY));

        // Measure bookmark title
        int bookmarkTitleTextViewWidth = 0;
        int bookmarkTitleTextViewHeight = 0;

        // Both text views are measured with no width or height limit, so each takes its text's
        // natural size.
        bookmarkTitleTextView.measure(MeasureSpec.makeMeasureSpec(bookmarkTitleTextViewWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(bookmarkTitleTextViewHeight, MeasureSpec.UNSPECIFIED));

        // Measure page number
        int pageNumberTextViewWidth = 0;
        int pageNumberTextViewHeight = 0;

        pageNumberTextView.measure(MeasureSpec.makeMeasureSpec(pageNumberTextViewWidth, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(pageNumberTextViewHeight, MeasureSpec.UNSPECIFIED));

        // Measure bookmark icon size
        int deleteBookmarkImageView = Utils.convertDpToPx(getContext(), 24);

        // The delete button is a fixed 24dp square, 72px at density 3.
        deleteBookmarkButton.measure(MeasureSpec.makeMeasureSpec(deleteBookmarkImageView, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(deleteBookmarkImageView, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // View Params
        int viewWidth = r - l;
        int viewHeight = b - t;

        // Layout background view
        int backgroundViewRight = viewWidth - Utils.convertDpToPx(getContext(), 10);
        // Phone portrait: the card's right edge sits 10dp inside the row (1050), so its left is
        // 1050-960 = 90, a 30dp inset. Top (414-384)/2 = 15.
        int backgroundViewLeft = backgroundViewRight - backgroundView.getMeasuredWidth();
        int backgroundViewTop = (viewHeight - backgroundView.getMeasuredHeight()) / 2;
        int backgroundViewBottom = backgroundViewTop + backgroundView.getMeasuredHeight();

        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Tablet or landscape: the card starts 10dp from the left and runs 30 to 1050 in the
            // example, giving equal 10dp margins.
            backgroundViewLeft = Utils.convertDpToPx(getContext(), 10);
            backgroundViewRight = backgroundViewLeft + backgroundView.getMeasuredWidth();
        }

        backgroundView.layout(backgroundViewLeft, backgroundViewTop, backgroundViewRight, backgroundViewBottom);

        // Layout image page
        int pageThumbImageViewLeft = Utils.convertDpToPx(getContext(), 10);
        // The thumb's offsets are measured against the card's size, not the row's: left 10dp
        // (30px), top (384-351)/2 = 16.
        int pageThumbImageViewTop = (backgroundView.getMeasuredHeight() - pageThumbImageView.getMeasuredHeight()) / 2;
        int pageThumbImageViewRight = pageThumbImageViewLeft + pageThumbImageView.getMeasuredWidth();
        int pageThumbImageViewBottom = pageThumbImageViewTop + pageThumbImageView.getMeasuredHeight();

        pageThumbImageView.layout(pageThumbImageViewLeft, pageThumbImageViewTop, pageThumbImageViewRight, pageThumbImageViewBottom);

        // Layout bookmark title
        int bookmarkTitleTextViewLeft = pageThumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        // The title sits 10dp right of the thumb and 10dp below its top: left 276+30 = 306, top
        // 16+30 = 46. It reads the thumb's laid-out bounds, so the thumb must be laid out first.
        int bookmarkTitleTextViewTop = pageThumbImageView.getTop() + Utils.convertDpToPx(getContext(), 10);
        int bookmarkTitleTextViewRight = bookmarkTitleTextViewLeft + bookmarkTitleTextView.getMeasuredWidth();
        int bookmarkTitleTextViewBottom = bookmarkTitleTextViewTop + bookmarkTitleTextView.getMeasuredHeight();

        bookmarkTitleTextView.layout(bookmarkTitleTextViewLeft, bookmarkTitleTextViewTop, bookmarkTitleTextViewRight, bookmarkTitleTextViewBottom);

        // Layout page number
        int pageNumberTextViewLeft = bookmarkTitleTextView.getLeft();
        // The page number shares the title's left edge and starts 10dp below its bottom, so the
        // title must be laid out first.
        int pageNumberTextViewTop = bookmarkTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int pageNumberTextViewRight = pageNumberTextViewLeft + pageNumberTextView.getMeasuredWidth();
        int pageNumberTextViewBottom = pageNumberTextViewTop + pageNumberTextView.getMeasuredHeight();

        pageNumberTextView.layout(pageNumberTextViewLeft, pageNumberTextViewTop, pageNumberTextViewRight, pageNumberTextViewBottom);

        // Layout bookmark icon
        int deleteBookmarkImageViewRight = backgroundView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 10);
        // The right edge is 10dp inside the card's measured width (960-30 = 930, left 858). The
        // bottom is 20dp above the row's bottom (414-60 = 354, top 282).
        int deleteBookmarkImageViewLeft = deleteBookmarkImageViewRight - deleteBookmarkButton.getMeasuredWidth();
        int deleteBookmarkImageViewBottom = viewHeight - Utils.convertDpToPx(getContext(), 20);
        int deleteBookmarkImageViewTop = deleteBookmarkImageViewBottom - deleteBookmarkButton.getMeasuredHeight();

        deleteBookmarkButton.layout(deleteBookmarkImageViewLeft, deleteBookmarkImageViewTop, deleteBookmarkImageViewRight, deleteBookmarkImageViewBottom);
    }

    /**
     * Plain data for one row. BookmarkItemView reads label, thumbFilePath and pageNumber;
     * BookmarkHeaderView reads only label and thumbFilePath.
     */
    public static class BookmarkItemViewAdapter {

        // ------------------------------------------------------------------------------
        // Public properties
        // ------------------------------------------------------------------------------

        /**
         * Label
         */
        public String label;

        /**
         * Thumbnail file path
         */
        public String thumbFilePath;

        /**
         * Bookmark page number
         */
        public int pageNumber;

        /**
         * Is header ?
         */
        public boolean isHeader;
    }

    /**
     * Base holder shared by item rows and, through BookmarkHeaderHolder, header rows.
     */
    public static class BookmarkItemViewHolder extends RecyclerView.ViewHolder {

        // Constructors
        public BookmarkItemViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The cast is unchecked and throws ClassCastException when itemView is a BookmarkItemView
         * rather than a BookmarkHeaderView.
         */
        public BookmarkHeaderView getBookmarkHeaderView() {
            return (BookmarkHeaderView) itemView;
        }
    }
}
