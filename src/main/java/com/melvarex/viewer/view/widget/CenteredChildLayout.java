package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/** Centers the single child view in the center of the parent containers */
public class CenteredChildLayout extends ViewGroup {


    public CenteredChildLayout(Context context) {
        super(context);
    }

    /**
     * Each child gets this view's own specs, so with AT_MOST a child may wrap smaller and is then
     * centred.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measuring all child views will all possible space
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            v.measure(widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int parentWidth = r - l;
        final int parentHeight = b - t;

        // the single view is re-centered in the updated container
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);

            // Example: a 1080 px parent and an 800 px child give l2 = 140 and r2 = 940. A child
            // wider than the parent gets a negative l2 and overflows equally on both sides.
            int l2 = (parentWidth - v.getMeasuredWidth()) / 2;
            int t2 = (parentHeight - v.getMeasuredHeight()) / 2;
            int r2 = l2 + v.getMeasuredWidth();
            int b2 = t2 + v.getMeasuredHeight();

            v.layout(l2, t2, r2, b2);
        }
    }

}
