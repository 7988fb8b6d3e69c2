/*
 * Lays out a reading screen made of a top menu bar (close, zoom in, zoom out and article-list
 * buttons), a ViewPager of article pages below it, a left article-list panel with a grey overlay
 * over the pager, and tutorial arrows plus a central swipe hint. Clicks and page selections go to
 * a ReflowViewCallback held through a WeakReference. The list button and the overlay first toggle
 * the panel themselves and then inform the callback. On tablets in landscape,
 * articlesListMustStayVisible keeps the panel always shown, and onMeasure, onLayout and
 * resolveArticleListVisibilityForOrientation all consult it so the pager narrows to the space
 * right of the panel. Pages shrink and fade through ZoomOutPageTransformer.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

/**
 * This viewGroup holds the reflow ViewPager and manages it's layout.
 * It also holds tutorial views and zoom buttons views.
 */
public class ReflowView extends ViewGroup {

    /**
     * initView sets this to a reference to null so every listener can call get() safely before a
     * callback is set. Because the reference is weak, the caller must keep its own strong
     * reference to the callback.
     */
    private WeakReference<ReflowViewCallback> reflowViewCallbackWeakReference;
    private ViewPager viewPager;
    private View menuBackground;
    private View closeButton;
    private View zoomInImageView;
    private View zoomOutImageView;
    private View articleListButtonView;
    /**
     * The panel's width is fixed in onMeasure, and its measured height is the distance it slides
     * in show and hide.
     */
    private FrameLayout listContainerLayout;
    private View tutorialSwipeIndicationView;
    private View tutorialLeftArrow;
    private View tutorialRightArrow;
    /**
     * The overlay covers exactly the pager area. It shares the list-button click listener, so
     * tapping it while the panel is open closes the panel.
     */
    private View greyView;

    /**
     * Duration in milliseconds for every ViewPropertyAnimator started here.
     */
    private static final int ANIMATION_DURATION = 200;

    /**
     * One listener serves the five menu and tutorial buttons and dispatches by view id. When no
     * callback is reachable, the clicks are ignored.
     */
    private final View.OnClickListener onButtonsClickListener = view -> {
        if (reflowViewCallbackWeakReference.get() == null) return;
        if (view.getId() == R.id.close_reflow_image_view) reflowViewCallbackWeakReference.get().onClose();
        else if (view.getId() == R.id.zoom_in_image_view) reflowViewCallbackWeakReference.get().onZoomInClicked();
        else if (view.getId() == R.id.zoom_out_image_view) reflowViewCallbackWeakReference.get().onZoomOutClicked();
        else if (view.getId() == R.id.tutorial_to_left_image_view) reflowViewCallbackWeakReference.get().onArrowLeftClicked();
        else if (view.getId() == R.id.tutorial_to_right_image_view) reflowViewCallbackWeakReference.get().onArrowRightClicked();
    };

    /**
     * Only GONE and VISIBLE are toggled, so an INVISIBLE panel stays as it is. The callback is
     * still told after the toggle step in every case.
     */
    private final View.OnClickListener onArticleListButtonClickListener = view -> {
        //Show the articles list if it's hidden or hide it if it's showing
        if (listContainerLayout.getVisibility() == View.GONE) {
            showArticlesListContainerView();
        } else if (listContainerLayout.getVisibility() == View.VISIBLE) {
            hideArticlesListContainerView();
        }
        //Inform the main view
        if (reflowViewCallbackWeakReference.get() != null) reflowViewCallbackWeakReference.get().onListButtonClicked();
    };

