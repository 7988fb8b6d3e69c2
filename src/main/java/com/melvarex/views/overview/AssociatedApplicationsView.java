package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;

/**
 * A card with a title, a separator filling the space beside it, an optional more button, a
 * ViewPager and a row of page dots. All children are sized and placed by this class's own
 * onMeasure and onLayout, not by the inflated layout params.
 */
public class AssociatedApplicationsView extends MaterialCardView {


    /**
     * One dot per page. Stays null until setDotsIndicatorView runs, which only happens for more
     * than one page, so the page listener must tolerate null.
     */
    private AppCompatImageView[] dots;
    /**
     * Title TextView of AssociatedApplicationsView
     */
    private TextView titleTextView;
    /**
     * Separator line View of AssociatedApplicationsView
     */
    private View separatorView;
    /**
     * More Button View of AssociatedApplicationsView
     */
    private TextView moreButtonView;
    /**
     * View pager of AssociatedApplicationsView
     */
    private ViewPager viewPager;
    /**
     * Container of the page indicator dots of AssociatedApplicationsView
     */
    private LinearLayoutCompat pagerIndicator;
    /**
     * Weak Reference to AssociatedApplicationsViewCallback
     */
    private WeakReference<AssociatedApplicationsViewCallback> associatedApplicationsViewCallbackWeakReference;
    /**
     * OnClick Listener on Views of AssociatedApplicationsView
     */
    private final OnClickListener onClickListener = view -> {
        // The callback is held weakly. Once its owner has been collected, clicks are silently
        // dropped.
        if(associatedApplicationsViewCallbackWeakReference.get() == null) return;
        // The tag is read from this card, not from the clicked button, so the callback always
        // receives the card's identifier.
        String tag = getTag(R.string.view_tag_key).toString();
        associatedApplicationsViewCallbackWeakReference.get().onPlusButtonClicked(tag);
    };

