/*
 * Shows a horizontally swiping image slideshow built on ViewPager2, with an optional auto-advance
 * timer, a page indicator and a legend drawn over a translucent bottom bar. initSlideshowView
 * installs the slide list and adapter, and setShowPageIndicator must follow it, since it reads
 * that list and the repeated flag. setShowPageIndicator also creates the indicator that onMeasure
 * and onLayout use, so it has to run before the first measure. In repeated mode the list is padded
 * with a copy of the last slide in front and a copy of the first slide at the end, and the
 * page-change callback jumps silently from a copy to the matching real slide. Each slide is a
 * SlideFragment that gets its data as JSON in its arguments and loads its image file with Glide.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.viewer.model.JSONParcelable;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.SpecificProperties;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.widget.PageIndicatorView;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowView extends BaseEnrichmentView {

    private ViewPager2 viewPager;
    /**
     * The same list object is handed to the pager adapter, so both see the padding added in
     * repeated mode and any later change.
     */
    private List<SlideshowPageAdapter> slideshowPageAdaptersList;
    private MaterialTextView textView;
    private PageIndicatorView pageIndicatorView;
    private View bottomBar;
    /**
     * Milliseconds between automatic page turns; zero or less means no timer is posted.
     */
    private int slidePeriod;

    private boolean isAutoPlayActivated; // used to know if autoplay should resume on pageScrolledState 2 if this one has been activated before

    private OnSlideshowViewEventListener onSlideshowViewEventListener;

    /**
     * Hold this view's own width and height, the smallest nonzero size seen so far, used as the
     * base for scaling the indicator and legend.
     */
    private float pageIndicatorInitialWidth;
    private float pageIndicatorInitialHeight;

    private boolean repeated;

    /**
     * Advances one page with a smooth scroll and wraps past the end, e.g. with 3 pages, index 2
     * goes to 0. It is posted only once per start; continued play comes from the settling callback
     * reposting it after each move.
     */
    private final Runnable slideRunnable = () -> {
        int nextPageIndex = viewPager.getCurrentItem() + 1;
        if (nextPageIndex >= slideshowPageAdaptersList.size()) {
            nextPageIndex = 0;
        }
        viewPager.setCurrentItem(nextPageIndex, true);
    };

    public SlideshowView(Context context) {
        super(context);
    }

    @Override
    void initView() {
        super.initView();
        viewPager = new ViewPager2(getContext());
        viewPager.setBackgroundColor(Color.TRANSPARENT);
        addView(viewPager);
        bottomBar = new View(getContext());
        // Black at alpha 70 out of 255, a light translucent shade behind the legend and indicator.
        int color = Color.argb(70, Color.red(Color.BLACK), Color.green(Color.BLACK),
                Color.blue(Color.BLACK));
        bottomBar.setBackgroundColor(color);
        addView(bottomBar);
        textView = new MaterialTextView(getContext());
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        addView(textView);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        // super still delivers the event to the children, but the event is reported as unhandled
        // when there is a single slide and no repeat, so an enclosing view can take the gesture.
        return slideshowPageAdaptersList.size() != 1 || repeated;
    }

    public void startAutomaticAnimation() {
        // The flag is set even when no timer is posted, so the settling callback still calls back
        // here, and this period check is applied again.
        if (slidePeriod > 0) {
            postDelayed(slideRunnable, slidePeriod);
        }
        isAutoPlayActivated = true;
    }

    public void stopAutomaticAnimation() {
        removeCallbacks(slideRunnable);
        isAutoPlayActivated = false;
    }

    @Override
    public void activate() {
        super.activate();
        startAutomaticAnimation();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        stopAutomaticAnimation();
    }

    /**
     * The given list itself is modified, not a copy, and in repeated mode it must hold at least
     * one slide. For example, [A, B, C] becomes [C, A, B, C, A].
     */
    public void initSlideshowView(List<SlideshowPageAdapter> slideshowPageAdaptersList, boolean repeated) {
        this.slideshowPageAdaptersList = slideshowPageAdaptersList;
        this.repeated = repeated;
        if (repeated) {
            SlideshowPageAdapter firstPage = slideshowPageAdaptersList.get(0);
            SlideshowPageAdapter lastPage = slideshowPageAdaptersList.get(slideshowPageAdaptersList.size() - 1);
            this.slideshowPageAdaptersList.add(0, lastPage);
            this.slideshowPageAdaptersList.add(firstPage);
        }

        // The context must be an AppCompatActivity or the cast throws; fragments are hosted by the
        // activity's fragment manager and lifecycle.
        AppCompatActivity activity = (AppCompatActivity) getContext();
        GalleryPagerAdapter galleryPagerAdapter = new GalleryPagerAdapter(activity.getSupportFragmentManager(), activity.getLifecycle());
        galleryPagerAdapter.setSlideshowPageAdaptersList(slideshowPageAdaptersList);
        viewPager.setAdapter(galleryPagerAdapter);
        if (repeated) {
            // Index 1 is the first real slide in the padded list; it is shown without animation.
            viewPager.setCurrentItem(1, false);
        }
    }

    /**
     * In repeated mode this is an index into the padded list, where 1 is the first real slide.
     */
    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position, false);
    }

    public void setupForFullscreen() {
        textView.setTextSize(16f);
    }

    public void setAutoSlideWithPeriod(int slidePeriod) {
        // Seconds to milliseconds, e.g. 5 becomes 5000.
        this.slidePeriod = slidePeriod * 1000;
    }

    public void setShowPageIndicator(boolean shouldShow) {
        // An indicator is created even when hidden, because measuring, layout and the page
        // callback use it without null checks; it is attached to the view only when shown.
        pageIndicatorView = new PageIndicatorView(getContext());
        if (shouldShow) {
            // Padding slides get no dot of their own, e.g. a padded list of 5 shows 3 dots.
            int nbPage = repeated ? slideshowPageAdaptersList.size() -2 : slideshowPageAdaptersList.size();
            pageIndicatorView.setVisibility(VISIBLE);
            pageIndicatorView.initIndicatorWithPageCount(nbPage);
            pageIndicatorView.setSelectedPosition(0);
            addView(pageIndicatorView);
        } else {
            pageIndicatorView.setVisibility(GONE);
        }
        SlideshowPageAdapter firstPage = null;
        // In a padded list, index 1 is the first real slide; a single-slide list falls back to
        // index 0.
        if (slideshowPageAdaptersList.size() > 1) {
            firstPage = slideshowPageAdaptersList.get(1);
        } else if (!slideshowPageAdaptersList.isEmpty()) {
            firstPage = slideshowPageAdaptersList.get(0);
        }
        if (firstPage != null) {
            textView.setText(firstPage.legend);
        }

        // Registered only after the indicator exists, because the callback updates it on every
        // page change.
        viewPager.registerOnPageChangeCallback(onPageChangeCallback);
    }

    public void setOnSlideshowViewEventListener(OnSlideshowViewEventListener onSlideshowViewEventListener) {
        this.onSlideshowViewEventListener = onSlideshowViewEventListener;
    }

    private void hideBottomBar() {
        // One animation object drives all three views. They become GONE only when it ends, so the
        // fade stays visible while it runs.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(300);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                textView.setVisibility(GONE);
                pageIndicatorView.setVisibility(GONE);
                bottomBar.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        textView.startAnimation(fadeOut);
        pageIndicatorView.startAnimation(fadeOut);
        bottomBar.startAnimation(fadeOut);
    }

    private void showBottomBar() {
        // The views are made VISIBLE as the fade-in starts; otherwise nothing would be drawn while
        // it runs.
        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                textView.setVisibility(VISIBLE);
                pageIndicatorView.setVisibility(VISIBLE);
                bottomBar.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        textView.startAnimation(fadeIn);
        pageIndicatorView.startAnimation(fadeIn);
        bottomBar.startAnimation(fadeIn);
    }

    @Override
    void onSingleTapOccurred() {
        // hide bottom bars
        if ((ReaderUtils.isEmptyString(textView.getText().toString()) && textView.getVisibility() == VISIBLE) ||
                (pageIndicatorView != null && pageIndicatorView.getVisibility() == VISIBLE)) {
            // Runs when the legend text is empty and still visible, or when an indicator exists
            // and is visible; the next branch runs in the matching hidden states.
            hideBottomBar();
        }
        // show bottom bars
        else if ((ReaderUtils.isEmptyString(textView.getText().toString()) && textView.getVisibility() != VISIBLE) ||
                (pageIndicatorView != null && pageIndicatorView.getVisibility() != VISIBLE)) {
            showBottomBar();
        }
    }

    @Override
    boolean onDoubleTapOccurred() {
        if (super.onDoubleTapOccurred()) {
            if (onSlideshowViewEventListener != null) {
                // Passes the tag as the enrichment id; in repeated mode the index is the
                // padded-list position, not the dot number.
                onSlideshowViewEventListener.onDoubleTapOccurredAtIndex(getTag().toString(), viewPager.getCurrentItem());
            }
        }
        return true;
    }