    /**
     * Passes each selected page index to the callback, if one is reachable.
     */
    private final ViewPager.SimpleOnPageChangeListener onPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if (reflowViewCallbackWeakReference.get() != null) reflowViewCallbackWeakReference.get().onArticlePageChanged(position);
        }
    };

    public ReflowView(Context context) {
        super(context);
    }

    public ReflowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so the lookups happen here. Every id in initView
        // must be present or the calls on the results throw.
        initView();
    }

    private void initView() {
        menuBackground = findViewById(R.id.menu_background);
        closeButton = findViewById(R.id.close_reflow_image_view);
        closeButton.setOnClickListener(onButtonsClickListener);
        zoomInImageView = findViewById(R.id.zoom_in_image_view);
        zoomInImageView.setOnClickListener(onButtonsClickListener);
        zoomOutImageView = findViewById(R.id.zoom_out_image_view);
        zoomOutImageView.setOnClickListener(onButtonsClickListener);
        tutorialLeftArrow = findViewById(R.id.tutorial_to_left_image_view);
        tutorialLeftArrow.setOnClickListener(onButtonsClickListener);
        tutorialRightArrow = findViewById(R.id.tutorial_to_right_image_view);
        tutorialRightArrow.setOnClickListener(onButtonsClickListener);
        tutorialSwipeIndicationView = findViewById(R.id.tutorial_swipe_layout);

        articleListButtonView = findViewById(R.id.articles_list_button_view);
        articleListButtonView.setOnClickListener(onArticleListButtonClickListener);
        viewPager = findViewById(R.id.view_pager);
        // Passing true asks the pager to draw its pages from last to first while the transformer
        // runs.
        viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
        viewPager.addOnPageChangeListener(onPageChangeListener);
        greyView = findViewById(R.id.grey_view);
        // The overlay shares the list button's toggle listener, so tapping it hides the panel.
        greyView.setOnClickListener(onArticleListButtonClickListener);
        listContainerLayout = findViewById(R.id.list_container);

        reflowViewCallbackWeakReference = new WeakReference<>(null);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public void setReflowViewCallback(ReflowViewCallback callback) {
        reflowViewCallbackWeakReference = new WeakReference<>(callback);
    }

    public void showHtmlPageAtIndex(int index) {
        // Selecting a different index fires onPageSelected and so reaches onArticlePageChanged.
        // Once the pager has been laid out, the default call scrolls smoothly.
        viewPager.setCurrentItem(index);
    }

    /**
     * When the panel must stay visible, it is shown without animation and its button is hidden.
     * Otherwise the panel collapses and the button returns. The overlay is removed in both cases,
     * which also cancels any open-panel state.
     */
    public void resolveArticleListVisibilityForOrientation() {
        if (articlesListMustStayVisible()) {
            articleListButtonView.setVisibility(View.GONE);
            listContainerLayout.setVisibility(View.VISIBLE);
        } else {
            articleListButtonView.setVisibility(View.VISIBLE);
            listContainerLayout.setVisibility(View.GONE);
        }
        greyView.setVisibility(View.GONE);
    }

    public void showArticlesListContainerView() {
        // The pager is disabled while the panel is open, and hideArticlesListContainerView enables
        // it again.
        viewPager.setEnabled(false);
        listContainerLayout.setVisibility(View.VISIBLE);
        // The panel starts one panel-height above its place and slides to 0, so a 1200 px tall
        // panel starts at -1200. onMeasure measures the panel even while it is GONE, so this
        // height is known after the first measure pass.
        listContainerLayout.setTranslationY(-listContainerLayout.getMeasuredHeight());
        listContainerLayout.animate().setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0).setDuration(ANIMATION_DURATION);
        greyView.setVisibility(View.VISIBLE);
        greyView.setAlpha(0f);
        // The overlay fades from transparent to 65% opacity over the same duration as the slide.
        greyView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0.65f).setDuration(ANIMATION_DURATION);
    }

    public void hideArticlesListContainerView() {
        viewPager.setEnabled(true);
        greyView.animate().setInterpolator(new AccelerateDecelerateInterpolator()).alpha(0f).setDuration(ANIMATION_DURATION);
        // The panel slides up by its own height. Both views become GONE only in the end action, so
        // they stay drawn during the animation, and onMeasure and onLayout then skip the ones they
        // check for visibility.
        listContainerLayout.animate().setInterpolator(new AccelerateDecelerateInterpolator()).translationY(-listContainerLayout.getMeasuredHeight()).setDuration(ANIMATION_DURATION).withEndAction(() -> {
            listContainerLayout.setVisibility(View.GONE);
            greyView.setVisibility(View.GONE);
        });
    }

    public void showTutorialCentralView() {
        tutorialSwipeIndicationView.setVisibility(View.VISIBLE);
    }

    public void hideTutorialCentralView() {
        tutorialSwipeIndicationView.setVisibility(View.GONE);
    }

    public void showTutorialArrows() {
        // Each arrow fades its alpha to 1 over ANIMATION_DURATION, and its visibility is set to
        // VISIBLE in the end action.
        tutorialLeftArrow.animate().setDuration(ANIMATION_DURATION).alpha(1f).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(() -> {
            tutorialLeftArrow.setVisibility(View.VISIBLE);
        });
        tutorialRightArrow.animate().setDuration(ANIMATION_DURATION).alpha(1f).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(() -> {
            tutorialRightArrow.setVisibility(View.VISIBLE);
        });
    }

    public void hideTutorialArrows() {
        // Each arrow fades out first and becomes GONE only when the fade ends. onMeasure and
        // onLayout then skip it.
        tutorialLeftArrow.animate().setDuration(ANIMATION_DURATION).alpha(0f).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(() -> {
            tutorialLeftArrow.setVisibility(View.GONE);
        });
        tutorialRightArrow.animate().setDuration(ANIMATION_DURATION).alpha(0f).setInterpolator(new AccelerateDecelerateInterpolator()).withEndAction(() -> {
            tutorialRightArrow.setVisibility(View.GONE);
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widhtMeasuredSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasuredSize = MeasureSpec.getSize(heightMeasureSpec);

        // The menu bar spans the full width, and its height is the value Utils.convertDpToPx
        // returns for 50. Every header child is sized from this bar's measured height.
        menuBackground.measure(MeasureSpec.makeMeasureSpec(widhtMeasuredSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 50), MeasureSpec.EXACTLY));
        // For a 150 px bar, the close button is 75 px square and the list button is 75 px tall.
        int menuSmallIconSize = (int) menuBackground.getMeasuredHeight() / 2;
        closeButton.measure(MeasureSpec.makeMeasureSpec(menuSmallIconSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuSmallIconSize, MeasureSpec.EXACTLY));
        // Both zoom buttons are square at nine tenths of the bar height. Multiplying before
        // dividing keeps integer precision, so a 150 px bar gives 135 px.
        zoomInImageView.measure(MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY));
        zoomOutImageView.measure(MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(menuBackground.getMeasuredHeight() * 9 / 10, MeasureSpec.EXACTLY));
        // Views that are not visible are not measured. onLayout checks the same visibility before
        // placing them.
        if (articleListButtonView.getVisibility() == View.VISIBLE) {
            articleListButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(menuSmallIconSize, MeasureSpec.EXACTLY));
        }

        // Arrow sizes are passed to Utils.convertDpToPx. The tablet values are chosen by the
        // deviceIsATablet boolean resource.
        int arrowWidth = 26;
        int arrowHeight = 42;

        // For tablets, set arrows' dimension to our tablets design
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            arrowWidth = 28;
            arrowHeight = 46;
        }

        if (tutorialLeftArrow.getVisibility() == View.VISIBLE) {
            tutorialLeftArrow.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), arrowWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), arrowHeight), MeasureSpec.EXACTLY));
        }
        if (tutorialRightArrow.getVisibility() == View.VISIBLE) {
            tutorialRightArrow.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), arrowWidth), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), arrowHeight), MeasureSpec.EXACTLY));
        }
        if (tutorialSwipeIndicationView.getVisibility() == View.VISIBLE) {
            tutorialSwipeIndicationView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 165), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 165), MeasureSpec.EXACTLY));
        }


        // The panel is measured on every pass, whatever its visibility, so its measured height is
        // always available to the slide animations. It gets the convertDpToPx width for 300 and
        // the full height below the bar.
        listContainerLayout.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 300), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightMeasuredSize - menuBackground.getMeasuredHeight(), MeasureSpec.EXACTLY));

        // In the forced-visible case the pager loses the panel's width, and measuring also makes
        // the panel visible. For example, 2560 px minus a 900 px panel leaves 1660 px for the
        // pager.
        if (articlesListMustStayVisible()) {
            widhtMeasuredSize -= listContainerLayout.getMeasuredWidth();
            listContainerLayout.setVisibility(View.VISIBLE);
        }
        viewPager.measure(MeasureSpec.makeMeasureSpec(widhtMeasuredSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightMeasuredSize - menuBackground.getMeasuredHeight(), MeasureSpec.EXACTLY));
        // The overlay is measured after the pager because it copies the pager's final size
        // exactly.
        greyView.measure(MeasureSpec.makeMeasureSpec(viewPager.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewPager.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    public boolean articlesListMustStayVisible() {
        // The resources are read on each call, so the result follows the current configuration:
        // true only for the tablet resource in landscape orientation.
        return getResources().getBoolean(R.bool.deviceIsATablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int menuBackgroundRight;
        int menuBackgroundBottom;
        int menuBackgroundTop;
        int menuBackgroundLeft;
        // 1. Menu background
        menuBackgroundLeft = 0;
        menuBackgroundTop = 0;
        menuBackgroundRight = menuBackgroundLeft + menuBackground.getMeasuredWidth();
        menuBackgroundBottom = menuBackgroundTop + menuBackground.getMeasuredHeight();
        menuBackground.layout(menuBackgroundLeft, menuBackgroundTop, menuBackgroundRight, menuBackgroundBottom);

        // 2. Close button (right side)
        int closeButtonRight;
        int closeButtonBottom;
        int closeButtonTop;
        int closeButtonLeft;
        // The close button is centred vertically in the bar. Its top inset is reused as its right
        // margin, as the gap before the zoom-in button and as the list button's left margin. A 150
        // px bar with a 75 px button gives 37 px.
        closeButtonTop = (menuBackground.getMeasuredHeight() - closeButton.getMeasuredHeight()) / 2;
        closeButtonRight = (r - l) - closeButtonTop;
        closeButtonLeft = closeButtonRight - closeButton.getMeasuredWidth();
        closeButtonBottom = closeButtonTop + closeButton.getMeasuredHeight();
        closeButton.layout(closeButtonLeft, closeButtonTop, closeButtonRight, closeButtonBottom);

        // 3. Zoom in button (left side of the close button)
        int zoomInButtonRight;
        int zoomInButtonBottom;
        int zoomInButtonTop;
        int zoomInButtonLeft;
        zoomInButtonTop = (menuBackground.getMeasuredHeight() - zoomInImageView.getMeasuredHeight()) / 2;
        zoomInButtonBottom = zoomInButtonTop + zoomInImageView.getMeasuredHeight();
        // getLeft returns the position set just above, so the close button must be laid out before
        // the zoom-in button.
        zoomInButtonRight = closeButton.getLeft() - closeButtonTop;
        zoomInButtonLeft = zoomInButtonRight - zoomInImageView.getMeasuredWidth();
        zoomInImageView.layout(zoomInButtonLeft, zoomInButtonTop, zoomInButtonRight, zoomInButtonBottom);

        // 4. Zoom out button (left side of the zoom in button)
        int zoomOutButtonRight;
        int zoomOutButtonBottom;
        int zoomOutButtonTop;
        int zoomOutButtonLeft;
        // The zoom-out button copies the zoom-in top because both are measured to the same height.
        // It sits a convertDpToPx(7) gap to the left of the zoom-in button.
        zoomOutButtonTop = zoomInImageView.getTop();
        zoomOutButtonBottom = zoomOutButtonTop + zoomOutImageView.getMeasuredHeight();
        zoomOutButtonRight = zoomInButtonLeft - Utils.convertDpToPx(getContext(), 7);
        zoomOutButtonLeft = zoomOutButtonRight - zoomOutImageView.getMeasuredWidth();
        zoomOutImageView.layout(zoomOutButtonLeft, zoomOutButtonTop, zoomOutButtonRight, zoomOutButtonBottom);

        // 5. Article list button (left side)
        int articleListButtonRight;
        int articleListButtonBottom;
        int articleListButtonTop;
        int articleListButtonLeft;
        if (articleListButtonView.getVisibility() == View.VISIBLE) {
            // The list button mirrors the close button, using the same inset from the left edge as
            // the close button has from the right.
            articleListButtonLeft = closeButtonTop;
            articleListButtonTop = (menuBackground.getMeasuredHeight() - articleListButtonView.getMeasuredHeight()) / 2;
            articleListButtonRight = articleListButtonLeft + articleListButtonView.getMeasuredWidth();
            articleListButtonBottom = articleListButtonTop + articleListButtonView.getMeasuredHeight();
            articleListButtonView.layout(articleListButtonLeft, articleListButtonTop, articleListButtonRight, articleListButtonBottom);
        }

        // 6. Tutorial arrow to left (left side)
        int tutorialArrowLeftLeft;
        int tutorialArrowLeftTop;
        int tutorialArrowLeftRight;
        int tutorialArrowLeftBottom;
        if (tutorialLeftArrow.getVisibility() == View.VISIBLE) {
            tutorialArrowLeftLeft = 0;
            // In the forced-visible case the left arrow moves past the panel so it sits at the
            // pager's left edge.
            if (articlesListMustStayVisible()) tutorialArrowLeftLeft = listContainerLayout.getMeasuredWidth();
            tutorialArrowLeftTop = (getMeasuredHeight() - tutorialLeftArrow.getMeasuredHeight()) / 2;
            tutorialArrowLeftRight = tutorialArrowLeftLeft + tutorialLeftArrow.getMeasuredWidth();
            tutorialArrowLeftBottom = tutorialArrowLeftTop + tutorialLeftArrow.getMeasuredHeight();
            tutorialLeftArrow.layout(tutorialArrowLeftLeft, tutorialArrowLeftTop, tutorialArrowLeftRight, tutorialArrowLeftBottom);
        }

        // 7. Tutorial arrow to right (right side)
        int tutorialArrowRightLeft;
        int tutorialArrowRightTop;
        int tutorialArrowRightRight;
        int tutorialArrowRightBottom;
        if (tutorialRightArrow.getVisibility() == View.VISIBLE) {
            // The right arrow sits flush with the right edge and is centred vertically across the
            // whole view, not only the pager area.
            tutorialArrowRightLeft = getMeasuredWidth() - tutorialRightArrow.getMeasuredWidth();
            tutorialArrowRightTop = (getMeasuredHeight() - tutorialRightArrow.getMeasuredHeight()) / 2;
            tutorialArrowRightRight = tutorialArrowRightLeft + tutorialRightArrow.getMeasuredWidth();
            tutorialArrowRightBottom = tutorialArrowRightTop + tutorialRightArrow.getMeasuredHeight();
            tutorialRightArrow.layout(tutorialArrowRightLeft, tutorialArrowRightTop, tutorialArrowRightRight, tutorialArrowRightBottom);
        }

        // 8. Tutorial swipe indication view (center)
        int centralSwipeIndicationLeft;
        int centralSwipeIndicationTop;
        int centralSwipeIndicationRight;
        int centralSwipeIndicationBottom;
        if (tutorialSwipeIndicationView.getVisibility() == View.VISIBLE) {
            centralSwipeIndicationLeft = (getMeasuredWidth() - tutorialSwipeIndicationView.getMeasuredWidth()) / 2;
            if (articlesListMustStayVisible())
                centralSwipeIndicationLeft = listContainerLayout.getMeasuredWidth() + (getMeasuredWidth() - listContainerLayout.getMeasuredWidth() - tutorialSwipeIndicationView.getMeasuredWidth()) / 2;
            centralSwipeIndicationTop = (getMeasuredHeight() - tutorialSwipeIndicationView.getMeasuredHeight()) / 2;
            centralSwipeIndicationRight = centralSwipeIndicationLeft + tutorialSwipeIndicationView.getMeasuredWidth();
            centralSwipeIndicationBottom = centralSwipeIndicationTop + tutorialSwipeIndicationView.getMeasuredHeight();
            tutorialSwipeIndicationView.layout(centralSwipeIndicationLeft, centralSwipeIndicationTop, centralSwipeIndicationRight, centralSwipeIndicationBottom);
        }

        // 9. Pager (center)
        int pagerRight;
        int pagerBottom;
        int pagerTop;
        int pagerLeft;
        // The pager is right-aligned, so when narrowed it fills the space right of the panel and
        // otherwise starts at 0. Its top is the bar's bottom that was laid out earlier.
        pagerRight = r - l;
        pagerLeft = pagerRight - viewPager.getMeasuredWidth();
        pagerTop = menuBackground.getBottom();
        pagerBottom = pagerTop + viewPager.getMeasuredHeight();
        viewPager.layout(pagerLeft, pagerTop, pagerRight, pagerBottom);
        // The overlay is placed exactly over the pager, and only while it is visible.
        if (greyView.getVisibility() == View.VISIBLE) {
            greyView.layout(pagerLeft, pagerTop, pagerRight, pagerBottom);
        }

        // 10. Article List Container (left side)
        int listContainerLeft;
        int listContainerTop;
        int listContainerRight;
        int listContainerBottom;
        // The panel sits at the left below the bar. During a slide only its translationY changes,
        // not this layout position.
        if (listContainerLayout.getVisibility() == View.VISIBLE) {
            listContainerTop = menuBackground.getBottom();
            listContainerLeft = 0;
            listContainerRight = listContainerLeft + listContainerLayout.getMeasuredWidth();
            listContainerBottom = listContainerTop + listContainerLayout.getMeasuredHeight();
            listContainerLayout.layout(listContainerLeft, listContainerTop, listContainerRight, listContainerBottom);
        }
    }

    /**
     * Interface allowing communication from this View to an activity or another view
     */
    public interface ReflowViewCallback {
        void onClose();

        /**
         * Called after the view has already toggled the panel, or tried to.
         */
        void onListButtonClicked();

        void onZoomInClicked();

        void onZoomOutClicked();

        /**
         * Receives the index from the pager's onPageSelected.
         */
        void onArticlePageChanged(int pageIndex);

        void onArrowLeftClicked();

        void onArrowRightClicked();
    }

    private static class ZoomOutPageTransformer implements ViewPager.PageTransformer {

        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View page, float position) {
            int pageWidth = page.getWidth();
            int pageHeight = page.getHeight();

            // position is the page's offset from the current page in page widths: 0 is centred, -1
            // is one page to the left and +1 is one page to the right.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // These are the empty margins left by scaling. A 1000 × 1800 page at scale 0.9 has
                // a 50 px horizontal margin and a 90 px vertical margin.
                float vMargin = pageHeight * (1 - scaleFactor) / 2;
                float hMargin = pageWidth * (1 - scaleFactor) / 2;
                // Pages to the left shift right and pages to the right shift left, which draws the
                // shrunken neighbours toward the centre. With the margins above, position -0.1
                // gives 50 - 45 = 5 px.
                if (position < 0) {
                    page.setTranslationX(hMargin - vMargin / 2);
                } else {
                    page.setTranslationX(-hMargin + vMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                page.setScaleX(scaleFactor);
                // Alpha follows the same rule with MIN_ALPHA as its floor, so position 0.3 gives
                // 0.7 and 0.6 gives 0.5.
                page.setScaleY(scaleFactor);

                // Fade the page out (not below MIN_ALPHA).
                page.setAlpha(Math.max(MIN_ALPHA, 1 - Math.abs(position)));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);
            }
        }
    }
}
