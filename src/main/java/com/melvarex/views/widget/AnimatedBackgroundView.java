/*
 * Loads a remote image into an inflated image view with Glide and, when asked, slowly zooms it in
 * and back out, with a second child view laid over it. onMeasure makes the image 20% larger in
 * both directions in portrait, with exact width and free height, while the overlay and the group
 * take the exact offered size. onLayout centers the image horizontally against the top edge and
 * places the overlay at the top-left. displayBackgroundImageWithUrl reads the image view's
 * measured size for the Glide override, and that size is zero until a measure pass has run.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.vanlife.R;

public class AnimatedBackgroundView extends ViewGroup {
    private ImageView animatedImageView;
    private View whiteAlphaView;

    public AnimatedBackgroundView(Context context) {
        super(context);
        initView();
    }

    public AnimatedBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnimatedBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflating with attachToRoot true makes the layout's views children of this group, so
     * findViewById can resolve both fields only after this call.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.animated_background_layout, this, true);

        animatedImageView = findViewById(R.id.animated_image_view);
        whiteAlphaView = findViewById(R.id.white_alpha_view);
    }

    /**
     * The application context ties the request to the app lifecycle rather than to one screen.
     * lastModified goes into the request signature, so a new value makes Glide treat the same URL
     * as a different cache entry. The zoom starts only from the success action, never on failure.
     */
    public void displayBackgroundImageWithUrl(String coverUrl, long lastModified, boolean withAnimation) {
        Glide.with(getContext().getApplicationContext())
                .load(coverUrl)
                .listener(new ImageRequestListener(getContext())
                        .withOnSuccessAction(() -> {
                            if (withAnimation) {
                                // Scales to twice the size over 60000 ms, then the end action
                                // scales back to 1x over another 60000 ms; nothing repeats the
                                // zoom after that.
                                animatedImageView.animate()
                                        .scaleX(2f)
                                        .scaleY(2f)
                                        .setDuration(60000)
                                        .setInterpolator(new LinearInterpolator())
                                        .withEndAction(() -> animatedImageView.animate()
                                                .scaleX(1f)
                                                .scaleY(1f)
                                                .setInterpolator(new LinearInterpolator())
                                                .setDuration(60000));
                            }
                        })
                )
                .apply(
                        new RequestOptions()
                                .placeholder(R.drawable.cover_placeholder)
                                .override(animatedImageView.getMeasuredWidth(), animatedImageView.getMeasuredHeight())
                                .signature(new TimestampGlideSignature(lastModified))
                )
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .into(animatedImageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Example in portrait with a 1080 x 1920 offer: the image gets an exact width of 1080 * 12
        // / 10 = 1296 and an unspecified height hint of 2304, so it chooses its own height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            width = width * 12 / 10;
            height = height * 12 / 10;
        }

        animatedImageView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        whiteAlphaView.measure(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // With a 1080-wide group and a 1296-wide image, x = (1080 - 1296) / 2 = -108, so the image
        // overhangs 108 px on each side. The local names ending in Width and Height hold the right
        // and bottom edges.
        int animatedImageViewX = (r - l - animatedImageView.getMeasuredWidth()) / 2;
        int animatedImageViewY = 0;
        int animatedImageViewWidth = animatedImageViewX + animatedImageView.getMeasuredWidth();
        int animatedImageViewHeight = animatedImageViewY + animatedImageView.getMeasuredHeight();
        animatedImageView.layout(animatedImageViewX, animatedImageViewY, animatedImageViewWidth, animatedImageViewHeight);

        int whiteAlphaViewX = 0;
        int whiteAlphaViewY = 0;
        int whiteAlphaViewWidth = r;
        int whiteAlphaViewHeight = whiteAlphaViewY + whiteAlphaView.getMeasuredHeight();
        whiteAlphaView.layout(whiteAlphaViewX, whiteAlphaViewY, whiteAlphaViewWidth, whiteAlphaViewHeight);
    }
}
