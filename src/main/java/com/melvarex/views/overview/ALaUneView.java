/*
 * Shows a featured cover: a title, a cover image with an overlay layer, an optional triangle
 * badge, the cover name, a details button and an animated background, all inflated as direct
 * children. bindAdapterToView copies an ALaUneViewAdapter into the children and defers the image
 * loads to a posted block. onMeasure and onLayout each branch on the current orientation, and the
 * layout methods position children from the sizes and the measuredViewWidth/measuredViewHeight
 * fields that measurement leaves behind. Clicks on the cover image, the cover layer or the details
 * button pass the view's tag string to a callback held through a weak reference.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.CoverSize;
import com.melvarex.views.widget.AnimatedBackgroundView;
import com.melvarex.views.widget.TriangleView;

import java.lang.ref.WeakReference;

/**
 * The top view displayed in the overview's page
 */

public class ALaUneView extends ViewGroup {

    private TextView titleTextView, coverNameTextView, detailsButtonTextView;
    private ImageView coverImageView;
    private AnimatedBackgroundView animatedBackgroundView;
    private CoverLayerView coverLayerView;
    private TriangleView triangleView;
    /**
     * Taken from the width spec in onMeasure and then used by both layout methods to centre
     * children horizontally.
     */
    private int measuredViewWidth;
    /**
     * Starts each measure pass as the full screen height and is then overwritten with the computed
     * content height, which the layout methods use for vertical placement.
     */
    private int measuredViewHeight;
    private ALaUneViewAdapter aLaUneViewAdapter;

    /**
     * Weak, so this view never keeps the callback alive; a callback with no other strong reference
     * can be collected, and clicks are then silently dropped.
     */
    private WeakReference<ALaUneViewCallback> aLaUneViewCallbackWeakReference;


    /**
     * Receives the string read from this view's tag under R.string.view_tag_key when any of the
     * three click targets is pressed.
     */
    public interface ALaUneViewCallback {

        void onDetailsButtonPressed(String data);

    }

    /* Constructors */

    public ALaUneView(Context context) {
        super(context);
        // Each constructor inflates and wires the children through initView, so the child fields
        // are set before any other method runs.
        initView();
    }

    public ALaUneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ALaUneView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * @return the cover layer view
     */

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    /**
     * init the child views
     */

