/*
 * Shows a horizontal strip of page thumbnails above a row that holds a cover thumbnail and a page
 * slider, and keeps the slider and the strip in step. initViews wires the RecyclerView, slider and
 * cover image once the layout is inflated. fillViewWithData then loads the cover, resizes the
 * slider range and refills the item list the adapter was built on. User scrolls of the strip move
 * the slider through the scroll listener, user changes to the slider scroll the strip, and
 * centerRailwayAtPosition moves both to a page. Taps on pages and on the cover go to a
 * RailwayViewCallback that is held only weakly, so the caller must keep its own reference to it.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RailwayView extends ViewGroup {

    private RecyclerView recyclerView;
    /**
     * Created once in initViews and handed to RailwayAdapter; fillViewWithData clears and refills
     * this same list instead of replacing it.
     */
    private List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList;
    private LinearLayoutManager linearLayoutManager;
    private Slider slider;
    private ImageView coverThumbImageView;
    /**
     * Starts as a reference to null so that get() works before any callback is set. Because the
     * callback is held weakly it can be collected, and after that clicks are dropped.
     */
    private WeakReference<RailwayViewCallback> railwayViewCallbackWeakReference;
    /**
     * Copied from the adapter in fillViewWithData and read only by onLayout, to swap the sides of
     * the cover and the slider.
     */
    private boolean sliderInverted;

    /**
     * Forwards cover taps only while a callback is still reachable.
     */
    private final View.OnClickListener onCoverThumbClickListener =
            v -> {
                if (railwayViewCallbackWeakReference.get() != null) {
                    railwayViewCallbackWeakReference.get().onCoverThumbClicked();
                }
            };

    private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener =
            new RecyclerItemClickListener.OnRecycledItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    if (railwayViewCallbackWeakReference.get() != null) {
                        railwayViewCallbackWeakReference.get().onPageClickedAtIndex(position);
                    }
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            };

    /**
     * Used to capture the scrolling events in the recyclerView and properly
     * move the slider's thumb to match the recyclerView's scrolling position.
     */
    private final RecyclerView.OnScrollListener onScrollListener =
            new RecyclerView.OnScrollListener() {

                // Latest state from onScrollStateChanged; it stays IDLE during jumps made with
                // scrollToPosition, which still fire onScrolled.
                private int scrollState;

                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    scrollState = newState;
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Skipping idle-state scrolls stops programmatic jumps, such as those from the
                    // slider listener or centerRailwayAtPosition, from writing a value back into
                    // the slider.
                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE)
                        return;

                    // Maps the scroll offset onto the slider range. Content 3000 px wide in a 1000
                    // px view gives a range of 2000, and an offset of 500 with valueTo 9 gives
                    // (int)(0.25 * 9) = 2. The range is a float so the division is not integer
                    // division.
                    float horizontalScrollRange = recyclerView.computeHorizontalScrollRange() - recyclerView.getWidth();
                    int computeHorizontalScrollOffset = recyclerView.computeHorizontalScrollOffset();

                    int sliderValue = (int) (computeHorizontalScrollOffset / horizontalScrollRange * slider.getValueTo());
                    slider.setValue(sliderValue);
                }
            };


    public RailwayView(Context context) {
        super(context);
    }

    public RailwayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
    }

    private void initViews() {
        railwayItemViewAdapterList = new ArrayList<>();

        recyclerView = findViewById(R.id.recycler_view);

        // Tap positions reach onRecycledItemClickListener through this touch listener rather than
        // through click handlers on each item.
        RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
        recyclerView.addOnItemTouchListener(recyclerItemClickListener);

        RecyclerView.Adapter railwayAdapter = new RailwayAdapter(railwayItemViewAdapterList);
        recyclerView.setAdapter(railwayAdapter);
        // The strip is moved through this manager's scrollToPosition and
        // scrollToPositionWithOffset by the slider listener and by centerRailwayAtPosition.
        linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(onScrollListener);

        slider = findViewById(R.id.pages_slider);
        // Rounding turns the slider's float value into an item index. The fromUser check also
        // stops the setValue calls made by the scroll listener and by centerRailwayAtPosition from
        // scrolling the strip again.
        slider.addOnChangeListener((slider, value, fromUser) -> {
            if (fromUser) {  //only move the recyclerview if it was changed by the user
                linearLayoutManager.scrollToPosition(Math.round(value));
            }
        });
        coverThumbImageView = findViewById(R.id.cover_thumb_image_view);
        coverThumbImageView.setOnClickListener(onCoverThumbClickListener);

        railwayViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(RailwayViewAdapter railwayViewAdapter) {
        sliderInverted = railwayViewAdapter.isSliderInverted;
        // Posted so that coverThumbImageView has its measured size for override. The disk cache is
        // disabled, while the memory cache stays allowed.
        post(() -> {
            Glide.with(getContext().getApplicationContext())
                    .load(GenericFileUtils.readEncryptedBytesFromFile(new File(railwayViewAdapter.coverFilePath)))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(false)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.cover_placeholder)
                            .override(coverThumbImageView.getMeasuredWidth(), coverThumbImageView.getMeasuredHeight()))
                    .into(coverThumbImageView);
        });

        slider.setLabelFormatter(railwayViewAdapter.labelFormatter);

        // The upper bound is the last item index, but at least one above valueFrom, so the range
        // never collapses. With valueFrom 0, ten items give 9, and zero or one item give 1. The
        // bound is set before the list is refilled.
        slider.setValueTo(Math.max(slider.getValueFrom() + 1, railwayViewAdapter.railwayItemViewAdapterList.size() - 1));

        if (!railwayItemViewAdapterList.isEmpty()) {
            railwayItemViewAdapterList.clear();
        }
        railwayItemViewAdapterList.addAll(railwayViewAdapter.railwayItemViewAdapterList);
        // Every visible item is rebound, since the whole list was replaced.
        recyclerView.getAdapter().notifyDataSetChanged();

    }

    public void setRailwayViewCallback(RailwayViewCallback railwayViewCallback) {
        railwayViewCallbackWeakReference = new WeakReference<>(railwayViewCallback);
    }

    /**
     * This method centers the railway at the received position.
     * If centerAtPosition is false, the railway will get centered at a 1/20th distance
     * from the start of the recyclerView (left) in Portrait Mode, and at a 1/4th
     * distance to the left in Landscape Mode.
     * If centerAtPosition is set to true, the item at the received position
     * will get centered.
     *
     * @param position         - the received position
     * @param centerAtPosition - if true, the item at the received position will get fully centered;
     *                         otherwise, the item will get centered according to the orientation mode.
     */

    void centerRailwayAtPosition(int position, boolean centerAtPosition) {
        // Offset from the strip's left edge at which scrollToPositionWithOffset puts the item's
        // start: half the width, or 5% in portrait and 25% otherwise. On a 1000 px strip that is
        // 500, 50 or 250 px.
        float ratio = centerAtPosition ? 0.5f : (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.05f : 0.25f);
        int rightOffset = (int) (recyclerView.getWidth() * ratio);
        linearLayoutManager.scrollToPositionWithOffset(position, rightOffset);

        int totalItemCount = recyclerView.getAdapter().getItemCount();
        // setValue reports fromUser as false, so the slider listener does not scroll again.
        // Position 5 of 10 items with valueTo 9 gives Math.round(45f / 10) = Math.round(4.5f) = 5,
        // and an empty list gives 0.
        int sliderValue = totalItemCount == 0 ? 0 : Math.round(position * slider.getValueTo() / totalItemCount);
        slider.setValue(sliderValue);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width and height are taken from the specs whatever their mode, and this view then claims
        // them exactly.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The cover thumbnail is fixed at 60 x 85 dp.
        coverThumbImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 60), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 85), MeasureSpec.EXACTLY));

        // The slider gets the width left after the cover and 30 dp of spacing; onLayout spends 20
        // dp of that around the cover, 10 dp on each side.
        int sliderWidth = (width - (coverThumbImageView.getMeasuredWidth()) - Utils.convertDpToPx(getContext(), 30));
        slider.measure(MeasureSpec.makeMeasureSpec(sliderWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The strip height is 1.45 times the width, capped at the height minus 105 dp. At 1000 x
        // 2000 px and 3 px per dp the cap is 1685, so the wanted 1450 is used.
        int recyclerViewWantedHeight = (int) (1.45 * width);
        int maxRecyclerViewHeight = (height - Utils.convertDpToPx(getContext(), 105));

        int recyclerViewHeight = recyclerViewWantedHeight > maxRecyclerViewHeight ? maxRecyclerViewHeight : recyclerViewWantedHeight;

        recyclerView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(recyclerViewHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int gapBetweenThumbsAndSlider = Utils.convertDpToPx(getContext(), 10);
        int gapBetweenRecyclerViewAndThumbs = Utils.convertDpToPx(getContext(), 10);
        int height = b - t;

        // Half of the height left after the strip and the cover row (cover height plus 20 dp)
        // becomes the top margin, which centres the block vertically; it goes negative when the
        // content is taller than the view.
        int padding = (height - (coverThumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 20)) - (recyclerView.getMeasuredHeight())) / 2;

        int recyclerViewLeft = 0;
        int recyclerViewTop = padding;
        int recyclerViewRight = r - l;
        int recyclerViewBottom = recyclerViewTop + recyclerView.getMeasuredHeight();
        recyclerView.layout(recyclerViewLeft, recyclerViewTop, recyclerViewRight, recyclerViewBottom);

        int coverThumbImageViewLeft = gapBetweenThumbsAndSlider;
        // The cover row starts 10 dp below the strip, and by default the cover sits 10 dp from the
        // left edge.
        int coverThumbImageViewTop = recyclerView.getBottom() + gapBetweenRecyclerViewAndThumbs;
        int coverThumbImageViewRight = coverThumbImageViewLeft + coverThumbImageView.getMeasuredWidth();
        int coverThumbImageViewBottom = coverThumbImageViewTop + coverThumbImageView.getMeasuredHeight();

        if (sliderInverted)   //slider on the LEFT, thumb on the RIGHT
        {
            coverThumbImageViewRight = (r - l) - gapBetweenThumbsAndSlider;
            coverThumbImageViewLeft = coverThumbImageViewRight - coverThumbImageView.getMeasuredWidth();
        }
        coverThumbImageView.layout(coverThumbImageViewLeft, coverThumbImageViewTop, coverThumbImageViewRight, coverThumbImageViewBottom);

        // Default order: the slider sits 10 dp to the right of the cover.
        int sliderLeft = coverThumbImageView.getRight() + gapBetweenThumbsAndSlider;
        int sliderRight = sliderLeft + slider.getMeasuredWidth();
        // The slider is centred vertically on the cover's midline.
        int sliderBottom = coverThumbImageView.getTop() + (coverThumbImageView.getMeasuredHeight() / 2) + (slider.getMeasuredHeight() / 2);
        int sliderTop = sliderBottom - slider.getMeasuredHeight();

        if (sliderInverted)   //slider on the LEFT, thumb on the RIGHT
        {
            // When inverted, the slider ends 10 dp to the left of the cover, which was moved to
            // the right edge above.
            sliderRight = coverThumbImageView.getLeft() - gapBetweenThumbsAndSlider;
            sliderLeft = sliderRight - slider.getMeasuredWidth();
        }
        slider.layout(sliderLeft, sliderTop, sliderRight, sliderBottom);

    }

    /**
     * The ItemViewAdapter to be used with the RailwayView
     */
    public static class RailwayViewAdapter {

        /**
         * Final and created up front, so callers fill it directly; fillViewWithData then copies
         * its entries into the view's own list.
         */
        public final List<RailwayItemView.RailwayItemViewAdapter> railwayItemViewAdapterList = new ArrayList<>();

        public String coverFilePath;
        public boolean isSliderInverted;
        public LabelFormatter labelFormatter;
    }

    /**
     * Implemented by the host and registered with setRailwayViewCallback; onPageClickedAtIndex
     * receives the adapter position of the tapped item.
     */
    public interface RailwayViewCallback {
        void onCoverThumbClicked();

        void onPageClickedAtIndex(int index);
    }

}
