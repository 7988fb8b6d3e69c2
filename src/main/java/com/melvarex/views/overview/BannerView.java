package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

/**
 * Two stacked images, a background at the top-left and a front one centred over it. The height is
 * derived from the width using the golden ratio, and the whole banner is clickable.
 */
public class BannerView extends ViewGroup {

    /**
     * Background ImageView in BannerView
     */
    private ImageView backgroundImageView;
    /**
     * Front ImageView in BannerView
     */
    private ImageView frontImageView;
    /**
     * Weak reference to a BannerViewCallback object which will be used to handle callback events
     */
    private WeakReference<BannerViewCallback> bannerViewCallbackWeakReference;

    /**
     * OnClickListener for BannerView, will be triggered when the BannerView is clicked
     */
    private final OnClickListener onClickListener = view -> {
        // If there is no reference to a BannerViewCallback object, return
        if (bannerViewCallbackWeakReference.get() == null) return;
        // Get the tag of the view, if it is null, set it to an empty string
        String tag = getTag(R.string.view_tag_key) == null ? "" : getTag(R.string.view_tag_key).toString();
        // Call the onBannerClicked method on the referenced BannerViewCallback object
        // and pass the tag value as an argument
        bannerViewCallbackWeakReference.get().onBannerClicked(tag);
    };

    /**
     * Constructor for BannerView
     *
     * @param context Context to be used by the view
     */
    public BannerView(Context context) {
        super(context);
        initView();
    }

