package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.view.TextureView;

public class AspectRatioTextureView extends TextureView {
    /**
     * videoSideRatio is height divided by width. A value of 0 or less means the view fills the
     * given size.
     */
    private float videoSideRatio;

    public AspectRatioTextureView(Context context) {
        super(context);
    }

    public void setVideoSideRatio(float ratio) {
        videoSideRatio = ratio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (videoSideRatio > 0) {
            float viewRatio = (float)MeasureSpec.getSize(heightMeasureSpec) / (float)MeasureSpec.getSize(widthMeasureSpec);

            // Example: a 0.5625 (16:9) video in a 1080x1920 spec takes the else branch and gets
            // 1080x607. A ratio of 1.0 in 1920x1080 gets 1080x1080.
            if (videoSideRatio >= viewRatio) {
                // If video ratio is greater than our view then scale down to the max available height
                height = MeasureSpec.getSize(heightMeasureSpec);
                width = (int) (height / videoSideRatio);
            } else {
                // If our ratio is greater than the video view ratio then scale up to the width
                width = MeasureSpec.getSize(widthMeasureSpec);
                height = (int) (width * videoSideRatio);
            }
        }
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
