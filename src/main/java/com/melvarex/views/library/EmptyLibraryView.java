/*
 * Card shown for an empty library, with a title across the top, a cover image on the left, and on
 * the right a column of description, icon and action button. Children are found by id after
 * inflation, and the action button's click goes to a weakly held callback. setCoverUrl loads the
 * cover through Glide after a post, sized to the cover's measured bounds. onMeasure and onLayout
 * compute the same column height, and both use getSpaceBetweenViews for the gaps, so a change to
 * one pass has to be matched in the other.
 */
package com.melvarex.views.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.vanlife.R;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;

import static android.view.View.MeasureSpec.getSize;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static com.melvarex.utils.Utils.convertDpToPx;

public class EmptyLibraryView extends MaterialCardView {
    /**
     * Plain holder for the cover request: a main URL, a spare URL handed to the request listener,
     * and a timestamp used as the cache signature.
     */
    public static class EmptyLibraryViewAdapter {
        public String coverUrl;
        public String coverSpareUrl;
        public long coverTimestamp;
    }

    private TextView titleTextView;
    private TextView descriptionTextView;
    private ImageView iconImageView;
    private ImageView coverImageView;
    private TextView buttonTextView;
    private WeakReference<EmptyLibraryViewCallback> emptyLibraryViewCallbackWeakReference;

    public interface EmptyLibraryViewCallback {
        void onButtonClicked();
    }

    private final OnClickListener onClickListener = view -> {
        // Does nothing when no callback is set or the callback has been collected.
        if (emptyLibraryViewCallbackWeakReference.get() != null) {
            emptyLibraryViewCallbackWeakReference.get().onButtonClicked();
        }
    };

    public EmptyLibraryView(Context context) {
        super(context);
    }