    private void initView() {
        // Attaching to this ViewGroup makes the inflated views its direct children, which the
        // custom onMeasure and onLayout size and place by hand.
        LayoutInflater.from(getContext()).inflate(R.layout.overview_a_la_une_layout, this, true);
        animatedBackgroundView = findViewById(R.id.animated_background_view);
        titleTextView = findViewById(R.id.title_text_view);
        coverImageView = findViewById(R.id.cover_image_view);
        // The cover image, the details button and the cover layer share one listener, so all three
        // trigger the same callback.
        coverImageView.setOnClickListener(onMainActionListener);
        triangleView = findViewById(R.id.triangle_view);
        coverNameTextView = findViewById(R.id.cover_text_view);
        detailsButtonTextView = findViewById(R.id.details_button);
        detailsButtonTextView.setOnClickListener(onMainActionListener);
        coverLayerView = findViewById(R.id.cover_layer_view);
        coverLayerView.setCoverSize(CoverSize.LARGE);
        coverLayerView.setOnClickListener(onMainActionListener);
        // An empty reference rather than null, so the listener's get() check works before any
        // callback is set.
        aLaUneViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Set a callback for the user's actions
     */

    public void setALaUneViewCallback(ALaUneViewCallback aLaUneViewCallback) {
        // Only a weak reference is kept; the caller must hold the callback strongly elsewhere for
        // clicks to reach it.
        aLaUneViewCallbackWeakReference = new WeakReference<>(aLaUneViewCallback);
    }

    /**
     * Fill the view with the given parameters
     */

    public void bindAdapterToView(ALaUneViewAdapter aLaUneViewAdapter) {
        // Delegates unchanged; both entry points bind the same way.
        bindAdapterToViewInternal(aLaUneViewAdapter);
    }

    /**
     * Fill the view with the given parameters
     */

    public void bindAdapterToViewInternal(ALaUneViewAdapter aLaUneViewAdapter) {

        //Member

        ALaUneView.this.aLaUneViewAdapter = aLaUneViewAdapter;

        //Fill the views

        triangleView.setVisibility(aLaUneViewAdapter.triangleViewAdapter.triangleViewEnabled ? VISIBLE : GONE);
        // Only an enabled badge gets data; a GONE badge is also skipped by the measure and layout
        // code, which check for VISIBLE.
        if (aLaUneViewAdapter.triangleViewAdapter.triangleViewEnabled) {
            triangleView.fillViewWithData(aLaUneViewAdapter.triangleViewAdapter);
        }
        titleTextView.setText(aLaUneViewAdapter.rubricName);
        coverNameTextView.setText(aLaUneViewAdapter.coverName);
        // Shared by the main request and its thumbnail, so the outline switches to the view bounds
        // as soon as either image loads.
        Runnable onSuccessAction = () -> coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS);
        // Deferred to the message queue so the cover image's measured width from the pending
        // layout pass is available for the size override.
        post(() -> {
            int targetHeightForPlaceHolder = coverImageView.getMeasuredWidth();
            // The override height is 1.65 times the measured width; for example a width of 400
            // gives 400 * 1.65 = 660.
            int targetHeight = (int) (targetHeightForPlaceHolder * 1.65);

            // Loads coverUrl with placeHolderUrl as a thumbnail at the same size; both use
            // coverTimestamp as the cache signature, so a new timestamp gives a new cache key, and
            // the listener also gets the spare URL.
            Glide.with(getContext().getApplicationContext()).load(aLaUneViewAdapter.coverUrl)
                    .listener(new ImageRequestListener(getContext()).withImageView(coverImageView).withImageSpareUrl(aLaUneViewAdapter.coverSpareUrl).withImageTimestamp(aLaUneViewAdapter.coverTimestamp).withOnSuccessAction(onSuccessAction))
                    .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(coverImageView.getMeasuredWidth(), targetHeight).signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp)))
                    .thumbnail(Glide.with(getContext().getApplicationContext()).load(aLaUneViewAdapter.placeHolderUrl)
                            .listener(new ImageRequestListener(getContext()).withOnSuccessAction(onSuccessAction))
                            .apply(new RequestOptions().override(coverImageView.getMeasuredWidth(), targetHeight).signature(new TimestampGlideSignature(aLaUneViewAdapter.coverTimestamp))))
                    .into(coverImageView);

