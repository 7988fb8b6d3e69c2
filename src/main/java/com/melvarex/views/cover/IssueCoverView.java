/*
 * Shows one issue cover as a custom ViewGroup: a Glide-loaded cover image, an optional corner
 * triangle, an optional text strip along the cover's bottom, an overlay layer, and a title line
 * with an optional storage icon beside it. fillViewWithData copies an IssueCoverViewAdapter into
 * the children and keeps it, because onLayout later reads the triangle's orientation from it.
 * onMeasure sizes the cover to fill the view's minimum size less the title band, and sizes the
 * other children from the cover. onLayout puts the cover above the title, either pinned to the
 * bottom or centered vertically, and stacks the triangle, strip and layer on top of the cover.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.TriangleView;

public class IssueCoverView extends ViewGroup {

    private ImageView coverImageView;
    private TriangleView triangleView;
    private View coverFootBackground;
    private TextView coverFootTextView;
    private CoverLayerView coverLayerView;
    private TextView titleTextView;
    private ImageView onStorageIconImageView;
    /**
     * The last bound adapter. The next bind compares against it to decide whether to reload the
     * image, and onLayout reads its triangle settings.
     */
    private IssueCoverViewAdapter issueCoverViewAdapter;
    /**
     * Chooses between bottom-aligned and vertically centered placement in onLayout.
     */
    private boolean isContentCentered;

    public IssueCoverView(Context context) {
        super(context);
    }

    public IssueCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain all seven ids, because the measure and layout code uses
        // these fields without null checks.
        coverImageView = findViewById(R.id.cover_image_view);
        triangleView = findViewById(R.id.triangle_view);
        coverFootBackground = findViewById(R.id.cover_foot_background);
        coverFootTextView = findViewById(R.id.cover_foot_text_view);
        coverLayerView = findViewById(R.id.cover_layer_view);
        titleTextView = findViewById(R.id.title_text_view);
        onStorageIconImageView = findViewById(R.id.on_storage_icon_image_view);
    }

    public void fillViewWithData(IssueCoverViewAdapter issueCoverViewAdapter) {
        // This is computed before the field is replaced, so the first bind always loads the image.
        // Later binds load it only when the URL, the spare URL or the timestamp changed, so
        // rebinding the same issue keeps the current image.
        boolean refreshCover = this.issueCoverViewAdapter == null || this.issueCoverViewAdapter.shouldRefreshCover(issueCoverViewAdapter);
        this.issueCoverViewAdapter = issueCoverViewAdapter;

        // The posted runnable reads the field when it runs, so it loads from whichever adapter is
        // bound at that moment. It also reads the cover's measured width then, for example width
        // 200 gives an override of 200 x 330 at the 1.65 ratio.
        post(() -> {
            if (!refreshCover) {
                return;
            }

            // The application context ties the request to the application lifecycle rather than to
            // a screen. The timestamp signature changes Glide's cache key whenever coverTimestamp
            // changes.
            Glide.with(getContext().getApplicationContext())
                    .load(this.issueCoverViewAdapter.coverURL)
                    .listener(new ImageRequestListener(getContext())
                            .withImageView(coverImageView)
                            .withImageSpareUrl(this.issueCoverViewAdapter.coverSpareURL)
                            .withImageTimestamp(this.issueCoverViewAdapter.coverTimestamp))
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.cover_placeholder)
                            .override(coverImageView.getMeasuredWidth(), (int) (coverImageView.getMeasuredWidth() * 1.65))
                            .signature(new TimestampGlideSignature(this.issueCoverViewAdapter.coverTimestamp)))
                    .transition(GenericTransitionOptions.with(R.anim.fade_in))
                    .into(coverImageView);
        });
        // The triangle is bound only when enabled, and GONE removes it from measuring and layout.
        triangleView.setVisibility(this.issueCoverViewAdapter.triangleViewAdapter.triangleViewEnabled ? VISIBLE : GONE);
        if (this.issueCoverViewAdapter.triangleViewAdapter.triangleViewEnabled) {
            triangleView.fillViewWithData(this.issueCoverViewAdapter.triangleViewAdapter);
        }
        // The foot text and its background band are always shown or hidden together. onLayout
        // relies on this, because it checks only the text view.
        if (!Utils.isEmptyString(this.issueCoverViewAdapter.coverFootText)) {
            coverFootBackground.setVisibility(View.VISIBLE);
            coverFootTextView.setVisibility(View.VISIBLE);
            coverFootTextView.setText(this.issueCoverViewAdapter.coverFootText);
        } else {
            coverFootBackground.setVisibility(View.GONE);
            coverFootTextView.setVisibility(View.GONE);
        }
        // When there is no layer adapter, the layer view is not touched here.
        if (this.issueCoverViewAdapter.coverLayerViewAdapter != null) {
            coverLayerView.fillViewWithData(this.issueCoverViewAdapter.coverLayerViewAdapter);
        }
        titleTextView.setText(this.issueCoverViewAdapter.title);
        // The readable/download image is updated only while the storage icon is visible.
        setOnStorageIconVisible(this.issueCoverViewAdapter.onStorageIconVisible);
        if (this.issueCoverViewAdapter.onStorageIconVisible) {
            setIssueReadableIcon(this.issueCoverViewAdapter.isIssueReadable);
        }
        setContentDescription(this.issueCoverViewAdapter.accessibilityDescription);
    }

    /**
     * This does not request a layout, so it applies from the next layout pass.
     */
    public void setContentCentered(boolean contentCentered) {
        isContentCentered = contentCentered;
    }

    public void setCoverLayerViewTag(String tag) {
        coverLayerView.setTag(R.string.view_tag_key, tag);
    }

    public CoverLayerView getCoverLayerView() {
        return coverLayerView;
    }

    private void setOnStorageIconVisible(boolean visibility) {
        onStorageIconImageView.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * Writes into the bound adapter, so fillViewWithData must have run first. A true value sets
     * the adapter flag, while false changes only the image and leaves the flag as it was.
     */
    public void setIssueReadableIcon(boolean isReadable) {
        if (isReadable) {
            issueCoverViewAdapter.isIssueReadable = true;
            onStorageIconImageView.setImageResource(R.drawable.ic_view);
        } else {
            onStorageIconImageView.setImageResource(R.drawable.ic_file_download);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored. The view always takes its minimum width and
        // height, so these must be set for it to have any size.
        final int width = getMinimumWidth();
        final int height = getMinimumHeight();

        // The icon is measured at most 16dp square.
        int onStorageIconSize = Utils.convertDpToPx(getContext(), 16);
        if (onStorageIconImageView.getVisibility() == VISIBLE) {
            onStorageIconImageView.measure(MeasureSpec.makeMeasureSpec(onStorageIconSize, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(onStorageIconSize, MeasureSpec.AT_MOST));
        }

        // The first pass gives the cover the full height, so the title gets a measured height at
        // the cover's width. Since the cover is then exactly the full height, the check below
        // passes whenever the title band is positive. For example, with height 500px, a 40px title
        // and a 9px gap, the cover is remeasured to 451px.
        measureCoverAndText(width, height);

        int titleHeight = titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 9);
        if (coverImageView.getMeasuredHeight() + titleHeight > height) {
            measureCoverAndText(width, height - titleHeight);
        }

        if (triangleView.getVisibility() == VISIBLE) {
            // 1 / phi^2 of the view width
            int triangleSize = (int) (width * 0.381966011231047);
            triangleView.measure(MeasureSpec.makeMeasureSpec(triangleSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(triangleSize, MeasureSpec.EXACTLY));
        }

        if (coverFootTextView.getVisibility() == VISIBLE) {
            // The foot text takes its natural size, and the band behind it is twice that height at
            // the cover's width. For example, 20px of text gives a 40px band.
            coverFootTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        if (coverFootBackground.getVisibility() == VISIBLE) {
            coverFootBackground.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(coverFootTextView.getMeasuredHeight() * 2, MeasureSpec.EXACTLY));
        }

        if (coverLayerView.getVisibility() == VISIBLE) {
            // The layer exactly matches the cover's measured size.
            coverLayerView.measure(MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(coverImageView.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * The cover is forced to the given size. The title is capped at the cover width less the icon
     * width, for example 300 - 16 = 284px.
     */
    private void measureCoverAndText(int width, int height) {
        coverImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        int titleWidth = coverImageView.getMeasuredWidth() -
                onStorageIconImageView.getMeasuredWidth();
        titleTextView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // The default is bottom-aligned: the title sits 1dp above the bottom and the cover 8dp
        // above the title. At 1px per dp, with height 500, a 40px title and a 451px cover,
        // titleTop is 459 and coverTop is 0.
        int titleTop = height - (titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 1));
        int coverTop = titleTop - (Utils.convertDpToPx(getContext(), 8) + coverImageView.getMeasuredHeight());

        // The free space is split equally above the cover and below the title. The 8dp gap is
        // kept, but the 1dp bottom margin is not.
        if (isContentCentered) {
            int freeSpace = height - (coverImageView.getMeasuredHeight() +
                    titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8));
            coverTop = freeSpace / 2;
            titleTop = coverTop + coverImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8);
        }

        // The cover is centered horizontally in the view.
        int coverLeft = (width - coverImageView.getMeasuredWidth())/2;
        int coverRight = coverLeft + coverImageView.getMeasuredWidth();
        int coverBottom = coverTop + coverImageView.getMeasuredHeight();

        coverImageView.layout(coverLeft, coverTop, coverRight, coverBottom);

        // The triangle goes in the cover's top-right corner, or the top-left when the bound
        // adapter says rotatedToLeft.
        if (triangleView.getVisibility() == VISIBLE) {
            int triangleRight = coverImageView.getRight();
            int triangleLeft = triangleRight - triangleView.getMeasuredWidth();
            int triangleTop = coverImageView.getTop();
            int triangleBottom = triangleTop + triangleView.getMeasuredHeight();

            if (issueCoverViewAdapter.triangleViewAdapter.rotatedToLeft) {
                triangleLeft = coverImageView.getLeft();
                triangleRight = triangleLeft + triangleView.getMeasuredWidth();
                triangleTop = coverImageView.getTop();
                triangleBottom = triangleTop + triangleView.getMeasuredHeight();
            }
            triangleView.layout(triangleLeft, triangleTop, triangleRight, triangleBottom);
        }

        // The band lies along the cover's bottom edge, and the text is centered inside the band
        // both ways.
        if (coverFootTextView.getVisibility() == VISIBLE) {
            int coverFootBackgroundLeft = coverImageView.getLeft();
            int coverFootBackgroundRight = coverFootBackgroundLeft + coverFootBackground.getMeasuredWidth();
            int coverFootBackgroundBottom = coverImageView.getBottom();
            int coverFootBackgroundTop = coverFootBackgroundBottom - coverFootBackground.getMeasuredHeight();
            coverFootBackground.layout(coverFootBackgroundLeft, coverFootBackgroundTop, coverFootBackgroundRight, coverFootBackgroundBottom);

            int coverFootTextViewLeft = coverFootBackground.getLeft() + (coverFootBackground.getMeasuredWidth() - coverFootTextView.getMeasuredWidth())/2;
            int coverFootTextViewTop = coverFootBackground.getTop() + (coverFootBackground.getMeasuredHeight() - coverFootTextView.getMeasuredHeight())/2;
            int coverFootTextViewRight = coverFootTextViewLeft + coverFootTextView.getMeasuredWidth();
            int coverFootTextViewBottom = coverFootTextViewTop + coverFootTextView.getMeasuredHeight();
            coverFootTextView.layout(coverFootTextViewLeft, coverFootTextViewTop, coverFootTextViewRight, coverFootTextViewBottom);
        }

        // The layer overlays the cover's exact bounds.
        if (coverLayerView.getVisibility() == VISIBLE) {
            coverLayerView.layout(coverImageView.getLeft(), coverImageView.getTop(), coverImageView.getRight(), coverImageView.getBottom());
        }

        // The icon lines up with the cover's left edge, 2dp below the title's top.
        if (onStorageIconImageView.getVisibility() == VISIBLE) {
            int onStorageIconLeft = coverImageView.getLeft();
            int onStorageIconTop = titleTop + Utils.convertDpToPx(getContext(), 2);
            int onStorageIconRight = onStorageIconLeft + onStorageIconImageView.getMeasuredWidth();
            int onStorageIconBottom = onStorageIconTop + onStorageIconImageView.getMeasuredHeight();
            onStorageIconImageView.layout(onStorageIconLeft, onStorageIconTop, onStorageIconRight, onStorageIconBottom);
        }

        // Without the icon, the title is centered in the whole width. With the icon, it is
        // centered in the cover width right of the icon. For example, a cover at 0 with width 300,
        // a 16px icon and a 200px title give 16 + (284 - 200) / 2 = 58.
        int titleLeft = (width - titleTextView.getMeasuredWidth()) / 2;
        if (onStorageIconImageView.getVisibility() == VISIBLE) {
            int titleRemainingSpace = coverImageView.getMeasuredWidth() - onStorageIconImageView.getMeasuredWidth();
            titleLeft = onStorageIconImageView.getRight() + (titleRemainingSpace - titleTextView.getMeasuredWidth()) / 2;
        }
        int titleRight = titleLeft + titleTextView.getMeasuredWidth();
        int titleBottom = titleTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleLeft, titleTop, titleRight, titleBottom);
    }

    /**
     * The item view must be an IssueCoverView, or getIssueCoverView throws ClassCastException.
     */
    public static class IssueViewHolder extends RecyclerView.ViewHolder {

        public IssueViewHolder(View view) {
            super(view);
        }

        public IssueCoverView getIssueCoverView() {
            return (IssueCoverView) itemView;
        }
    }

    /**
     * Holds everything fillViewWithData shows. The constructor always creates a triangle adapter,
     * while the layer adapter stays null unless set.
     */
    public static class IssueCoverViewAdapter {
        public String coverURL;
        public String coverSpareURL;
        public long coverTimestamp;
        public boolean onStorageIconVisible;
        public boolean isIssueReadable;
        public String title;
        public String coverFootText;
        public TriangleView.TriangleViewAdapter triangleViewAdapter;
        public CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter;
        public String accessibilityDescription;

        public IssueCoverViewAdapter() {
            triangleViewAdapter = new TriangleView.TriangleViewAdapter();
        }

        /**
         * Only the image source fields count here, so a changed title, text or icon never reloads
         * the image.
         */
        private boolean shouldRefreshCover(IssueCoverViewAdapter issueCoverViewAdapter) {
            return !TextUtils.equals(coverURL, issueCoverViewAdapter.coverURL) ||
                    !TextUtils.equals(coverSpareURL, issueCoverViewAdapter.coverSpareURL) ||
                    coverTimestamp != issueCoverViewAdapter.coverTimestamp;
        }

        /**
         * Equality uses only the class and coverURL, and two null URLs count as equal under
         * TextUtils.equals.
         */
        @Override
        public boolean equals(Object obj) {
            return !(getClass() != obj.getClass()) &&
                    TextUtils.equals(((IssueCoverViewAdapter) obj).coverURL, coverURL);
        }
    }
}