    /**
     * Constructor for BannerView
     *
     * @param context Context to be used by the view
     * @param attrs   AttributeSet to be used by the view
     */
    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Constructor for BannerView
     *
     * @param context  Context to be used by the view
     * @param attrs    AttributeSet to be used by the view
     * @param defStyle Default style to be used by the view
     */
    public BannerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    /**
     * Initializes the view by inflating it from the layout resource and setting up internal components.
     * This method is responsible for finding and initializing the background and front `ImageView` components of the view,
     * and setting the `OnClickListener` for the view itself.
     */
    private void initView() {
        // Inflate the layout for this view
        LayoutInflater.from(getContext()).inflate(R.layout.banner_layout, this, true);
        // Initialize the background ImageView
        backgroundImageView = findViewById(R.id.background_image_view);
        // Initialize the front ImageView
        frontImageView = findViewById(R.id.front_image_view);
        // Set an OnClickListener for this view
        setOnClickListener(onClickListener);
        // Initialize a weak reference to a BannerViewCallback object to handle callback events
        bannerViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Sets the callback implementation for the `BannerView` instance.
     * The callback is used to handle events and interactions between the `BannerView` and its containing Activity or Fragment.
     *
     * @param bannerViewCallback A reference to the banner view callback
     */
    public void setBannerViewCallback(BannerViewCallback bannerViewCallback) {
        // Store a weak reference to the callback object to avoid memory leaks
        bannerViewCallbackWeakReference = new WeakReference<>(bannerViewCallback);
    }

    /**
     * Fills the image views with data from the provided `BannerViewAdapter` object.
     * The `bannerViewAdapter` will contain the information used to set the images displayed by the `BannerView`.
     *
     * @param bannerViewAdapter An object containing the information used to set the images for the `BannerView`.
     */
    public void fillViewWithData(BannerViewAdapter bannerViewAdapter) {
        // Deferred to the view's message queue so that, when a measure pass is already pending,
        // loadImageAtUrl reads measured sizes rather than pre-layout zeros.
        post(() -> {
            // Load the front image from the bannerViewAdapter into the frontImageView
            loadImageAtUrl(frontImageView, bannerViewAdapter.frontUrl);
            //load the back image into the backImageView
            loadImageAtUrl(backgroundImageView, bannerViewAdapter.backgroundURL);
        });
    }

    /**
     * Decodes at the view's current measured size and fades in. fillViewWithData relies on
     * measuring having happened first.
     */
    private void loadImageAtUrl(ImageView imageView, String imageUrl) {
        // Uses the application context, so the request follows the application's lifetime rather
        // than the hosting activity's.
        Glide.with(getContext().getApplicationContext())
                .load(imageUrl).listener(new ImageRequestListener(getContext()).withImageView(imageView))
                .apply(new RequestOptions().override(imageView.getMeasuredWidth(), imageView.getMeasuredHeight()))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(imageView);
    }

    /**
     * Overrides the `onMeasure` method of the `View` class to measure the `BannerView`.
     * This method is responsible for determining the dimensions of the `BannerView` and all of its child views.
     *
     * @param widthMeasureSpec  Horizontal space requirements as imposed by the parent.
     * @param heightMeasureSpec Vertical space requirements as imposed by the parent.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the width of the BannerView
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        // Calculate the golden ratio of the height
        int viewHeight = (int) (viewWidth / Math.pow(1.6180339887, 3));

        // if device is a tablet, divide the height by the golden ratio
        if (getResources().getBoolean(R.bool.deviceIsATablet)) viewHeight /= 1.6180339887;

        // in landscape, divide the height by the golden ratio
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The int is narrowed after each division. Example: width 1080 gives 1080 / 4.236 ≈
            // 254; on a tablet 157; in landscape 97.
            viewHeight /= 1.6180339887;
        }

        // Measure the frontImageView and backgroundImageView with a width equal to viewWidth and a height equal to viewHeight
        frontImageView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
        // Both images get identical sizes. The front image's centring offset is therefore zero
        // whenever the banner gets its measured size.
        backgroundImageView.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));

        // Set the measured dimension of the BannerView
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Overrides the `onLayout` method of the `View` class to position all of the child views within the `BannerView`.
     * This method is responsible for positioning all of the child views within the `BannerView` based on the size of the view.
     *
     * @param changed Whether or not the size of the `BannerView` has changed.
     * @param left    The left position of the `BannerView`.
     * @param top     The top position of the `BannerView`.
     * @param right   The right position of the `BannerView`.
     * @param bottom  The bottom position of the `BannerView`.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Position the backgroundImageView at the top left corner of the view
        int backgroundImageViewLeft = 0;
        // Child coordinates are relative to this view, hence 0 rather than left and top.
        int backgroundImageViewTop = 0;
        int backgroundImageViewRight = backgroundImageView.getMeasuredWidth();
        int backgroundImageViewBottom = backgroundImageView.getMeasuredHeight();
        backgroundImageView.layout(backgroundImageViewLeft, backgroundImageViewTop, backgroundImageViewRight, backgroundImageViewBottom);

        // Center the frontImageView in the view
        int frontImageViewLeft = ((right - left) - frontImageView.getMeasuredWidth()) / 2;
        // Centres the front image using the actual bounds, which can differ from the measured size
        // if the parent assigns other bounds.
        int frontImageViewTop = ((bottom - top) - frontImageView.getMeasuredHeight()) / 2;
        int frontImageViewRight = frontImageView.getMeasuredWidth() + frontImageViewLeft;
        int frontImageViewBottom = frontImageView.getMeasuredHeight() + frontImageViewTop;
        frontImageView.layout(frontImageViewLeft, frontImageViewTop, frontImageViewRight, frontImageViewBottom);
    }

    /**
     * The `BannerViewCallback` interface is used to communicate when a banner view has been clicked by returning its tag.
     * This can be used by the container view or activity containing the `BannerView` to take an appropriate action.
     */
    public interface BannerViewCallback {
        /**
         * Callback function called when the banner view has been clicked.
         *
         * @param orderId The tag of the banner view that has been clicked, or an empty string if it has none.
         */
        void onBannerClicked(String orderId);
    }

    /**
     * Adapter for `BannerView` holding information to be displayed like image urls.
     */
    public static class BannerViewAdapter {
        // The URL of the background image
        public String backgroundURL;
        // The URL of the front image
        public String frontUrl;
    }
}
