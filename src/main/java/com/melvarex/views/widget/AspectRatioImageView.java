/*
 * Image view that sizes itself to the drawable's intrinsic aspect ratio inside the offered width
 * and height, and keeps the offered size when there is no drawable.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class AspectRatioImageView extends AppCompatImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float getDrawableSideRatio() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return -1;
        }

        return (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        float drawableSideRatio = getDrawableSideRatio();

        if (drawableSideRatio > 0) {
            // Example with a 1000 x 1000 offer: ratio 2 keeps the width and gives height 500,
            // while ratio 0.5 is below 1 and gives width 500. Zero height always takes the first
            // branch, avoiding division by zero.
            if (height == 0 || drawableSideRatio >= (float) width / height) {
                height = Math.round(width / drawableSideRatio);
            } else {
                width = Math.round(height * drawableSideRatio);
            }
        }

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        );
    }
}
