/*
 * A full-screen ad view that lays out two child views from its inflated layout: a background image
 * that fills the view and a close button near the top-right corner. A caller registers an
 * InterstitialViewCallback and then passes an InterstitialViewAdapter to fillViewWithData. That
 * call loads the image file for the current orientation into the background. Taps on either child
 * go through one shared click listener to the callback. The view holds the callback only weakly.
 */
package com.melvarex.fcframework.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.fcframework.R;

import java.io.File;
import java.lang.ref.WeakReference;

public class InterstitialView extends ViewGroup {
    private ImageView backgroundImageView;
    private ImageView closeButton;
    private WeakReference<InterstitialViewCallback> interstitialViewCallbackWeakReference;

    public InterstitialView(Context context) {
        super(context);
    }

    public InterstitialView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterstitialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // onMeasure and onLayout use both children without null checks, so the view must be
        // inflated from a layout that contains both ids.
        backgroundImageView = (ImageView) findViewById(R.id.background_image_view);
        backgroundImageView.setOnClickListener(onClickListener);
        closeButton = (ImageView) findViewById(R.id.close_button);
        closeButton.setOnClickListener(onClickListener);
        // The reference starts out empty rather than null, so the click listener can call get()
        // before any callback is set and simply ignore the click.
        interstitialViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setInterstitialViewCallback(InterstitialViewCallback interstitialViewCallback) {
        // A weak reference means the view does not keep the callback alive; once it is collected,
        // clicks are ignored.
        interstitialViewCallbackWeakReference = new WeakReference<>(interstitialViewCallback);
    }

    public void fillViewWithData(InterstitialViewAdapter interstitialViewAdapter) {
        // Any orientation other than portrait, including an undefined one, uses the landscape
        // path.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            loadImageFromFilePath(interstitialViewAdapter.portraitFilePath);
        } else {
            loadImageFromFilePath(interstitialViewAdapter.landscapeFilePath);
        }
    }

    private void loadImageFromFilePath(String filePath) {
        // post defers the request to the UI thread's queue, so the background's measured size is
        // read when it runs rather than at call time. Glide decodes the image to that size. Both
        // the memory and disk caches are skipped, so the file is decoded again on every load.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(new File(filePath))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .apply(new RequestOptions().override(backgroundImageView.getMeasuredWidth(), backgroundImageView.getMeasuredHeight()))
                .into(backgroundImageView));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The sizes are taken from the specs whatever their mode, so the view always claims all of
        // the space it is offered.
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // UNSPECIFIED lets the close button take its natural size, with no limit from the parent.
        int closeButtonMeasuredWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int closeButtonMeasuredHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        closeButton.measure(closeButtonMeasuredWidthSpec, closeButtonMeasuredHeightSpec);

        // The background is forced to exactly the view's size, so it covers the whole area behind
        // the close button.
        int backgroundImageViewMeasuredWidthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
        int backgroundImageViewMeasuredHeightSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
        backgroundImageView.measure(backgroundImageViewMeasuredWidthSpec, backgroundImageViewMeasuredHeightSpec);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // This centres the background. Because onMeasure sized it to the full view, both offsets
        // are normally 0: for a width of 1080 and a measured width of 1080, left is (1080 - 1080)
        // / 2 = 0.
        int backgroundImageViewLeft = ((width - backgroundImageView.getMeasuredWidth()) / 2);
        int backgroundImageViewTop = ((height - backgroundImageView.getMeasuredHeight()) / 2);
        int backgroundImageViewRight = backgroundImageView.getMeasuredWidth() + backgroundImageViewLeft;
        int backgroundImageViewBottom = backgroundImageView.getMeasuredHeight() + backgroundImageViewTop;
        backgroundImageView.layout(backgroundImageViewLeft, backgroundImageViewTop, backgroundImageViewRight, backgroundImageViewBottom);

        // The button is inset from the top and right edges by half its own size. For a 96x96
        // button in a view 1080 wide: right = 1080 - 48 = 1032, left = 936, top = 48, bottom =
        // 144.
        int closeButtonRight = (width - (closeButton.getMeasuredWidth() / 2));
        int closeButtonLeft = closeButtonRight - closeButton.getMeasuredWidth();
        int closeButtonTop = (closeButton.getMeasuredHeight() / 2);
        int closeButtonBottom = closeButton.getMeasuredHeight() + closeButtonTop;
        closeButton.layout(closeButtonLeft, closeButtonTop, closeButtonRight, closeButtonBottom);
    }

    /**
     * Both children share this listener and it dispatches on the view id; clicks do nothing while
     * no live callback is held.
     */
    private final OnClickListener onClickListener = view -> {
        if (interstitialViewCallbackWeakReference.get() == null) {
            return;
        }
        if (view.getId() == R.id.close_button) {
            interstitialViewCallbackWeakReference.get().onCloseButtonClicked();
        } else if (view.getId() == R.id.background_image_view)  {
            interstitialViewCallbackWeakReference.get().onBackgroundClicked();
        }
    };

    public interface InterstitialViewCallback {
        /**
         * Triggers when the close button has been clicked on
         */
        void onCloseButtonClicked();

        /**
         * Triggers when the background image has been clicked on
         */
        void onBackgroundClicked();
    }

    /**
     * A holder for both image paths; fillViewWithData passes only the path for the current
     * orientation to the image loader.
     */
    public static class InterstitialViewAdapter {
        public String portraitFilePath;
        public String landscapeFilePath;
    }
}