    public EmptyLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmptyLibraryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        iconImageView = findViewById(R.id.icon_image_view);
        buttonTextView = findViewById(R.id.button_text_view);
        buttonTextView.setOnClickListener(onClickListener);
        coverImageView = findViewById(R.id.cover_image_view);
        emptyLibraryViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Posting defers the request to the view's message queue, so the override size is read from
     * the cover's measured size when the request runs, not at call time. The application context
     * keeps the load from being tied to the hosting activity's lifecycle. The timestamp signature
     * gives a new cache key whenever the timestamp changes, so a changed cover at the same URL is
     * fetched again.
     */
    protected void setCoverUrl(EmptyLibraryViewAdapter emptyLibraryViewAdapter) {
        post(() -> Glide
                .with(this.getContext().getApplicationContext())
                .load(emptyLibraryViewAdapter.coverUrl)
                .listener(new ImageRequestListener(this.getContext())
                        .withImageView(coverImageView)
                        .withImageSpareUrl(emptyLibraryViewAdapter.coverSpareUrl)
                        .withImageTimestamp(emptyLibraryViewAdapter.coverTimestamp)
                )
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight()).dontAnimate()
                        .signature(new TimestampGlideSignature(emptyLibraryViewAdapter.coverTimestamp)))
                .into(coverImageView)
        );
    }

    public void setEmptyLibraryViewCallback(EmptyLibraryViewCallback emptyLibraryViewCallback) {
        emptyLibraryViewCallbackWeakReference = new WeakReference<>(emptyLibraryViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specWidth = getSize(widthMeasureSpec);
        final int specHeight = getSize(heightMeasureSpec);

        titleTextView.measure(
                makeMeasureSpec(specWidth * 9 / 10, MeasureSpec.AT_MOST),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );

        // Cover proportions follow the golden ratio
        int coverWidth = (int) ((specWidth * 75 / 100) * 0.381966011231047);
        // The cover width is 38.2% of three quarters of the width, with the integer division done
        // first: at width 1000, 750 times 0.382 gives 286 px. Its height is the smaller of 1.618
        // times that width (462 px) and 70% of the height minus the title and 30 dp. At height
        // 2000, with a 100 px title and 30 dp equal to 90 px, that second value is 1210, so 462
        // wins.
        int totalHeightMinusMargins = specHeight * 70 / 100;
        int coverHeight = (int) Math.min(totalHeightMinusMargins - titleTextView.getMeasuredHeight() - convertDpToPx(getContext(), 30), coverWidth * 1.6180339887);

        coverImageView.measure(
                makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY),
                makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY)
        );

        // The icon is fixed at 45 dp wide, and its height is left to its content.
        iconImageView.measure(
                makeMeasureSpec(convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );

        // This first holds the side margin beside the centered title, then becomes the
        // description's wrap width: what is left after the cover, that margin and 30 dp. At width
        // 1000 with an 800 px title, the margin is 100, then 1000 − 286 − 100 − 90 gives 524 px.
        int width = (specWidth - titleTextView.getMeasuredWidth()) / 2; // Equal margins
        width = specWidth - coverImageView.getMeasuredWidth() - width - convertDpToPx(getContext(), 30);
        descriptionTextView.measure(
                makeMeasureSpec(width, MeasureSpec.AT_MOST),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );

        buttonTextView.measure(
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );

        // Column height of description, icon and button plus two gaps. onLayout recomputes the
        // same sum to center the column, so both must change together.
        final int midHeight = descriptionTextView.getMeasuredHeight() + iconImageView.getMeasuredHeight() +
                buttonTextView.getMeasuredHeight() + getSpaceBetweenViews() * 2 ;
        // The taller of cover and column sets the body height, plus the title and 45 dp. Of that,
        // 15 dp sits above the title, and the remaining 30 dp is split by the vertical centering
        // in onLayout.
        final int totalHeight = Math.max(coverImageView.getMeasuredHeight(), midHeight) + titleTextView.getMeasuredHeight()
                + convertDpToPx(getContext(), 45);
        setMeasuredDimension(makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
                makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        final int spaceBetweenViews = getSpaceBetweenViews();

        int left = (width - titleTextView.getMeasuredWidth()) / 2;
        int top = convertDpToPx(getContext(), 15);
        int right = left + titleTextView.getMeasuredWidth();
        int bottom = top + titleTextView.getMeasuredHeight();
        titleTextView.layout(left, top, right, bottom);

        // The cover shares the title's left edge.
        left = titleTextView.getLeft();
        top = titleTextView.getBottom() + (height - titleTextView.getBottom() - coverImageView.getMeasuredHeight()) / 2; // Center vertical
        right = left + coverImageView.getMeasuredWidth();
        bottom = top + coverImageView.getMeasuredHeight();
        coverImageView.layout(left, top, right, bottom);

        int midHeight = descriptionTextView.getMeasuredHeight() + iconImageView.getMeasuredHeight() +
                buttonTextView.getMeasuredHeight() + spaceBetweenViews * 2 ;
        // Centers the description horizontally in the space right of the cover, and centers the
        // whole column vertically below the title.
        int midMargin = (width - coverImageView.getRight() - descriptionTextView.getMeasuredWidth()) / 2;
        left = coverImageView.getRight() + midMargin;
        top = titleTextView.getBottom() + (height - titleTextView.getBottom() -  midHeight) / 2;
        right = left + descriptionTextView.getMeasuredWidth();
        bottom = top + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(left, top, right, bottom);

        // Icon and button are each centered on the description's width and stacked with the same
        // gap.
        int horizontalMargin = (descriptionTextView.getMeasuredWidth() - iconImageView.getMeasuredWidth()) / 2;
        left = descriptionTextView.getLeft() + horizontalMargin;
        top = descriptionTextView.getBottom() + spaceBetweenViews;
        right = left + iconImageView.getMeasuredWidth();
        bottom = top + iconImageView.getMeasuredHeight();
        iconImageView.layout(left, top, right, bottom);

        horizontalMargin = (descriptionTextView.getMeasuredWidth() - buttonTextView.getMeasuredWidth()) / 2;
        left = descriptionTextView.getLeft() + horizontalMargin;
        top = iconImageView.getBottom() + spaceBetweenViews;
        right = left + buttonTextView.getMeasuredWidth();
        bottom = top + buttonTextView.getMeasuredHeight();
        buttonTextView.layout(left, top, right, bottom);
    }

    /**
     * Gap between the column's views: 8 dp, or 20 dp when the tablet resource flag is true.
     * Measure and layout both call this, so they agree.
     */
    private int getSpaceBetweenViews() {
        int spaceBetweenViews = convertDpToPx(getContext(), 8);
        boolean isTablet = getResources().getBoolean(R.bool.deviceIsATablet);
        if (isTablet) {
            spaceBetweenViews = convertDpToPx(getContext(), 20);
        }
        return spaceBetweenViews;
    }
}
