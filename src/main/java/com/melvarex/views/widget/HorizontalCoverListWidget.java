/*
 * Shows a white card with a title, an optional "more" button, a separator line and a horizontally
 * scrolling list of issue covers. Callers pass a HorizontalCoverListAdapter to fillViewWithData,
 * which copies its entries into the widget's own list and refreshes the recycler. Item taps and
 * "more" taps are sent to a weakly held callback, together with the string stored as this view's
 * tag under R.string.view_tag_key. onMeasure and onLayout place every child by hand instead of
 * using the inflated layout's own rules. Scrolling snaps each cover's start edge to the list's
 * start through StartSnapHelper.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.IssuesHorizontalRecyclerAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.CoverSize;
import com.melvarex.views.cover.IssueCoverView;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class HorizontalCoverListWidget extends MaterialCardView {

    /**
     * Each view field below is assigned in initView, so every constructor must call initView
     * before using them.
     */
    private TextView titleTextView;
    private View separatorView;
    private TextView moreButtonView;
    private RecyclerView recyclerView;
    private IssuesHorizontalRecyclerAdapter issuesHorizontalRecyclerAdapter;
    /**
     * Weak so the widget does not keep its callback alive; initView sets an empty reference, so
     * get() returns null rather than the field being null before a callback is set.
     */
    private WeakReference<HorizontalCoverListCallback> horizontalCoverListCallbackWeakReference;
    private HorizontalCoverListAdapter horizontalCoverListAdapter;
    private CoverSize coverSize;
    private List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

    /**
     * Field initializers run after super() returns and before the constructor body, so this
     * listener already exists when initView attaches it to the more button.
     */
    private final View.OnClickListener onClickListener = v -> {
        if (horizontalCoverListCallbackWeakReference.get() != null) {
            String tagViewString = getTag(R.string.view_tag_key).toString();
            horizontalCoverListCallbackWeakReference.get().onPlusButtonClicked(tagViewString);
        }
    };

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            // Nothing is forwarded when no callback is set or it has been collected.
            if (horizontalCoverListCallbackWeakReference.get() != null) {
                String tagViewString = getTag(R.string.view_tag_key).toString();
                horizontalCoverListCallbackWeakReference.get().onItemClickedAtIndex(tagViewString, position);
            }
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    };

    public HorizontalCoverListWidget(Context context) {
        super(context);
        initView();
        addHorizontalSpacingBetweenCovers();
    }

    /**
     * The inflation in initView must come before the attribute reads, because those write into the
     * inflated title and more button.
     */
    public HorizontalCoverListWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();

        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.HorizontalCoverListWidget, 0, 0);

        try {

            // Index 2 of the styleable array is read as the title text, index 1 as the more
            // button's visibility (visible by default) and index 0 as the cover size.
            titleTextView.setText(typedArray.getString(2));

            boolean isShowMoreButtonVisible = typedArray.getBoolean(1, true);
            moreButtonView.setVisibility(isShowMoreButtonVisible ? View.VISIBLE : View.GONE);

            // Defaults to index 1 when the attribute is absent; an index outside CoverSize's range
            // keeps the NORMAL value set in initView.
            int sizeIndex = typedArray.getInt(0, 1);

            if (sizeIndex >= 0 && sizeIndex < CoverSize.values().length) {
                this.coverSize = CoverSize.values()[sizeIndex];
            }

        } finally {
            // A TypedArray must be recycled once read, even when a read throws, hence the finally
            // block.
            typedArray.recycle();
        }

        addHorizontalSpacingBetweenCovers();
    }

    public HorizontalCoverListWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become direct children of this card
     * and are found by id below.
     */
    private void initView() {

        LayoutInflater.from(getContext()).inflate(R.layout.horizontal_cover_list_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        moreButtonView = findViewById(R.id.more_covers_button);
        moreButtonView.setOnClickListener(onClickListener);

        setCardBackgroundColor(getResources().getColor(android.R.color.white));
        setCardElevation(Utils.convertDpToPx(getContext(), 1));

        recyclerView = findViewById(R.id.recycler_view);
        // Fixed size lets the recycler skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        // Use a horizontal layout manager
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(horizontalLayoutManager);
        // Define the adapter
        issueCoverViewAdaptersList = new ArrayList<>();
        // The adapter is built on the widget's own list, which fillViewWithData later changes in
        // place rather than replacing.
        issuesHorizontalRecyclerAdapter = new IssuesHorizontalRecyclerAdapter(issueCoverViewAdaptersList);
        recyclerView.setAdapter(issuesHorizontalRecyclerAdapter);

        // Taps are detected by a touch listener on the recycler, not by the item views, and
        // positions are reported as adapter positions.
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        // snap helper to magnetize the recyclerView
        StartSnapHelper startSnapHelper = new StartSnapHelper();
        startSnapHelper.attachToRecyclerView(recyclerView);

        coverSize = CoverSize.NORMAL;

        // See the field note: an empty reference keeps the get() checks in the listeners from
        // failing before a callback is set.
        horizontalCoverListCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Called once per constructor that calls it; each call adds another decoration, so calling it
     * twice would double the spacing.
     */
    private void addHorizontalSpacingBetweenCovers() {
        int horizontalSpacingInDp = 20;

        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            horizontalSpacingInDp = 35;
        }

        int horizontalSpacingInPx = Utils.convertDpToPx(getContext(), horizontalSpacingInDp);
        recyclerView.addItemDecoration(new EqualSpacingItemDecoration(horizontalSpacingInPx, 0));
    }

    /*----------------------------------------------------------------------------------------------
    -------------------------------------- PUBLIC METHODS ------------------------------------------
    ----------------------------------------------------------------------------------------------*/

    public void setHorizontalCoverListCallback(HorizontalCoverListCallback callback) {
        // Replaces any earlier callback; passing null turns click forwarding off.
        this.horizontalCoverListCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * Expects a non-null holder. An empty title leaves the current title, such as one set from XML
     * attributes, unchanged.
     */
    public void fillViewWithData(HorizontalCoverListAdapter horizontalCoverListAdapter) {
        this.horizontalCoverListAdapter = horizontalCoverListAdapter;

        if (!Utils.isEmptyString(horizontalCoverListAdapter.title)) {
            titleTextView.setText(horizontalCoverListAdapter.title);
        }

        issuesHorizontalRecyclerAdapter.setShortcutViewShown(horizontalCoverListAdapter.isShortcutViewShown);

        this.setContentDescription(horizontalCoverListAdapter.accessibilityDescription);

        if (!issueCoverViewAdaptersList.isEmpty()) {
            issueCoverViewAdaptersList.clear();
        }

        // addAll copies the holder's entries, so later additions to the holder need another
        // fillViewWithData call to appear.
        issueCoverViewAdaptersList.addAll(horizontalCoverListAdapter.getCoverViewAdaptersList());
        issuesHorizontalRecyclerAdapter.notifyDataSetChanged();
    }

    public HorizontalCoverListAdapter getHorizontalCoverListAdapter() {
        return horizontalCoverListAdapter;
    }

    /**
     * Only swaps the list entry and does not redraw; call refreshCoverAtIndex afterwards. An
     * out-of-range position throws IndexOutOfBoundsException.
     */
    public void updateViewAdapterAtIndex(IssueCoverView.IssueCoverViewAdapter viewAdapter, int position) {
        issueCoverViewAdaptersList.set(position, viewAdapter);
    }

    public void refreshCoverAtIndex(int index) {
        issuesHorizontalRecyclerAdapter.notifyItemChanged(index);
    }

    /**
     * Returns null when the cover at that position has no laid-out view, for example after it is
     * scrolled off screen and recycled.
     */
    public IssueCoverView getCoverViewAtIndex(int position) {
        return (IssueCoverView) Objects.requireNonNull(recyclerView.getLayoutManager()).findViewByPosition(position);
    }

    /**
     * The card takes 97% of the width offered, e.g. 1000 px gives 970 px; the title may use up to
     * 70% of that (679 px), and the more button takes its natural size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int availableWidth = MeasureSpec.getSize(widthMeasureSpec) * 97 / 100;

        // Measure more button view
        if (moreButtonView.getVisibility() == View.VISIBLE) {
            int moreButtonSpecWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int moreButtonSpecHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            moreButtonView.measure(moreButtonSpecWidth, moreButtonSpecHeight);
        }

        // Measure title view
        int titleTextViewSpecWidth = MeasureSpec.makeMeasureSpec(availableWidth * 7 / 10, MeasureSpec.AT_MOST);
        int titleTextViewSpecHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        titleTextView.measure(titleTextViewSpecWidth, titleTextViewSpecHeight);

        // Measure separator view
        int separatorViewSpecWidth = availableWidth - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35);
        // The separator fills whatever width remains after the title, the more button and 35 dp of
        // margins, at a fixed height of 1 dp.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(separatorViewSpecWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY);
        separatorView.measure(widthMeasureSpec, heightMeasureSpec);

        // Measure recyclerView

        // compute recycler view height
        final double recyclerViewAspectRatio = 1.80;
        // On a phone in portrait the list height is the width divided by 1.8: 970 px gives 538 px.
        int recyclerViewHeight = (int) (availableWidth / recyclerViewAspectRatio);

        // On tablets and in landscape the height follows one cover's width instead; with 4
        // columns, 970 / 4 is 242 by integer division, and 242 × 1.236 rounds down to 299 px.
        if (getResources().getBoolean(R.bool.deviceIsATablet) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            final double coverAspectRatio = 1.236067977537906; // Twice the inverse of the golden ratio
            recyclerViewHeight = (int) ((availableWidth / getResources().getInteger(R.integer.number_of_columns_for_issues)) * coverAspectRatio);
        }

        // compute recycler view width
        int recyclerViewWidth = availableWidth;

        // final measures
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(recyclerViewWidth, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY);
        recyclerView.measure(widthMeasureSpec, heightMeasureSpec);

        // Set the size of the full widget
        int fullWidgetHeight = recyclerViewHeight + titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);

        // Total height is the list plus the title plus 50 dp, matching the 10 dp top offset and 25
        // dp gap used in onLayout.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(fullWidgetHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Positions are relative to this card, so only the width r - l matters; the more button must
     * be laid out first because the title's top is read from it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int currentHeight;
        int l1;
        int t1;
        int r1;
        int b1;

        // Layout more button view
        if (moreButtonView.getVisibility() == View.VISIBLE) {
            // The more button sits 6 dp from the right edge and 10 dp from the top.
            l1 = w - Utils.convertDpToPx(getContext(), 6) - moreButtonView.getMeasuredWidth();
            t1 = Utils.convertDpToPx(getContext(), 10);
            r1 = w - Utils.convertDpToPx(getContext(), 6);
            b1 = t1 + moreButtonView.getMeasuredHeight();
            moreButtonView.layout(l1, t1, r1, b1);
        }

        //********** Title text view **********//
         l1 = Utils.convertDpToPx(getContext(), 15);
         t1 = Utils.convertDpToPx(getContext(), 10);

        if (moreButtonView.getVisibility() == View.VISIBLE) {
            // With the button shown, the title is centred on it vertically: a 48 px button and a
            // 20 px title put the title 14 px below the button's top.
            t1 = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2;
        }
        r1 = l1 + titleTextView.getMeasuredWidth();
        b1 = t1 + titleTextView.getMeasuredHeight();
        titleTextView.layout(l1, t1, r1, b1);

        //********** Separator view **********//
        l1 = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        // The separator starts 10 dp right of the title, with its top at the title's vertical
        // middle.
        t1 = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        r1 = l1 + separatorView.getMeasuredWidth();
        b1 = t1 + separatorView.getMeasuredHeight();
        separatorView.layout(l1, t1, r1, b1);

        currentHeight = titleTextView.getBottom();
        //********** Recycler view **********//
        l1 = 0;
        // The list spans the full card width starting at x = 0, 25 dp below the title.
        t1 = currentHeight + Utils.convertDpToPx(getContext(), 25);
        r1 = l1 + recyclerView.getMeasuredWidth();
        b1 = t1 + recyclerView.getMeasuredHeight();
        recyclerView.layout(l1, t1, r1, b1);

    }

    /**
     * Both methods receive the widget's tag string, so one callback can tell several widgets
     * apart.
     */
    public interface HorizontalCoverListCallback {
        void onItemClickedAtIndex(String tag, int itemPosition);
        void onPlusButtonClicked(String tag);
    }

    /**
     * Plain data holder filled by the caller and read once by fillViewWithData.
     */
    public static class HorizontalCoverListAdapter {
        public boolean isShortcutViewShown;
        public String title;
        public String accessibilityDescription;

        public HorizontalCoverListAdapter() {
            this.issueCoverViewAdaptersList = new ArrayList<>();
        }

        private final List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewAdaptersList;

        public void addCoverViewAdapter(IssueCoverView.IssueCoverViewAdapter coverViewAdapter) {
            issueCoverViewAdaptersList.add(coverViewAdapter);
        }

        /**
         * Returns the holder's own list rather than a copy.
         */
        public List<IssueCoverView.IssueCoverViewAdapter> getCoverViewAdaptersList() {
            return issueCoverViewAdaptersList;
        }

    }
}
