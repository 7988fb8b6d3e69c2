/*
 * Shows a cover image that fills the whole view, loaded with Glide from a full-size path. A
 * low-resolution thumbnail is shown while it loads, over a placeholder, with a fade-in animation.
 * The image view is found after XML inflation, so loadCover and measuring work only on an inflated
 * instance.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

public class ExtractPageView extends ViewGroup {

    private ImageView imageView;

    public ExtractPageView(Context context) {
        super(context);
    }

    public ExtractPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtractPageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        imageView = findViewById(R.id.image_view);
    }

    public void loadCover(String thumbnailPath, String path) {
        // The request size is the smallest screen width in dp converted to pixels and used for
        // both sides. This makes the decode size the same in either orientation and independent of
        // this view's measured size.
        int coverDimention = Utils.convertDpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp);

        // The application context ties the request to the application rather than to the hosting
        // activity. The thumbnail request is displayed until the full image from path arrives.
        Glide.with(getContext().getApplicationContext())
                .load(path)
                .listener(new ImageRequestListener(getContext()))
                .transition(GenericTransitionOptions.with(R.anim.fade_in))
                .apply(new RequestOptions().placeholder(R.drawable.cover_placeholder).override(coverDimention, coverDimention))
                .thumbnail(Glide.with(getContext().getApplicationContext()).load(thumbnailPath))
                .into(imageView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The image is measured to exactly the view's size, so the centering in onLayout yields a
        // zero offset.
        imageView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        int imageViewLeft = (width - imageView.getMeasuredWidth()) / 2;
        int imageViewTop = (height - imageView.getMeasuredHeight()) / 2;
        int imageViewRight = imageViewLeft + imageView.getMeasuredWidth();
        int imageViewBottom = imageViewTop + imageView.getMeasuredHeight();

        imageView.layout(imageViewLeft, imageViewTop, imageViewRight, imageViewBottom);
    }
}
