/*
 * A full-screen container that reserves a 48dp top bar for a white "close" label and gives all the
 * space below it to one content view. Tapping the label casts the context to Activity and finishes
 * it, so the layout must be created with an Activity. setContentView has to be called before the
 * first measure pass, because onMeasure and onLayout use contentView directly.
 */
package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.viewer.core.R;
import com.melvarex.viewer.utils.ReaderUtils;
import com.google.android.material.textview.MaterialTextView;

/**
 * Generic full-screen ViewGroup
 * </p>
 * Contains full-screen basic elements such as close button
 */
public class FullScreenTemplateLayout extends ViewGroup {

    private final int topBarHeight;
    private final MaterialTextView closeButtonTextView;

    private View contentView;

    public FullScreenTemplateLayout(Context context) {
        super(context);
        closeButtonTextView = new MaterialTextView(getContext());
        closeButtonTextView.setTextColor(Color.WHITE);
        closeButtonTextView.setGravity(Gravity.CENTER);
        closeButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        closeButtonTextView.setText(getResources().getString(R.string.close));
        closeButtonTextView.setClickable(true);
        closeButtonTextView.setOnClickListener(view -> {
            // Go back
            ((Activity) getContext()).finish();
        });

        addView(closeButtonTextView);
        setBackgroundColor(Color.BLACK);
        // 48dp is converted to pixels once. The same height is cut from the content in onMeasure
        // and used as the content's top edge in onLayout.
        topBarHeight = ReaderUtils.convertDpToPx(getContext(), 48);
    }

    public void setContentView(View view) {
        contentView = view;
        addView(contentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the spec sizes are used, whatever their mode. The content gets exactly the full
        // width and the height minus the top bar.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The close button takes the space it needs
        closeButtonTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Specify the rest of space for the content view
        contentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - topBarHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Let's draw the close button on the top right of the screen
        int closeBtnRight = r - closeButtonTextView.getMeasuredWidth() / 2;
        // The label is inset by half its width from the right edge and centred vertically in the
        // bar. For example, a label 60×20 px with a 48 px bar gets right = r−30, left = r−90, top
        // = 14 and bottom = 34.
        int closeBtnLeft = closeBtnRight - closeButtonTextView.getMeasuredWidth();
        int closeBtnTop = (topBarHeight - closeButtonTextView.getMeasuredHeight()) / 2;
        int closeBtnBottom = closeButtonTextView.getMeasuredHeight() + closeBtnTop;
        closeButtonTextView.layout(closeBtnLeft, closeBtnTop, closeBtnRight, closeBtnBottom);
        // Draw the content view below the topBarHeight
        contentView.layout(l, topBarHeight, r, b);
    }

}