// region ViewPager2
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            SlideshowPageAdapter slideData = slideshowPageAdaptersList.get(position);
            // Copies share their source's legend, so the text is right on padding pages too.
            textView.setText(slideData.legend);

            if (repeated) {
                // in this case, there is an additional page in first and last position,
                // so that's why we compare with the list size - 1
                if (position > 0 && position < slideshowPageAdaptersList.size() - 1) {
                    pageIndicatorView.setSelectedPosition(position - 1);
                } else if (position == 0) {
                    // The leading copy stands for the last real slide, e.g. a padded size of 5
                    // gives dot 2.
                    pageIndicatorView.setSelectedPosition(slideshowPageAdaptersList.size() - 3);
                } else if (position == slideshowPageAdaptersList.size() - 1) {
                    // The trailing copy stands for the first real slide.
                    pageIndicatorView.setSelectedPosition(0);
                }
            } else {
                pageIndicatorView.setSelectedPosition(position);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            if (repeated) {
                // Jumps only once the scroll has fully rested on a copy (offset 0), without
                // animation, so the swap is not seen. With a padded size of 5, page 0 goes to 3
                // and page 4 goes to 1.
                if (position == 0 && positionOffset == 0f) {
                    viewPager.setCurrentItem(slideshowPageAdaptersList.size() - 2, false);
                } else if (position == slideshowPageAdaptersList.size() - 1 && positionOffset == 0f) {
                    viewPager.setCurrentItem(1, false);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
            if (state == ViewPager2.SCROLL_STATE_DRAGGING) {
                // A user drag cancels the pending turn. Settling, whether from a finished drag or
                // from the runnable's own smooth scroll, posts a fresh full period when autoplay
                // is on.
                removeCallbacks(slideRunnable);
            } else if (state == ViewPager2.SCROLL_STATE_SETTLING && isAutoPlayActivated) {
                startAutomaticAnimation();
            }
        }
    };
//endregion

// region onMeasure and onLayout
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bar and the legend are measured at full width and natural height, and the indicator
        // at its natural size; onLayout positions them itself.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        bottomBar.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        pageIndicatorView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        textView.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // store initial pageIndicatorView width and height while they haven't changed
        if (pageIndicatorInitialWidth == 0f || w < pageIndicatorInitialWidth
                || pageIndicatorInitialHeight == 0f || h < pageIndicatorInitialHeight) {
            pageIndicatorInitialWidth = w;
            pageIndicatorInitialHeight = h;
        }

        // Rescales only when the size really changes from an earlier nonzero size. For example, a
        // width of 400 growing to 800 gives scaleX 2 and a legend size of 26 sp.
        if ((w != oldw && oldw > 0) || (h != oldh && oldh > 0)) {
            float scaleX = w / pageIndicatorInitialWidth;
            pageIndicatorView.setScaleX(scaleX);
            float scaleY = h / pageIndicatorInitialHeight;
            pageIndicatorView.setScaleY(scaleY);
            textView.setTextSize(scaleX * 13f);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int width = r - l;
        int height = b - t;
        int left = (width - pageIndicatorView.getMeasuredWidth()) / 2;
        int right = left + pageIndicatorView.getMeasuredWidth();
        // The indicator area is twice its scaled height, truncated before doubling: a measured
        // height of 10 with scaleX 1.5 gives 15, so top is height minus 30.
        int top = height - ((((int) (pageIndicatorView.getMeasuredHeight() * pageIndicatorView.getScaleX()) * 2)));
        if (pageIndicatorView.getVisibility() == INVISIBLE) {
            top = height;
        }
        int bottom = height;
        pageIndicatorView.layout(left, top, right, bottom);

        // The legend sits directly above the indicator area; empty text collapses it to zero
        // height.
        top -= textView.getMeasuredHeight();
        bottom = top + textView.getMeasuredHeight();
        if (TextUtils.isEmpty(textView.getText())) {
            top = bottom;
        }
        textView.layout(0, top, width, bottom);

        // The bar spans from the legend's top to the bottom edge. It was added before the legend
        // and the indicator, so it is drawn behind them.
        bottomBar.layout(0, top, width, height);
    }
//endregion

// region SlideFragment
    public static class SlideFragment extends Fragment {

        /**
         * The slide is stored as a JSON string in the fragment arguments, so a fragment recreated
         * by the FragmentManager can rebuild its data from the Bundle.
         */
        private static final String SLIDE_DATA =  "slideData";

        public static SlideFragment newInstance(SlideshowPageAdapter slideshowPageAdapter) {
            SlideFragment result = new SlideFragment();
            Bundle args = new Bundle();
            args.putString(SLIDE_DATA, slideshowPageAdapter.parseToJSON().toString());
            result.setArguments(args);
            return result;
        }

        private AppCompatImageView imageView;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            imageView = new AppCompatImageView(requireContext());
            return imageView;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            String slideData = requireArguments().getString(SLIDE_DATA);
            SlideshowPageAdapter slideshowPageAdapter = new SlideshowPageAdapter();
            try {
                // A parse error is only printed; the fields then stay null.
                slideshowPageAdapter.fillObjectFromJSON(new JSONObject(slideData));
            } catch (JSONException error) {
                error.printStackTrace();
            }

            imageView.setBackgroundColor(Color.TRANSPARENT);
            imageView.setAdjustViewBounds(true);
            // ASPECT_FIT shows the whole image; any other value, including null, crops to fill.
            if (slideshowPageAdapter.scaleType == SpecificProperties.ScaleType.ASPECT_FIT) {
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            // Posting defers the load until the view is attached. Using the application context
            // ties the request to the app rather than to this fragment, and with both caches off,
            // each load reads the file again.
            imageView.post(() -> {
                Glide.with(requireContext().getApplicationContext())
                        .load(new File(slideshowPageAdapter.resourcePath))
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .into(imageView);
            });
        }
    }

    /**
     * FragmentStateAdapter makes one fragment per position from the shared list and can restore
     * fragments from saved state.
     */
    private static class GalleryPagerAdapter extends FragmentStateAdapter {

        private List<SlideshowPageAdapter> slideshowPageAdaptersList;

        public GalleryPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        public void setSlideshowPageAdaptersList(List<SlideshowPageAdapter> slideshowPageAdaptersList) {
            this.slideshowPageAdaptersList = slideshowPageAdaptersList;
        }

        @Override
        public Fragment createFragment(int position) {
            return SlideFragment.newInstance(slideshowPageAdaptersList.get(position));
        }

        @Override
        public int getItemCount() {
            return slideshowPageAdaptersList.size();
        }
    }

//endregion

// region SlideshowPageAdapter
    public static class SlideshowPageAdapter implements JSONParcelable {

        public SlideshowProperties.ChildType childType;
        public String resourcePath;
        public SpecificProperties.ScaleType scaleType;
        public String legend;

        public SlideshowPageAdapter() {
        }

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) {
            // optString returns an empty string for a missing key, so a missing or unknown
            // childType or scaleType makes valueOf throw IllegalArgumentException, which isn't
            // caught here.
            this.childType = SlideshowProperties.ChildType.valueOf(jsonObject.optString("childType"));
            this.resourcePath = jsonObject.optString("resourcePath");
            this.scaleType = SpecificProperties.ScaleType.valueOf(jsonObject.optString("scaleType"));
            this.legend = jsonObject.optString("legend");
        }

        @Override
        public JSONObject parseToJSON() {
            // putOpt skips null values, so a null path or legend is left out and reads back as an
            // empty string.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.putOpt("childType", childType.toString());
                jsonObject.putOpt("resourcePath", resourcePath);
                jsonObject.putOpt("scaleType", scaleType.toString());
                jsonObject.putOpt("legend", legend);
            } catch (JSONException error) {
                error.printStackTrace();
            }
            return jsonObject;
        }
    }
// endregion

    public interface OnSlideshowViewEventListener {
        void onDoubleTapOccurredAtIndex(String enrichmentId, int slideshowIndex);
    }
}