            // The layer and background are filled inside the posted block, after the cover load
            // has started.
            coverLayerView.fillViewWithData(aLaUneViewAdapter.coverLayerViewAdapter);
            animatedBackgroundView.displayBackgroundImageWithUrl(aLaUneViewAdapter.coverUrl, aLaUneViewAdapter.coverTimestamp, true);
        });
        setContentDescription(aLaUneViewAdapter.accessibilityDescription);
    }

    /* Main action */

    private final OnClickListener onMainActionListener = v -> {
        // Returns quietly when no callback was set or it has been collected.
        if (aLaUneViewCallbackWeakReference.get() == null) return;
        // The identifier comes from the tag stored under R.string.view_tag_key, which whoever
        // binds this view must set before a click.
        String selectedIssueID = getTag(R.string.view_tag_key).toString();
        aLaUneViewCallbackWeakReference.get().onDetailsButtonPressed(selectedIssueID);
    };

    /* Sizes and positions */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The width is taken from the spec whatever its mode; the height starts as the display
        // height and each orientation method replaces it.
        measuredViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredViewHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        // The same orientation test is repeated in onLayout, so both passes follow the same
        // branch.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            measureViewsForLandscape();
        } else {
            measureViewsForPortrait();
        }
        /* Set the measured width and height accordingly */

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredViewHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Called when the device is oriented the portrait mode
     */

    private void measureViewsForPortrait() {
        /* Get some constants for portrait */

        int coverOriginRatio = 1;
        // For example a screen height of 1920 gives a padding of 192.
        int paddingForTitleTextView = measuredViewHeight / 10;

        /* MeasureMySelf title text view */

        titleTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Reserves twice the title height: once for the text and room for the half-height gap that
        // layout leaves above the cover.
        int viewHeight = paddingForTitleTextView + (titleTextView.getMeasuredHeight() * 2);
        /* MeasureMySelf cover image view */

        int coverImageWidth = (int) (measuredViewWidth / 1.6180339887);
        // For example, with a width of 1080 the cover width is 1080 / 1.618 = 667, and the height
        // is 667 * 1.294117647 = 863.
        int coverImageHeight = (int) (coverImageWidth * coverOriginRatio * 1.294117647);
        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageHeight, MeasureSpec.EXACTLY));
        // The cover was measured EXACTLY, so both terms give the same value and the cover height
        // is added once.
        viewHeight += (int) Math.max(coverImageView.getMeasuredHeight(), coverImageView.getMeasuredWidth() * (coverOriginRatio * 1.294117647));

        /* MeasureMySelf the triangle view */

        if (triangleView.getVisibility() == View.VISIBLE) {
            // The badge side is 0.382 of the cover width, for example 667 * 0.382 = 254; on
            // tablets the compound division truncates this to 157.
            int srcTriangleHeight = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            if (getResources().getBoolean(R.bool.deviceIsATablet))
                srcTriangleHeight /= 1.6180339887;

            // Width and height are equal, so the badge is measured as a square.
            int measuredTriangleWidth = srcTriangleHeight;
            int measuredTriangleHeight = srcTriangleHeight;

            int widthSpec = MeasureSpec.makeMeasureSpec(measuredTriangleWidth, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(measuredTriangleHeight, MeasureSpec.EXACTLY);

            triangleView.measure(widthSpec, heightSpec);
        }

        /* MeasureMySelf the cover layer view */

        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        /* MeasureMySelf cover name text view */

        int coverTitleMeasureWidth = measuredViewWidth * 9 / 10;
        // The cover name may use up to 90% of the width; twice its height is reserved for the text
        // plus the half-height gap that layout puts above it.
        coverNameTextView.measure(MeasureSpec.makeMeasureSpec(coverTitleMeasureWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        viewHeight += coverNameTextView.getMeasuredHeight() * 2;

        /* MeasureMySelf details button */

        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The final height adds 1.5 button heights, which matches the offset from the bottom where
        // layout places the button; the background is then measured one button height shorter.
        measuredViewHeight = viewHeight + detailsButtonTextView.getMeasuredHeight() * 3 / 2;

        /* MeasureMySelf the backgroundView */

        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                measuredViewHeight - detailsButtonTextView.getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    /**
     * Called when the device is oriented in the landscape mode
     */

    private void measureViewsForLandscape() {
        /* MeasureMySelf title text view */

        titleTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        /* MeasureMySelf cover image view */

        int padding = 80;
        // The cover height is a percentage of the display height: 80 on phones and 61 on tablets.
        if (getResources().getBoolean(R.bool.deviceIsATablet)) padding = 61;

        // The cover width is 0.382 of the view width, then 90% of that; for example 1920 gives 733
        // and then 659.
        int coverImageWidth = (int) (measuredViewWidth * 0.381966011231047);
        int paddingForCoverImageWidth = 90;
        coverImageWidth = coverImageWidth * paddingForCoverImageWidth / 100;
        // For example a display height of 1080 on a phone gives 1080 * 80 / 100 = 864.
        int coverImageHeight = getResources().getDisplayMetrics().heightPixels * padding / 100;

        coverImageView.measure(MeasureSpec.makeMeasureSpec(coverImageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                coverImageHeight, MeasureSpec.EXACTLY));

        /* MeasureMySelf the triangle view */

        if (triangleView.getVisibility() == View.VISIBLE) {

            // The same 0.382 ratio as in portrait, but tablets scale it to 80% instead of dividing
            // by 1.618.
            int srcTriangleHeight = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            if (getResources().getBoolean(R.bool.deviceIsATablet))
                srcTriangleHeight = srcTriangleHeight * 8 / 10;

            int measuredTriangleWidth = srcTriangleHeight;
            int measuredTriangleHeight = srcTriangleHeight;

            int widthSpec = MeasureSpec.makeMeasureSpec(measuredTriangleWidth, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(measuredTriangleHeight, MeasureSpec.EXACTLY);

            triangleView.measure(widthSpec, heightSpec);
        }

        /* MeasureMySelf the cover layer view */

        coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        /* MeasureMySelf cover name text view */

        coverNameTextView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        /* MeasureMySelf details button */

        detailsButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        /* MeasureMySelf the backgroundView */

        measuredViewHeight = coverImageHeight * 12 / 10;
        // The view height is set just above to 1.2 times the cover height (864 gives 1036), and
        // the background fills all of it.
        animatedBackgroundView.measure(MeasureSpec.makeMeasureSpec(measuredViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                measuredViewHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Called when the app has to layout the childViews
     */

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        /* Layout the background */

        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());

        /* Layout the viewGroup depending on the orientation */

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The layout branches must match the ones used in measurement, because each reads
            // sizes that only its own measure method sets.
            layoutViewsForLandscape();
        } else {
            layoutViewsForPortrait();
        }
    }

    /**
     * Called when the device is oriented the portrait mode
     */

    private void layoutViewsForPortrait() {
        /* Layout the cover image */

        int childLeft = (measuredViewWidth - coverImageView.getMeasuredWidth()) / 2;
        // The cover is centred vertically in the height left after removing the 1.5 button heights
        // at the bottom; for example (1900 - 150 - 863) / 2 = 443.
        int childTop = (getMeasuredHeight() - detailsButtonTextView.getMeasuredHeight() * 3 / 2 - coverImageView.getMeasuredHeight()) / 2;
        int childRight = coverImageView.getMeasuredWidth() + childLeft;
        int childBottom = coverImageView.getMeasuredHeight() + childTop;
        coverImageView.layout(childLeft, childTop, childRight, childBottom);

        /* Layout the triangle view */

        layoutTriangleView();

        /* Layout the cover layer view */

        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

        /* Layout the title text view */

        childLeft = (measuredViewWidth - titleTextView.getMeasuredWidth()) / 2;
        // The title is centred horizontally and ends half its own height above the cover.
        childRight = titleTextView.getMeasuredWidth() + childLeft;
        childBottom = coverImageView.getTop() - titleTextView.getMeasuredHeight() / 2;
        childTop = childBottom - titleTextView.getMeasuredHeight();
        titleTextView.layout(childLeft, childTop, childRight, childBottom);

        /* Layout the cover name text view */

        coverNameTextView.setGravity(Gravity.CENTER);
        childLeft = (measuredViewWidth - coverNameTextView.getMeasuredWidth()) / 2;
        // The cover name starts half its own height below the cover.
        childTop = coverImageView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        childRight = coverNameTextView.getMeasuredWidth() + childLeft;
        childBottom = coverNameTextView.getMeasuredHeight() + childTop;
        coverNameTextView.layout(childLeft, childTop, childRight, childBottom);

        /* Layout the details button */

        childLeft = (measuredViewWidth - detailsButtonTextView.getMeasuredWidth()) / 2;
        // The button's top sits 1.5 button heights above the bottom, leaving half a button height
        // beneath it.
        childTop = measuredViewHeight - detailsButtonTextView.getMeasuredHeight() * 3 / 2;
        childRight = detailsButtonTextView.getMeasuredWidth() + childLeft;
        childBottom = detailsButtonTextView.getMeasuredHeight() + childTop;
        detailsButtonTextView.layout(childLeft, childTop, childRight, childBottom);
    }

    /**
     * Called when the device is oriented the landscape mode
     */

    private void layoutViewsForLandscape() {

        /* Layout the cover image */

        int childRight = (int) (getMeasuredWidth() * 0.381966011231047);
        // The cover's right edge sits at 0.382 of the width, so its left edge follows from its
        // width; for example 733 - 659 = 74.
        int childLeft = childRight - coverImageView.getMeasuredWidth();
        int childTop = (measuredViewHeight - coverImageView.getMeasuredHeight()) / 2;
        int childBottom = coverImageView.getMeasuredHeight() + childTop;

        coverImageView.layout(childLeft, childTop, childRight, childBottom);

        /* Layout the triangle view */

        layoutTriangleView();

        /* Layout the cover layer view */

        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

        /* Layout dependent views */

        int dependentHeight = titleTextView.getMeasuredHeight() + coverNameTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 35);

        // The text column starts 5% of the view width to the right of the cover.
        childLeft = coverImageView.getRight() + getMeasuredWidth() / 20;
        // The block of title, name and button is centred on the point 0.382 down the cover;
        // dependentHeight includes the 15dp and 20dp gaps placed below (35dp in all).
        childTop = coverImageView.getTop() + (int) (coverImageView.getMeasuredHeight() * 0.381966011231047) - dependentHeight / 2;

        // When the block is taller than 90% of the cover, it is centred in the whole view instead.
        if ((float) dependentHeight / coverImageView.getMeasuredHeight() > 0.9) childTop = (measuredViewHeight - dependentHeight) / 2;

        /* Layout the title text view */

        childRight = childLeft + titleTextView.getMeasuredWidth();
        childBottom = childTop + titleTextView.getMeasuredHeight();

        titleTextView.layout(childLeft, childTop, childRight, childBottom);

        /* Layout the name text view */

        coverNameTextView.setGravity(Gravity.CENTER_VERTICAL);

        // The cover name is left-aligned with the title, 15dp below it.
        childLeft = titleTextView.getLeft();
        childTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        childRight = childLeft + coverNameTextView.getMeasuredWidth();
        childBottom = childTop + coverNameTextView.getMeasuredHeight();

        coverNameTextView.layout(childLeft, childTop, childRight, childBottom);

        /* Layout the details button */

        childLeft = titleTextView.getLeft();
        // The button is left-aligned with the title, 20dp below the cover name.
        childTop = coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        childRight = childLeft + detailsButtonTextView.getMeasuredWidth();
        childBottom = childTop + detailsButtonTextView.getMeasuredHeight();

        detailsButtonTextView.layout(childLeft, childTop, childRight, childBottom);
    }

    /**
     * Places the badge in the cover's top-right corner, or its top-left when rotatedToLeft is set.
     * It reads the bound adapter, so a visible badge needs bindAdapterToView to have run first.
     */
    private void layoutTriangleView() {
        if (triangleView.getVisibility() == View.VISIBLE) {

            int childRight = coverImageView.getRight();
            int childLeft = childRight - triangleView.getMeasuredWidth();
            int childTop = coverImageView.getTop();
            int childBottom = childTop + triangleView.getMeasuredHeight();

            if (aLaUneViewAdapter.triangleViewAdapter.rotatedToLeft) {
                childLeft = coverImageView.getLeft();
                childRight = childLeft + triangleView.getMeasuredWidth();
                childTop = coverImageView.getTop();
                childBottom = childTop + triangleView.getMeasuredHeight();
            }

            triangleView.layout(childLeft, childTop, childRight, childBottom);
        }
    }


    /* The adapter to use to display values in the ALaUneView */

    public static class ALaUneViewAdapter {
        public String coverUrl;
        public String coverSpareUrl;
        public String placeHolderUrl;
        /**
         * Used as the Glide cache signature for both the cover and the placeholder, and passed to
         * the animated background.
         */
        public long coverTimestamp;

        public String rubricName;
        public String coverName;
        public String accessibilityDescription;

        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        /**
         * Created by default so binding can read triangleViewEnabled without the caller setting a
         * badge adapter; coverLayerViewAdapter has no default.
         */
        public TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
    }
}
