/*
 * Lays out a header band whose height comes from R.dimen.toolbar_height, with a page-number label
 * centred in it and a back button at its left, and a ViewPager2 filling the space below. The child
 * views are looked up by id once inflation finishes. Page selections and back-button clicks go to
 * a ReflowGalleryViewCallback that is held only through a WeakReference, and they are dropped when
 * no callback is reachable. A depth page transformer keeps the page moving out to the right in
 * place while it fades and shrinks.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

/**
 * This viewGroup holds the reflow gallery ViewPager and manages it's layout.
 */
public class ReflowGalleryView extends ViewGroup {

    /**
     * initView sets this to a reference to null so the listeners can call get() before any
     * callback is set. Only a weak reference is kept, so the caller must hold its own strong
     * reference or events stop once the callback is collected.
     */
    private WeakReference<ReflowGalleryViewCallback> reflowGalleryViewCallbackWeakReference;
    private TextView pageNumberTextView;
    private View goBackButtonView;
    private ViewPager2 viewPager;

    /**
     * Header height in pixels. It also fixes the back button height at half of it and sets the
     * pager's top offset and remaining height.
     */
    private int headerMenuHeight;

    /**
     * Passes each position the pager reports as selected to the callback, if one is reachable.
     */
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            if (reflowGalleryViewCallbackWeakReference.get() != null) reflowGalleryViewCallbackWeakReference.get().onGalleryPageChanged(position);
        }
    };

    /**
     * Passes back-button clicks to the callback, or ignores them when none is reachable.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (reflowGalleryViewCallbackWeakReference.get() != null) reflowGalleryViewCallbackWeakReference.get().onBackButtonClicked();
    };

    public ReflowGalleryView(Context context) {
        super(context);
    }

    public ReflowGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The view must be inflated from a layout holding the three ids used in initView.
        // Otherwise the fields stay null, and onMeasure throws a NullPointerException.
        initView();
    }

    private void initView() {
        pageNumberTextView = findViewById(R.id.page_number_text_view);
        goBackButtonView = findViewById(R.id.go_back_button_view);
        goBackButtonView.setOnClickListener(onClickListener);
        viewPager = findViewById(R.id.gallery_page_viewer);
        viewPager.setPageTransformer(new DepthPageTransformer());
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);

        // getDimension returns pixels as a float, and the cast truncates, so 56.7 becomes 56.
        headerMenuHeight = (int)getResources().getDimension(R.dimen.toolbar_height);

        reflowGalleryViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setReflowGalleryViewCallback(ReflowGalleryViewCallback callback) {
        reflowGalleryViewCallbackWeakReference = new WeakReference<>(callback);
    }

    public ViewPager2 getViewPager() {
        return viewPager;
    }

    public void setPageNumberLabel(String value) {
        pageNumberTextView.setText(value);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widhtMeasuredSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMeasuredSize = MeasureSpec.getSize(heightMeasureSpec);

        // For a 112 px header the back button is measured exactly 56 px tall, with its width left
        // unconstrained.
        int menuSmallIconSize = (int) headerMenuHeight / 2;

        pageNumberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        goBackButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(menuSmallIconSize, MeasureSpec.EXACTLY));
        // The pager gets the full width and the height below the header, so 1920 px with a 112 px
        // header leaves 1808 px.
        viewPager.measure(MeasureSpec.makeMeasureSpec(widhtMeasuredSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightMeasuredSize - headerMenuHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int pageNumberRight;
        int pageNumberBottom;
        int pageNumberTop;
        int pageNumberLeft;
        // 1. Page number text view (middle)
        pageNumberLeft = (r - l - pageNumberTextView.getMeasuredWidth()) / 2;
        pageNumberTop = (headerMenuHeight - pageNumberTextView.getMeasuredHeight()) / 2;
        pageNumberRight = pageNumberLeft + pageNumberTextView.getMeasuredWidth();
        pageNumberBottom = pageNumberTop + pageNumberTextView.getMeasuredHeight();
        pageNumberTextView.layout(pageNumberLeft, pageNumberTop, pageNumberRight, pageNumberBottom);

        // 2. Go back icon (left)
        int goBackButtonRight;
        int goBackButtonBottom;
        int goBackButtonTop;
        int goBackButtonLeft;
        goBackButtonTop = (headerMenuHeight - goBackButtonView.getMeasuredHeight()) / 2;
        // The left inset equals the top inset, so the button sits as far from the left edge as
        // from the top. A 112 px header with a 56 px button gives 28 px for both.
        goBackButtonLeft = goBackButtonTop;
        goBackButtonRight = goBackButtonLeft + goBackButtonView.getMeasuredWidth();
        goBackButtonBottom = goBackButtonTop + goBackButtonView.getMeasuredHeight();
        goBackButtonView.layout(goBackButtonLeft, goBackButtonTop, goBackButtonRight, goBackButtonBottom);

        // 3. viewPager
        int viewPagerBottom;
        int viewPagerTop;
        viewPagerTop = t + headerMenuHeight;
        viewPagerBottom = viewPagerTop + viewPager.getMeasuredHeight();
        viewPager.layout(l, viewPagerTop, r, viewPagerBottom);
    }

    /**
     * Interface allowing communication from this View to an activity or another view
     */
    public interface ReflowGalleryViewCallback {

        void onGalleryPageChanged(int pageIndex);

        void onBackButtonClicked();
    }

    private static class DepthPageTransformer implements ViewPager2.PageTransformer {

        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            // position is the page's offset from the current page in page widths: 0 is centred, -1
            // is one page to the left and +1 is one page to the right.
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1f);
                // These properties are reset because the pager reuses page views that may still
                // hold the scale and translation set in the branch below.
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE
                        + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // The scale goes from 1 at position 0 down to MIN_SCALE at 1. At position 0.5 on a
                // 1000 px page, alpha is 0.5, translation is -500 px and scale is 0.75 + 0.25 ×
                // 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }
}
