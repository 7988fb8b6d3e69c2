/*
 * Draws the search details header as a hand-built ViewGroup that measures and places each child
 * itself, using one geometry in portrait and another in landscape depending on the current
 * configuration orientation. onFinishInflate must run first: it finds the children by id, attaches
 * the shared click listener and stores the screen size that the margins depend on.
 * bindAdapterToView posts the binding so that Glide can size the cover request from the cover
 * image's measured size. Measure and layout are linked: the animated background gets its height
 * during measure, and layout then places the details button and the count strip against that
 * background's bottom edge.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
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

public class SearchDetailsHeaderView extends ViewGroup {

    /**
     * Set only in onFinishInflate from display metrics, not from the measure specs. The vertical
     * margins and the landscape cover size come from these values, so they scale with the screen
     * rather than with the space the parent offers.
     */
    private int screenWidth, screenHeight;

    private AnimatedBackgroundView animatedBackgroundView;
    private ImageView coverImageView;
    private TriangleView triangleView;
    private TextView coverNameTextView, detailsButtonTextView;
    private CoverLayerView coverLayerView;
    private View countTextViewBackground;
    private TextView countTextView;

    public interface SearchDetailHeaderViewCallback {
        void onDetailsButtonPressed();
    }

    /**
     * Held weakly so the header does not keep the callback's owner alive. onFinishInflate starts
     * it as an empty reference, so clicks made before a callback is set do nothing instead of
     * throwing.
     */
    private WeakReference<SearchDetailHeaderViewCallback> searchDetailHeaderViewCallbackWeakReference;

    /**
     * Plain data holder that bindAdapterToViewInternal reads field by field. triangleViewAdapter
     * is created eagerly, so callers only set its fields and it is never null on a fresh instance.
     */
    public static class SearchDetailsHeaderViewAdapter {
        public String coverUrl, coverSpareUrl, coverName, headerText;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        /**
         * Used as the Glide signature, so a new value makes Glide treat the cover as a different
         * cache entry. The same value is also passed to the listener and to the animated
         * background.
         */
        public long coverTimestamp;
    }

    public SearchDetailsHeaderView(Context context) {
        super(context);
    }

    public SearchDetailsHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchDetailsHeaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain every id looked up here, because the later calls on
        // these children assume that each lookup found its view.
        animatedBackgroundView = (AnimatedBackgroundView) findViewById(R.id.animated_background_view);

        coverImageView = (ImageView) findViewById(R.id.cover_image_view);
        // Tapping the cover and tapping the details button both go through the same listener, so
        // both raise onDetailsButtonPressed.
        coverImageView.setOnClickListener(onMainActionListener);

        triangleView = (TriangleView) findViewById(R.id.triangle_view);

        coverNameTextView = (TextView) findViewById(R.id.cover_text_view);

        detailsButtonTextView = (TextView) findViewById(R.id.details_button);
        detailsButtonTextView.setOnClickListener(onMainActionListener);

        coverLayerView = (CoverLayerView) findViewById(R.id.cover_layer_view);
        coverLayerView.setCoverSize(CoverSize.LARGE);

        countTextViewBackground = findViewById(R.id.count_text_view_background);

        countTextView = (TextView) findViewById(R.id.count_text_view);

        // Starts as an empty reference so the click listener's null check works before
        // setSearchDetailHeaderViewCallback is called.
        searchDetailHeaderViewCallbackWeakReference = new WeakReference<>(null);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    /**
     * Does nothing when no callback has been set or when the weakly held callback has already been
     * collected.
     */
    private final View.OnClickListener onMainActionListener = (view) -> {
        if (searchDetailHeaderViewCallbackWeakReference.get() != null)
            searchDetailHeaderViewCallbackWeakReference.get().onDetailsButtonPressed();
    };

    public void setSearchDetailHeaderViewCallback(SearchDetailHeaderViewCallback callback) {
        searchDetailHeaderViewCallbackWeakReference = new WeakReference<>(callback);
    }

    /**
     * Keeps the last bound adapter so that layoutTriangleView can read the triangle's
     * rotatedToLeft flag during a layout pass.
     */
    private SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter;

    // Binding is posted so that the cover image view is measured before its size is used to load the cover.
    public void bindAdapterToView(SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter) {
        this.post(() -> bindAdapterToViewInternal(searchDetailsHeaderViewAdapter));
    }

    /**
     * Runs from the runnable posted by bindAdapterToView, after a layout pass, so
     * coverImageView.getMeasuredWidth() and getMeasuredHeight() reflect the size set in onMeasure.
     */
    private void bindAdapterToViewInternal(SearchDetailsHeaderViewAdapter searchDetailsHeaderViewAdapter) {
        this.searchDetailsHeaderViewAdapter = searchDetailsHeaderViewAdapter;

        // Visibility is set before the data because onMeasure and layoutTriangleView both skip the
        // triangle unless it is VISIBLE; GONE removes it from both passes.
        triangleView.setVisibility(searchDetailsHeaderViewAdapter.triangleViewAdapter.triangleViewEnabled ? View.VISIBLE : View.GONE);
        if (searchDetailsHeaderViewAdapter.triangleViewAdapter.triangleViewEnabled)
            triangleView.fillViewWithData(searchDetailsHeaderViewAdapter.triangleViewAdapter);

        // Uses the application context, so the request is not tied to an activity or fragment
        // lifecycle. override decodes the image at the cover view's measured size. The success
        // action gives the cover a bounds outline only after an image has loaded.
        Glide.with(getContext().getApplicationContext())
                .load(searchDetailsHeaderViewAdapter.coverUrl)
                .listener(new ImageRequestListener(getContext())
                        .withImageView(coverImageView)
                        .withImageSpareUrl(searchDetailsHeaderViewAdapter.coverSpareUrl)
                        .withImageTimestamp(searchDetailsHeaderViewAdapter.coverTimestamp)
                        .withOnSuccessAction(() -> coverImageView.setOutlineProvider(ViewOutlineProvider.BOUNDS)))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight())
                        .signature(new TimestampGlideSignature(searchDetailsHeaderViewAdapter.coverTimestamp)))
                .into(coverImageView);


        // The cover layer is measured and laid out to exactly the cover image's bounds, so this
        // data is drawn on top of the cover.
        coverLayerView.fillViewWithData(searchDetailsHeaderViewAdapter.coverLayerViewAdapter);

        // The background is given the same URL and timestamp as the cover, so it shows the same
        // image.
        animatedBackgroundView.displayBackgroundImageWithUrl(searchDetailsHeaderViewAdapter.coverUrl, searchDetailsHeaderViewAdapter.coverTimestamp, false);

        coverNameTextView.setText(searchDetailsHeaderViewAdapter.coverName);
        countTextView.setText(searchDetailsHeaderViewAdapter.headerText);
    }


    /**
     * Width comes from the spec's size whatever its mode. Height is the sum of the fixed 50 dp
     * count strip and the height that the orientation-specific pass returns, which lays out the
     * cover, its texts and the background.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int totalHeight = 0;

        // CountTextView
        countTextView.measure(
                MeasureSpec.makeMeasureSpec(totalWidth * 9 / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        countTextViewBackground.measure(
                MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 50), MeasureSpec.EXACTLY));
        totalHeight += countTextViewBackground.getMeasuredHeight();

        // The branch tested here must match the one in onLayout, because each layout method relies
        // on the sizes that its own measure method produced.
        totalHeight += getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                ? measureViewsForLandscape(totalWidth)
                : measureViewsForPortrait(totalWidth);

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Returns the height of everything above the count strip. For a width of 1080, the cover is
     * 1080 / 1.6180339887 = 667 wide and (int)(667 * 1.294117647) = 863 tall.
     */
    private int measureViewsForPortrait(int totalWidth) {
        int totalPhiWidth = (int) (totalWidth / 1.6180339887);

        // This margin equals the top offset that layoutViewsForPortrait gives the cover. Both must
        // stay equal, or the measured height will not match the placed content.
        int marginVertical = screenHeight / 10;

        // CoverImageView
        coverImageView.measure(
                MeasureSpec.makeMeasureSpec(totalPhiWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (totalPhiWidth * 1.294117647), MeasureSpec.EXACTLY));

        // TriangleView
        if (triangleView.getVisibility() == VISIBLE) {
            int triangleLength, centerSquareLength;
            // Continuing with a cover width of 667: (int)(667 * 0.381966011231047) = 254, and a
            // tablet divides again, (int)(254 / 1.6180339887) = 156.
            centerSquareLength = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            triangleLength = centerSquareLength;
            if (getResources().getBoolean(R.bool.deviceIsATablet)) triangleLength = (int) (triangleLength / 1.6180339887);
            triangleView.measure(
                    MeasureSpec.makeMeasureSpec(triangleLength, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(triangleLength, MeasureSpec.EXACTLY));
        }

        // CoverLayerView
        coverLayerView.measure(
                MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));


        // Accumulates the heights from the top down. Example: a screen height of 1920 gives a
        // margin of 192, so the total is 192 + 863 = 1055 so far.
        int childBottomCoordinate = 0;
        childBottomCoordinate += marginVertical + coverImageView.getMeasuredHeight();

        // CoverNameTextView
        coverNameTextView.measure(
                MeasureSpec.makeMeasureSpec(totalWidth * 9 / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Reserves 2.5 times the name's height: half a height as a gap above it, which matches the
        // top offset in layoutViewsForPortrait, then the text itself, then one more height below
        // it. A 60 px name adds 150.
        childBottomCoordinate += coverNameTextView.getMeasuredHeight() * 5 / 2;

        // DetailsButtonTextView
        detailsButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // With a 120 px button, the running total reaches 1055 + 150 + 120 = 1325. That total is
        // the portrait block height that this method returns.
        childBottomCoordinate += detailsButtonTextView.getMeasuredHeight();


        // The background ends at the middle of the details button
        int bottomParallaxLimit = childBottomCoordinate - detailsButtonTextView.getMeasuredHeight() / 2;

        // AnimatedBackgroundView
        animatedBackgroundView.measure(
                MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(bottomParallaxLimit, MeasureSpec.EXACTLY));

        // Example result 1325, while the background ends at 1325 - 60 = 1265. The lower half of
        // the button therefore hangs below the background.
        return childBottomCoordinate;
    }

    /**
     * Sizes the cover from the screen rather than from totalWidth. On a 1920 x 1080 screen it is
     * 672 x 702, or 672 x 658 on a tablet.
     */
    private int measureViewsForLandscape(int totalWidth) {
        int totalPhiWidth = screenWidth * 35 / 100;
        int totalPhiHeight = screenHeight * 65 / 100;
        if (getResources().getBoolean(R.bool.deviceIsATablet))
            totalPhiHeight = screenHeight * 61 / 100;

        int marginVertical = screenHeight / 10;

        // CoverImageView
        coverImageView.measure(
                MeasureSpec.makeMeasureSpec(totalPhiWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalPhiHeight, MeasureSpec.EXACTLY));


        // TriangleView
        if (triangleView.getVisibility() == VISIBLE) {
            int triangleLength, centerSquareLength;
            centerSquareLength = (int) (coverImageView.getMeasuredWidth() * 0.381966011231047);
            triangleLength = centerSquareLength;
            // Example: (int)(672 * 0.381966011231047) = 256 on a phone, and 256 * 8 / 10 = 204 on
            // a tablet.
            if (getResources().getBoolean(R.bool.deviceIsATablet)) triangleLength = triangleLength * 8 / 10;
            triangleView.measure(
                    MeasureSpec.makeMeasureSpec(triangleLength, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(triangleLength, MeasureSpec.EXACTLY));
        }

        // CoverLayerView
        coverLayerView.measure(
                MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // CoverNameTextView
        coverNameTextView.measure(
                MeasureSpec.makeMeasureSpec(totalWidth / 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // DetailsButtonTextView
        detailsButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The name, the button and the 20 dp gap between them. layoutViewsForLandscape rebuilds
        // this value the same way, so both calculations must change together.
        int textBlockHeight = coverNameTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight();
        textBlockHeight += Utils.convertDpToPx(getContext(), 20);

        // The margin, plus the taller of the cover and the text block, plus a bottom margin of
        // screenHeight / 20. Example: 108 + max(702, text) + 54 = 864 when the cover is taller.
        int totalHeight = marginVertical;
        totalHeight += Math.max(coverImageView.getMeasuredHeight(), textBlockHeight);
        totalHeight += screenHeight / 20;


        // AnimatedBackgroundView
        animatedBackgroundView.measure(
                MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));

        return totalHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int windowWidth = r - l;
        int windowHeight = b - t;

        // The background is laid out first because the portrait button and the count strip are
        // positioned from its bottom edge.
        animatedBackgroundView.layout(0, 0, animatedBackgroundView.getMeasuredWidth(), animatedBackgroundView.getMeasuredHeight());

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            layoutViewsForLandscape(windowWidth, windowHeight);
        else
            layoutViewsForPortrait(windowWidth, windowHeight);
    }

    private void layoutViewsForPortrait(int windowWidth, int windowHeight) {
        // Centered horizontally, and its top matches the marginVertical used in
        // measureViewsForPortrait.
        int l = (windowWidth - coverImageView.getMeasuredWidth()) / 2;
        int t = screenHeight / 10;
        int r = l + coverImageView.getMeasuredWidth();
        int b = t + coverImageView.getMeasuredHeight();

        coverImageView.layout(l, t, r, b);

        // TriangleView
        layoutTriangleView();

        // CoverLayerView
        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

        // CoverNameTextView
        l = (windowWidth - coverNameTextView.getMeasuredWidth()) / 2;
        // Starts half the name's height below the cover, which is the gap that
        // measureViewsForPortrait reserved.
        t = coverImageView.getBottom() + coverNameTextView.getMeasuredHeight() / 2;
        r = l + coverNameTextView.getMeasuredWidth();
        b = t + coverNameTextView.getMeasuredHeight();
        coverNameTextView.layout(l, t, r, b);

        // DetailsButtonTextView
        l = (windowWidth - detailsButtonTextView.getMeasuredWidth()) / 2;
        // Centers the button vertically on the background's bottom edge, so it straddles the
        // background and the count strip.
        t = animatedBackgroundView.getBottom() - detailsButtonTextView.getMeasuredHeight() / 2;
        r = l + detailsButtonTextView.getMeasuredWidth();
        b = t + detailsButtonTextView.getMeasuredHeight();
        detailsButtonTextView.layout(l, t, r, b);


        // CountTextViewBackground
        layoutCountTextViewBackground();

        // CountTextView
        l = (windowWidth - countTextView.getMeasuredWidth()) / 2;
        // Centers the text in the strip and then shifts it 10 dp down. The landscape branch leaves
        // out this extra offset.
        t = countTextViewBackground.getTop() + Utils.convertDpToPx(getContext(), 10) + (countTextViewBackground.getMeasuredHeight() - countTextView.getMeasuredHeight()) / 2;
        r = l + countTextView.getMeasuredWidth();
        b = t + countTextView.getMeasuredHeight();
        countTextView.layout(l, t, r, b);
    }


    private void layoutViewsForLandscape(int windowWidth, int windowHeight) {
        // Ends the cover at a fixed fraction of the width. For a width of 1920, right = 733 and
        // left = 733 - 672 = 61.
        int r = (int) (windowWidth * 0.381966011231047);
        int t = screenHeight / 10;
        int l = r - coverImageView.getMeasuredWidth();
        int b = t + coverImageView.getMeasuredHeight();
        coverImageView.layout(l, t, r, b);

        // TriangleView
        layoutTriangleView();

        // CoverLayerView
        coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());

        int textBlockHeight = coverNameTextView.getMeasuredHeight() + detailsButtonTextView.getMeasuredHeight();
        textBlockHeight += Utils.convertDpToPx(getContext(), 20);

        // CoverNameTextView
        l = coverImageView.getRight() + windowWidth / 20;
        // Centers the text block on a point (int)(height * 0.381966011231047) below the cover's
        // top. For a 702 px cover with its top at 108, that point is 108 + 268 = 376, and the
        // block's half-height is subtracted from it.
        t = coverImageView.getTop() + (int) (coverImageView.getMeasuredHeight() * 0.381966011231047) - textBlockHeight / 2;
        // When the text block is taller than 90 percent of the cover, the block is centered in the
        // whole view height instead, and that height includes the count strip.
        if (((float) textBlockHeight / coverImageView.getMeasuredHeight()) > 0.9) {
            t = (windowHeight - textBlockHeight) / 2;
        }

        r = l + coverNameTextView.getMeasuredWidth();
        b = t + coverNameTextView.getMeasuredHeight();
        coverNameTextView.layout(l, t, r, b);

        // DetailsButtonTextView
        l = coverNameTextView.getLeft();
        // Left-aligned with the name, and placed 20 dp below it to match the gap counted in
        // textBlockHeight.
        t = coverNameTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        r = l + detailsButtonTextView.getMeasuredWidth();
        b = t + detailsButtonTextView.getMeasuredHeight();
        detailsButtonTextView.layout(l, t, r, b);

        // CountTextViewBackground
        layoutCountTextViewBackground();

        // CountTextView
        l = (windowWidth - countTextView.getMeasuredWidth()) / 2;
        t = countTextViewBackground.getTop() + (countTextViewBackground.getMeasuredHeight() - countTextView.getMeasuredHeight()) / 2;
        r = l + countTextView.getMeasuredWidth();
        b = t + countTextView.getMeasuredHeight();
        countTextView.layout(l, t, r, b);
    }

    /**
     * Pins the triangle to the cover's top-right corner, or to its top-left corner when
     * rotatedToLeft is set. It reads the bound adapter, so it only runs usefully after a binding
     * has set that field.
     */
    private void layoutTriangleView() {
        if (triangleView.getVisibility() != VISIBLE) return;

        int l = coverImageView.getRight() - triangleView.getMeasuredWidth();
        int t = coverImageView.getTop();
        int r = l + triangleView.getMeasuredWidth();
        int b = t + triangleView.getMeasuredHeight();

        if (searchDetailsHeaderViewAdapter.triangleViewAdapter.rotatedToLeft) {
            l = coverImageView.getLeft();
            r = l + triangleView.getMeasuredWidth();
            t = coverImageView.getTop();
            b = t + triangleView.getMeasuredHeight();
        }

        triangleView.layout(l, t, r, b);
    }

    /**
     * A full-width strip placed directly below the background. With the background's height and
     * the 50 dp added in onMeasure, it accounts for the measured total height.
     */
    private void layoutCountTextViewBackground() {
        int l = 0;
        int t = animatedBackgroundView.getBottom();
        int r = l + countTextViewBackground.getMeasuredWidth();
        int b = t + countTextViewBackground.getMeasuredHeight();
        countTextViewBackground.layout(l, t, r, b);
    }


}