    /**
     * Clears every dot and then highlights the selected one. position indexes dots directly, so
     * the pager's page count must not exceed dotsCount.
     */
    private final ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            if(dots == null) return;
            for (AppCompatImageView dot : dots) {
                dot.setImageResource(R.drawable.non_selected_item_dot);
            }
            dots[position].setImageResource(R.drawable.selected_item_dot);
        }
    };


    public AssociatedApplicationsView(Context context) {
        super(context);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AssociatedApplicationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Initializes the view by inflating it from the layout resource and customizing its properties.
     * This method is responsible for setting up the view's background color, elevation, and child elements like ViewPager and TextView.
     */
    private void initView() {
        // Inflate the layout for this view
        LayoutInflater.from(getContext()).inflate(R.layout.overview_associated_applications_layout, this, true);

        // Initialize title TextView
        titleTextView = findViewById(R.id.title_text_view);
        // Initialize separator line
        separatorView = findViewById(R.id.separator_line_view);
        // Initialize more button and set its OnClickListener
        moreButtonView = findViewById(R.id.more_button);
        // Only the more button is clickable; taps elsewhere on the card do not reach the callback.
        moreButtonView.setOnClickListener(onClickListener);
        // Initialize view pager
        viewPager = findViewById(R.id.view_pager);
        // Add OnPageChangeListener to ViewPager
        viewPager.addOnPageChangeListener(onPageChangeListener);
        //initialize pager indicator
        pagerIndicator = findViewById(R.id.view_pager_count_dots);

        // Set card background color to white
        setCardBackgroundColor(Color.WHITE);
        // Set card elevation to 1dp
        setCardElevation(Utils.convertDpToPx(getContext(), 1));

        // Create an empty WeakReference to AssociatedApplicationsViewCallback
        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Returns the ViewPager associated with this view
     *
     * @return ViewPager
     */
    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Sets the callback for the view
     *
     * @param associatedApplicationsViewCallback Callback for the view
     */
    public void setAssociatedApplicationsViewCallback(AssociatedApplicationsViewCallback associatedApplicationsViewCallback) {
        // Held weakly so this view never keeps the callback's owner alive. The caller must keep
        // its own strong reference, or clicks stop being delivered.
        associatedApplicationsViewCallbackWeakReference = new WeakReference<>(associatedApplicationsViewCallback);
    }

    /**
     * Fill the view with associated applications data
     *
     * @param associatedApplicationsViewAdapter Data to fill the view with
     */
    public void fillViewWithData(AssociatedApplicationsViewAdapter associatedApplicationsViewAdapter) {
        // Set the title of the view
        titleTextView.setText(associatedApplicationsViewAdapter.title);
        // Set the more button visibility based on whether it's enabled or not
        moreButtonView.setVisibility(associatedApplicationsViewAdapter.isMoreButtonEnabled ? View.VISIBLE : View.GONE);
        // Set the dots indicator view count based on the number of view pages
        if (associatedApplicationsViewAdapter.dotsCount > 1) {
            // With zero or one page, no dots are built and the indicator row keeps whatever it
            // already holds.
            setDotsIndicatorView(associatedApplicationsViewAdapter.dotsCount);
        }
    }

    /**
     * Builds dotsCount dots with the first one selected. dotsCount must be at least 1 because
     * dots[0] is accessed afterwards.
     */
    private void setDotsIndicatorView(int dotsCount) {
        dots = new AppCompatImageView[dotsCount];
        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new AppCompatImageView(getContext());
            dots[i].setImageResource(R.drawable.non_selected_item_dot);
            LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // setMargins takes raw pixels, so the gap between dots does not scale with screen
            // density.
            params.setMargins(4, 0, 4, 0);

            pagerIndicator.addView(dots[i], params);
        }
        // Matches the ViewPager's initial page, position 0.
        dots[0].setImageResource(R.drawable.selected_item_dot);
    }

    /**
     * Override onMeasure method to correctly measure child views and set the measured dimension of the view
     *
     * @param widthMeasureSpec  Horizontal space requirements as imposed by the parent
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Retrieve the width of the view

        int viewWidth = MeasureSpec.getSize(widthMeasureSpec) * 97 / 100;

        // Measure the title view
        int viewMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Measured unconstrained so the title keeps its natural single-line width. The separator
        // then gets what remains of viewWidth after the title, the more button and 35dp.
        titleTextView.measure(viewMeasureSpec, viewMeasureSpec);

        // Calculate remaining width after subtracting Views width
        int remainingWidth = viewWidth - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35);

        // Measure separator line with remaining width and fixed height
        separatorView.measure(MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

        // only measure the more button if it is visible
        if(moreButtonView.getVisibility() == View.VISIBLE) {
            viewMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            // Measured unconstrained so the button keeps its natural size. Its width is also
            // subtracted from the separator's width.
            moreButtonView.measure(viewMeasureSpec, viewMeasureSpec);
        }

        // Calculate golden ratio of view height
        int viewPagerHeight = (int) (viewWidth / Math.pow(1.6180339887, 2));

        // if device is a tablet, halve the height of the view
        if (getResources().getBoolean(R.bool.deviceIsATablet)) viewPagerHeight /= 2;

        // in landscape, divide the view pager height by the golden ratio
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A compound division by a double on an int narrows back to int, truncating. Example:
            // width 1000 gives viewWidth 970, then 970 / 2.618 ≈ 370; on a tablet 185; in
            // landscape 185 / 1.618 ≈ 114.
            viewPagerHeight /= 1.6180339887;
        }

        // Measure view pager with golden ratio height
        viewPager.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewPagerHeight, MeasureSpec.EXACTLY));

        // Calculate view height
        int height = titleTextView.getMeasuredHeight() + viewPager.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 35);

        // If pager indicator view is visible, measure it and add its height to the view height
        if (pagerIndicator.getVisibility() == View.VISIBLE) {
            // Unconstrained, so the row is as wide as its dots and their margins.
            viewMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            pagerIndicator.measure(viewMeasureSpec, viewMeasureSpec);
            // 5dp of these 20dp are the gap above the indicator in onLayout.
            height += pagerIndicator.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20);
        }

        // Set the measured dimension of the view
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Override onLayout method to correctly layout child views within the view
     *
     * @param changed Indicates whether the view's size or position has changed
     * @param left    Left position of the view
     * @param top     Top position of the view
     * @param right   Right position of the view
     * @param bottom  Bottom position of the view
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Calculate view width and margin
        int width = right - left;
        // This 10dp inset is shared by the title's left edge, the pager's left edge, the gap above
        // the pager and the title's top when no button is shown.
        int margin = Utils.convertDpToPx(getContext(), 10);

        // Layout More Button View if visible
        if (moreButtonView.getVisibility() == View.VISIBLE) {
            // The button is pinned 6dp from the right edge and 10dp from the top.
            int deleteOrRemoveRight = width - Utils.convertDpToPx(getContext(), 6);
            int deleteOrRemoveLeft = deleteOrRemoveRight - moreButtonView.getMeasuredWidth();
            int deleteOrRemoveTop = Utils.convertDpToPx(getContext(), 10);
            int deleteOrRemoveBottom = deleteOrRemoveTop + moreButtonView.getMeasuredHeight();
            moreButtonView.layout(deleteOrRemoveLeft, deleteOrRemoveTop, deleteOrRemoveRight, deleteOrRemoveBottom);
        }

        // Layout Title Text View
        int titleTop;
        if (moreButtonView.getVisibility() == View.VISIBLE){
            // Vertically centres the title on the button, which is why the button is laid out
            // first. Example: a 48px button and a 20px title give an offset of 14px.
            titleTop = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2;
        }else {
            titleTop = margin;
        }
        int titleRight = margin + titleTextView.getMeasuredWidth();
        int titleBottom = titleTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(margin, titleTop, titleRight, titleBottom);

        // Layout separator line
        int separatorLeft = margin + titleTextView.getRight();
        // The separator's top edge sits at the title's vertical midpoint and extends down by its
        // 1dp height. It starts 10dp to the right of the title.
        int separatorTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        int separatorRight = separatorLeft + separatorView.getMeasuredWidth();
        int separatorBottom = separatorTop + separatorView.getMeasuredHeight();
        separatorView.layout(separatorLeft, separatorTop, separatorRight, separatorBottom);

        // Layout view pager
        int imageTop = titleTextView.getBottom() + margin;
        // The pager width is viewWidth (97% of the given width) from onMeasure, starting at the
        // left inset.
        int imageRight = margin + viewPager.getMeasuredWidth();
        int imageBottom = imageTop + viewPager.getMeasuredHeight();
        viewPager.layout(margin, imageTop, imageRight, imageBottom);

        // If pager indicator view is visible, layout it
        if (pagerIndicator.getVisibility() == View.VISIBLE) {
            // The indicator is centred horizontally, 5dp below the pager.
            int initViewsLeft = (width - pagerIndicator.getMeasuredWidth()) / 2;
            int initViewsTop = viewPager.getBottom() + Utils.convertDpToPx(getContext(), 5);
            int initViewsRight = initViewsLeft + pagerIndicator.getMeasuredWidth();
            int initViewsBottom = initViewsTop + pagerIndicator.getMeasuredHeight();
            pagerIndicator.layout(initViewsLeft, initViewsTop, initViewsRight, initViewsBottom);
        }
    }

    /**
     * A callback interface for the `AssociatedApplicationsView` class.
     * This interface provides methods to handle user interaction with the `AssociatedApplicationsView`.
     */
    public interface AssociatedApplicationsViewCallback {
        /**
         * Called when the more button of the AssociatedApplicationsView is clicked.
         *
         * @param appId The tag stored on this view under R.string.view_tag_key.
         */
        void onPlusButtonClicked(String appId);
    }

    /**
     * A data class used to encapsulate the information required to fill the `AssociatedApplicationsView`.
     * This class contains the title, the number of page indicator dots and whether the more button is shown.
     */
    public static class AssociatedApplicationsViewAdapter {
        /**
         * title is set as-is. dotsCount of 1 or less shows no dots. isMoreButtonEnabled false
         * makes the button GONE.
         */
        public String title;
        public int dotsCount;
        public boolean isMoreButtonEnabled;
    }
}
