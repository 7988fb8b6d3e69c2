/*
 * Draws a download-state overlay on top of a cover: a pending icon while waiting, a circular
 * progress ring with either a percentage label or a pause/play button, and a selection check mark
 * that dims the other indicators. The view inflates its own layout in every constructor and keeps
 * its state in a CoverLayerViewAdapter that the setters write back into. For that reason
 * fillViewWithData must run before setChecked, isChecked, setWaitingForDownload, setProgress,
 * setPaused or a check-visibility change, because each of them dereferences the adapter. Icon
 * sizes are derived from the view's width and every indicator is centered over a full-size layer.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.melvarex.vanlife.R;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class CoverLayerView extends ViewGroup {

    private CircularProgressIndicator circularProgressBar;
    private ImageView pauseImageView;
    private TextView percentageTextView;
    private View layerOverCoverView;
    private ImageView pendingImageView;
    private ImageView checkImageView;

    private CoverSize coverSize;
    private CoverLayerViewAdapter coverLayerViewAdapter;
    private WeakReference<CoverLayerViewCallback> coverLayerViewCallbackWeakReference;
    /**
     * Remembered so setPaused can avoid replacing the pause image while a play/pause animation is
     * still running.
     */
    private AnimatedVectorDrawableCompat avd;

    public CoverLayerView(Context context) {
        super(context);
        initView();
    }

    public CoverLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CoverLayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.cover_layer_layout, this, true);

        layerOverCoverView = findViewById(R.id.layer_over_cover_view);
        circularProgressBar = findViewById(R.id.circular_progress_bar);
        pauseImageView = findViewById(R.id.pause_image_view);
        pauseImageView.setOnClickListener(onClickListener);
        pendingImageView = findViewById(R.id.pending_image_view);
        percentageTextView = findViewById(R.id.percentage_text_view);
        checkImageView = findViewById(R.id.check_image_view);

        // NORMAL is the default until setCoverSize is called; it affects icon sizing in the next
        // measure pass.
        coverSize = CoverSize.NORMAL;
        // An empty reference lets the pause click listener bail out before any adapter has been
        // bound.
        coverLayerViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(CoverLayerViewAdapter coverLayerViewAdapter) {
        // Resetting first clears indicators left over when the view is reused for another item.
        resetLayerView();
        // The adapter is kept by reference, and later setters and showLayer/hideLayer write into
        // it, so the caller's object tracks the view's current state.
        this.coverLayerViewAdapter = coverLayerViewAdapter;

        checkImageView.setVisibility(GONE);
        setVisibility(coverLayerViewAdapter.coverLayerVisible ? VISIBLE : GONE);
        // When waiting, this also sets isProgressVisible to false, so the progress block below is
        // skipped even if the caller had set it to true.
        setWaitingForDownload(coverLayerViewAdapter.isWaitingForDownload);

        if (coverLayerViewAdapter.isProgressVisible && !coverLayerViewAdapter.isWaitingForDownload) {
            setProgress(coverLayerViewAdapter.progress);
            setPaused(coverLayerViewAdapter.isPaused);
        }

        // Runs after the progress and pause indicators are shown, so their alpha dimming and the
        // pause button's disabling apply to what is now visible.
        setCheckVisible(coverLayerViewAdapter.checkVisible);
        setChecked(coverLayerViewAdapter.isChecked);
        // Besides this weak copy, the adapter keeps a strong reference to the callback, and
        // setProgress checks that field to choose between the pause button and the percentage
        // label.
        coverLayerViewCallbackWeakReference = new WeakReference<>(coverLayerViewAdapter.coverLayerViewCallback);
    }

    /**
     * Hides the progress, percentage, pause and pending indicators but leaves the check mark and
     * the layer's own visibility unchanged.
     */
    private void resetLayerView() {
        circularProgressBar.hide();
        percentageTextView.setVisibility(GONE);
        pauseImageView.setVisibility(GONE);
        pendingImageView.setVisibility(GONE);
    }

    /**
     * A new drawable is created on each click. If creation returns null, the pause image is
     * cleared and nothing animates.
     */
    private void animatePlayPauseButtonWithAvd(int avdIconId) {
        avd = AnimatedVectorDrawableCompat.create(getContext(), avdIconId);
        pauseImageView.setImageDrawable(avd);
        if (avd != null) {
            avd.start();
        }
    }

    public void setCoverSize(CoverSize coverSize) {
        this.coverSize = coverSize;
    }

    /**
     * Only acts when the layer is not already visible, and records the change in the adapter when
     * one is bound.
     */
    public void showLayer() {
        if (getVisibility() != VISIBLE) {
            setVisibility(VISIBLE);

            if (coverLayerViewAdapter != null) {
                coverLayerViewAdapter.coverLayerVisible = true;
            }
        }
    }

    public void hideLayer() {
        resetLayerView();

        if (coverLayerViewAdapter == null) {
            return;
        }

        // With the check mark showing, the layer stays visible so the check remains on screen
        // after the indicators are cleared.
        if (!coverLayerViewAdapter.checkVisible) {
            setVisibility(GONE);
        }

        coverLayerViewAdapter.isProgressVisible = false;
        coverLayerViewAdapter.coverLayerVisible = false;
    }

    /**
     * Throws if no adapter is bound yet. The check image shows checked through its selected state.
     */
    public void setChecked(boolean checked) {
        coverLayerViewAdapter.isChecked = checked;
        checkImageView.setSelected(checked);
    }

    public boolean isChecked() {
        return coverLayerViewAdapter.isChecked;
    }

    /**
     * Showing the check forces the layer visible, dims the visible indicators to 0.38 alpha and
     * disables the pause button so it cannot be clicked. Hiding the check restores full alpha and
     * re-enables the button. The layer's visibility then comes back from the adapter flag, which
     * setWaitingForDownload may have set to true.
     */
    protected void setCheckVisible(boolean checkVisible) {
        if (checkVisible) {
            if (getVisibility() != VISIBLE) {
                setVisibility(VISIBLE);
            }
            checkImageView.setVisibility(VISIBLE);
            if (circularProgressBar.getVisibility() == VISIBLE) {
                circularProgressBar.setAlpha(0.38f);
            }
            if (pauseImageView.getVisibility() == VISIBLE) {
                pauseImageView.setAlpha(0.38f);
                pauseImageView.setEnabled(false);
            }
            if (pendingImageView.getVisibility() == VISIBLE) {
                pendingImageView.setAlpha(0.38f);
            }
        } else {
            checkImageView.setVisibility(GONE);
            if (circularProgressBar.getVisibility() == VISIBLE) {
                circularProgressBar.setAlpha(1f);
            }
            if (pauseImageView.getVisibility() == VISIBLE) {
                pauseImageView.setAlpha(1f);
                pauseImageView.setEnabled(true);
            }
            if (pendingImageView.getVisibility() == VISIBLE) {
                pendingImageView.setAlpha(1f);
            }
            setVisibility(coverLayerViewAdapter.coverLayerVisible ? VISIBLE : GONE);
        }
    }

    /**
     * Resets all indicators first. Waiting marks the layer visible and progress not visible, then
     * shows only the pending icon.
     */
    public void setWaitingForDownload(boolean isWaitingForDownload) {
        resetLayerView();
        coverLayerViewAdapter.isWaitingForDownload = isWaitingForDownload;
        if (isWaitingForDownload) {
            coverLayerViewAdapter.isProgressVisible = false;
            coverLayerViewAdapter.coverLayerVisible = true;
            pendingImageView.setVisibility(VISIBLE);
        } else if (pendingImageView.getVisibility() == VISIBLE) {
            pendingImageView.setVisibility(GONE);
        }
    }

    /**
     * For example, 42 sets the ring to 42 with animation and the label to "42%", formatted in the
     * default locale. With no callback in the adapter, the percentage label is shown and the pause
     * button hidden. With a callback, the pause button is shown and the label stays hidden from
     * the last reset.
     */
    public void setProgress(int progress) {
        coverLayerViewAdapter.progress = progress;
        coverLayerViewAdapter.isProgressVisible = true;

        if (circularProgressBar.getVisibility() != VISIBLE) {
            circularProgressBar.show();
        }
        circularProgressBar.setProgressCompat(progress, true);
        percentageTextView.setText(String.format(Locale.getDefault(), "%d%%", progress));

        if (coverLayerViewAdapter.coverLayerViewCallback == null) {
            if (percentageTextView.getVisibility() != VISIBLE) {
                percentageTextView.setVisibility(VISIBLE);
            }
            if (pauseImageView.getVisibility() == VISIBLE) {
                pauseImageView.setVisibility(GONE);
            }
        } else {
            if (pauseImageView.getVisibility() != VISIBLE) {
                pauseImageView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * In percentage mode, meaning no callback, this returns early and leaves isPaused unchanged.
     */
    public void setPaused(boolean isPaused) {
        if (percentageTextView.getVisibility() == VISIBLE) {
            return;
        }

        coverLayerViewAdapter.isPaused = isPaused;
        // The static icon is swapped only when no animation is running, so an in-flight play/pause
        // animation is not cut off. Paused shows the play icon.
        if (avd == null || !avd.isRunning()) {
            pauseImageView.setImageResource(coverLayerViewAdapter.isPaused ? R.drawable.ic_play : R.drawable.ic_pause);
        }

        if (percentageTextView.getVisibility() == GONE && pauseImageView.getVisibility() != VISIBLE) {
            pauseImageView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Outside click listeners go to the full-size layer behind the indicators. The pause
        // button keeps its own listener and so handles its own taps.
        layerOverCoverView.setOnClickListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used and their modes are ignored; the view always takes exactly
        // these dimensions.
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        layerOverCoverView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));

        // icon size derived from the golden ratio
        int iconWidthHeight = (int) (widthSize * 0.381966011231047);
        // LARGE divides by the golden ratio once more. For a 300px width: 300 × 0.381966 gives
        // 114, and LARGE reduces that to 70.
        if (coverSize == CoverSize.LARGE) {
            iconWidthHeight = (int) (iconWidthHeight / 1.6180339887);
        }
        // The base size is captured before the tablet shrink, so on a tablet only the ring is
        // reduced. With a base of 70, the ring becomes 63 while the check and pending icons stay
        // 70.
        int baseIconWidthHeight = iconWidthHeight;
        // Derived from the base size before the tablet shrink, e.g. 70 / 12 = 5, with a corner
        // radius of half that (2) to round the track ends.
        int indicatorTrackThickness = iconWidthHeight / 12;

        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            iconWidthHeight = (iconWidthHeight * 9) / 10;
        }

        circularProgressBar.setIndicatorSize(iconWidthHeight);
        circularProgressBar.setTrackThickness(indicatorTrackThickness);
        circularProgressBar.setTrackCornerRadius(indicatorTrackThickness / 2);
        circularProgressBar.measure(MeasureSpec.makeMeasureSpec(iconWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconWidthHeight, MeasureSpec.EXACTLY));
        checkImageView.measure(MeasureSpec.makeMeasureSpec(baseIconWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(baseIconWidthHeight, MeasureSpec.EXACTLY));
        // The pause icon is the base size divided by the golden ratio, e.g. 70 gives 43.
        int pauseImageViewWidthHeight = (int)(baseIconWidthHeight / 1.6180339887);
        pauseImageView.measure(MeasureSpec.makeMeasureSpec(pauseImageViewWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(pauseImageViewWidthHeight, MeasureSpec.EXACTLY));
        pendingImageView.measure(MeasureSpec.makeMeasureSpec(baseIconWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(baseIconWidthHeight, MeasureSpec.EXACTLY));
        // Sized from the ring's measured size so the label fits inside it, e.g. a 63px ring gives
        // a 44 × 23 label.
        percentageTextView.measure(MeasureSpec.makeMeasureSpec(circularProgressBar.getMeasuredWidth() * 70 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(circularProgressBar.getMeasuredHeight() * 38 / 100, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int widthSize = r - l;
        int heightSize = b - t;

        // The background layer fills the whole view, which makes the entire cover the click target
        // set through setOnClickListener.
        layerOverCoverView.layout(0, 0, widthSize, heightSize);

        // All indicators share the same center and overlap. Their stacking order comes from the
        // inflated layout.
        centerViewInParent(circularProgressBar, widthSize, heightSize);
        centerViewInParent(pauseImageView, widthSize, heightSize);
        centerViewInParent(pendingImageView, widthSize, heightSize);
        centerViewInParent(percentageTextView, widthSize, heightSize);
        centerViewInParent(checkImageView, widthSize, heightSize);
    }

    /**
     * Integer halving puts any odd leftover pixel on the right and bottom. A child larger than the
     * parent gets negative left and top values and overflows evenly on both sides.
     */
    private void centerViewInParent(View view, int parentWidth, int parentHeight) {
        int viewLeft = (parentWidth - view.getMeasuredWidth()) / 2;
        int viewTop = (parentHeight - view.getMeasuredHeight()) / 2;
        int viewRight = viewLeft + view.getMeasuredWidth();
        int viewBottom = viewTop + view.getMeasuredHeight();

        view.layout(viewLeft, viewTop, viewRight, viewBottom);
    }

    /**
     * Starts the matching animation and notifies the callback: restart when paused, stop
     * otherwise. It does not change isPaused itself, so the new state only takes effect through a
     * later setPaused call.
     */
    private final OnClickListener onClickListener = view -> {
        if (coverLayerViewCallbackWeakReference.get() == null) {
            return;
        }

        if (coverLayerViewAdapter.isPaused) {
            animatePlayPauseButtonWithAvd(R.drawable.avd_play_to_pause);
            coverLayerViewCallbackWeakReference.get().onRestartDownloadButtonClicked();
        } else {
            animatePlayPauseButtonWithAvd(R.drawable.avd_pause_to_play);
            coverLayerViewCallbackWeakReference.get().onStopDownloadButtonClicked();
        }
    };

    /**
     * Mutable state shared by the caller and the view. The setters write back into it, so it
     * reflects what is currently displayed.
     */
    public static class CoverLayerViewAdapter {
        public boolean coverLayerVisible;

        public boolean isWaitingForDownload;

        public boolean isProgressVisible;
        public int progress;
        public boolean isPaused;

        public CoverLayerViewCallback coverLayerViewCallback;
        public boolean checkVisible;
        public boolean isChecked;
    }

    public interface CoverLayerViewCallback {
        void onStopDownloadButtonClicked();
        void onRestartDownloadButtonClicked();
    }
}
