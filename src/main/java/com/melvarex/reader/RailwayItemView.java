/*
 * Draws one page thumbnail of a horizontal strip: a thin selection bar, the page image with a
 * centred progress spinner, and the page number label beneath it. RailwayItemViewHolder casts its
 * item view to this class, and fillViewWithData copies a RailwayItemViewAdapter's values into the
 * children. onMeasure sizes everything from the view's minimum height rather than from the
 * parent's specs. onLayout stacks the children top to bottom and places them horizontally by the
 * stored alignment. The child references are looked up in onFinishInflate, so the view must be
 * inflated from a layout holding those ids before any other method runs.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.io.File;

public class RailwayItemView extends ViewGroup {

    /**
     * Divisor that turns the minimum height into the base size in onMeasure; a 350 px minimum
     * height gives a base of 200 px.
     */
    private static final float VIEW_RATIO = 1.75f;

    private View selectionIndicatorView;
    private ImageView imageView;
    private TextView pageNumber;
    private ProgressBar thumbLoader;

    /**
     * Horizontal placement used by onLayout; it starts as CENTER and is replaced on each
     * fillViewWithData call.
     */
    private ThumbnailAlignment thumbnailAlignment;

    public RailwayItemView(Context context) {
        super(context);
    }

    public RailwayItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RailwayItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        selectionIndicatorView = findViewById(R.id.selection_indicator_view);
        imageView = findViewById(R.id.page_image_view);
        pageNumber = findViewById(R.id.page_number_text_view);
        thumbLoader = findViewById(R.id.thumbLoader);

        thumbnailAlignment = ThumbnailAlignment.CENTER;
    }

    public void fillViewWithData(RailwayItemViewAdapter railwayItemViewAdapter) {
        // When unselected the bar is GONE rather than INVISIBLE, yet onLayout still positions the
        // image below the bar's measured height.
        selectionIndicatorView.setVisibility(railwayItemViewAdapter.isSelected ? VISIBLE : GONE);
        // Shown on every bind; the success action below hides it once the image has loaded.
        thumbLoader.setVisibility(View.VISIBLE);

        // Posted so the load runs after the pending layout pass, when imageView has measured sizes
        // to pass to override. The file is read inside the posted block on the main thread, and
        // both Glide caches are bypassed, so each bind reads and decodes the file again.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(GenericFileUtils.readEncryptedBytesFromFile(new File(railwayItemViewAdapter.thumbFilePath)))
                .listener(new ImageRequestListener(getContext()).withOnSuccessAction(() -> {
                    if (thumbLoader.getVisibility() == View.VISIBLE) {
                        thumbLoader.setVisibility(View.GONE);
                    }
                }))
                .transition(GenericTransitionOptions.with(R.anim.fade_in)) //the progress bar is hidden via the RequestListener
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                .into(imageView));

        pageNumber.setText(getContext().getString(R.string.page_number, railwayItemViewAdapter.pageNumber));
        // The new alignment only takes effect at the next onLayout, because this method does not
        // itself request a layout.
        thumbnailAlignment = railwayItemViewAdapter.thumbnailAlignment;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes come from getMinimumHeight, and the incoming specs are ignored. With a 350 px
        // minimum height, height = 200 and width = 350. The image side is then (int)(0.95 * 200) =
        // 190, and the image height is (int)(190 * 1.294117647) = 245.
        int height = (int) (getMinimumHeight() / (float) VIEW_RATIO);
        int width = getMinimumHeight();

        int thumbImageViewSizeWithoutPadding = (int) (0.95 * height);

        // The selection bar matches the image width and is a fixed 3 dp tall.
        selectionIndicatorView.measure(
                MeasureSpec.makeMeasureSpec(thumbImageViewSizeWithoutPadding, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 3), MeasureSpec.EXACTLY));

        imageView.measure(
                MeasureSpec.makeMeasureSpec(thumbImageViewSizeWithoutPadding, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (thumbImageViewSizeWithoutPadding * 1.294117647), MeasureSpec.EXACTLY)
        );
        // The label and the spinner take their natural sizes.
        pageNumber.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        thumbLoader.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Spacing added to the image width to give this view's measured width. For the example
        // above, portrait gives 200 / 15 = 13 px, for a total of 203 px, and landscape gives 200 /
        // 8 = 25 px, for 215 px.
        int gap = height / 15;
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gap = height / 8;
        }
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(imageView.getMeasuredWidth() + gap, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        );

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // CENTER falls to the default branch and keeps this centred left edge; a width of 203 and
        // an image of 190 give (203 - 190) / 2 = 6.
        int imageViewLeft = (width - imageView.getMeasuredWidth()) / 2;
        switch (thumbnailAlignment) {
            case TO_LEFT:
                imageViewLeft = 0;
                break;
            case TO_RIGHT:
                imageViewLeft = width - imageView.getMeasuredWidth();
                break;

            default:
                break;
        }
        int imageViewRight = imageViewLeft + imageView.getMeasuredWidth();
        // The bar sits height / 20 from the top (17 px for a height of 350), and the image starts
        // that same distance below the bar's bottom edge.
        int selectionIndicatorViewTop = 1 * height / 20;
        int selectionIndicatorViewBottom = selectionIndicatorViewTop + selectionIndicatorView.getMeasuredHeight();

        selectionIndicatorView.layout(imageViewLeft, selectionIndicatorViewTop, imageViewRight, selectionIndicatorViewBottom);

        int imageViewTop = selectionIndicatorView.getBottom() + selectionIndicatorViewTop;
        int imageViewBottom = imageViewTop + imageView.getMeasuredHeight();
        imageView.layout(imageViewLeft, imageViewTop, imageViewRight, imageViewBottom);

        // The spinner is centred over the image, using the image's measured size.
        int progressBarLeft = imageViewLeft + imageView.getMeasuredWidth() / 2 - thumbLoader.getMeasuredWidth() / 2;
        int progressBarTop = (imageViewTop + imageView.getMeasuredHeight() / 2) - thumbLoader.getMeasuredHeight() / 2;
        int progressBarRight = progressBarLeft + thumbLoader.getMeasuredWidth();
        int progressBarBottom = progressBarTop + thumbLoader.getMeasuredHeight();
        thumbLoader.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);

        // The label is centred under the image, 10 dp below its bottom edge; a label wider than
        // the image extends equally past both of its sides.
        int pageNumberLeft = imageView.getLeft() + (imageView.getMeasuredWidth() - pageNumber.getMeasuredWidth()) / 2;
        int pageNumberTop = imageView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int pageNumberRight = pageNumberLeft + pageNumber.getMeasuredWidth();
        int pageNumberBottom = pageNumberTop + pageNumber.getMeasuredHeight();
        pageNumber.layout(pageNumberLeft, pageNumberTop, pageNumberRight, pageNumberBottom);
    }

    /**
     * Chosen per item through RailwayItemViewAdapter. onLayout puts the image at x = 0 for
     * TO_LEFT, flush with the right edge for TO_RIGHT, and in the middle for CENTER.
     */
    public enum ThumbnailAlignment {
        TO_LEFT,
        TO_RIGHT,
        CENTER
    }

    /**
     * Custom ViewHolder extension holding a RailwayItemView
     */
    public static class RailwayItemViewHolder extends RecyclerView.ViewHolder {

        public RailwayItemViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Unchecked cast: the holder must be built around a RailwayItemView, or this throws
         * ClassCastException.
         */
        public RailwayItemView getRailwayItemView() {
            return (RailwayItemView) itemView;
        }
    }

    /**
     * The ItemViewAdapter to be used with the RailwayItemView
     */
    public static class RailwayItemViewAdapter {
        /**
         * Path passed to GenericFileUtils.readEncryptedBytesFromFile when the item is bound.
         */
        public String thumbFilePath;
        public int pageNumber;
        public RailwayItemView.ThumbnailAlignment thumbnailAlignment;
        public boolean isSelected;
    }

}
