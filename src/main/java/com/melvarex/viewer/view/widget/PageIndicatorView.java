/*
 * A horizontal row of dot images, one per page. The dot at the selected position uses the selected
 * drawable and every other dot uses the non-selected one. initIndicatorWithPageCount has to run
 * first, because setSelectedPosition only changes the dots it created.
 */
package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.viewer.core.R;

public class PageIndicatorView extends LinearLayoutCompat {

    private int dotsCount;
    private AppCompatImageView[] dots;
    private final LayoutParams params;

    public PageIndicatorView(Context context) {
        super(context);

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // These margins are 4 px on each side, and one params object is shared by every dot.
        params.setMargins(4, 0, 4, 0);
    }

    /** Show dots with the total count of pages */
    public void initIndicatorWithPageCount(int pageCount) {
        // Each call adds new dots to the row without removing earlier ones; a count of 0 adds
        // none.
        dotsCount = pageCount;
        dots = new AppCompatImageView[dotsCount];
        for (int i = 0; i < dotsCount; i++) {
            dots[i] = new AppCompatImageView(getContext());
            addView(dots[i], params);
        }
    }

    /**
     * The dots show no image until this is first called. A position outside 0 to count−1 leaves
     * every dot unselected.
     */
    public void setSelectedPosition(int currentPosition) {
        for (int i = 0; i < dotsCount; i++) {
            if (i == currentPosition) {
                dots[i].setImageResource(R.drawable.page_indicator_selected_item_dot);
            } else {
                dots[i].setImageResource(R.drawable.page_indicator_non_selected_item_dot);
            }
        }
    }

}
