/*
 * Shows an offline notice made of an icon above a message, with both children measured and placed
 * by hand. The group takes exactly the size it is offered, the icon is fixed at 100 dp wide, and
 * the pair is centred horizontally and placed a fixed fraction of the way down.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

public class OfflineView extends ViewGroup {

    private ImageView iconImageView;
    private TextView offlineMessageTextView;

    public OfflineView(Context context) {
        super(context);
        initView();
    }

    public OfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public OfflineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.offline_view_layout, this, true);
        iconImageView = findViewById(R.id.icon_image_view);
        offlineMessageTextView = findViewById(R.id.offline_message);
    }

    /**
     * Takes the offered sizes as-is whatever the mode, so under an UNSPECIFIED spec the size may
     * be 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Measure iconImageView
        int iconImageViewSelfMeasureWidth = MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 100), MeasureSpec.EXACTLY);
        // The icon's height is left open, so it follows the drawable's proportions at 100 dp
        // width.
        int iconImageViewSelfMeasureHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        iconImageView.measure(iconImageViewSelfMeasureWidth, iconImageViewSelfMeasureHeight);

        // Measure offline message text view
        int offlineMessageTextViewSelfMeasureWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int offlineMessageTextViewSelfMeasureHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The message is measured without bounds, so long text is not wrapped to the group's
        // width.
        offlineMessageTextView.measure(offlineMessageTextViewSelfMeasureWidth, offlineMessageTextViewSelfMeasureHeight);

        // h below counts the message height twice because the message is placed one message height
        // below the icon, leaving an equal gap.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;

        // measure the totalHeight to get the centerY value
        int h = offlineMessageTextView.getMeasuredHeight() * 2 + iconImageView.getMeasuredHeight();

        // layout iconImageView
        l = (w - iconImageView.getMeasuredWidth()) / 2;
        // The block is centred on a point 0.381966011231047 of the height down: height 1000, icon
        // 200 and message 50 give h = 300 and an icon top of 381 - 150 = 231.
        t = (int) (0.381966011231047*getMeasuredHeight()) - h/2;
        r = l + iconImageView.getMeasuredWidth();
        b = t + iconImageView.getMeasuredHeight();
        iconImageView.layout(l, t, r, b);

        // layout offline message text view
        l = (w - offlineMessageTextView.getMeasuredWidth()) / 2;
        // Skipping one message height leaves a gap the size of the message between it and the
        // icon.
        t = iconImageView.getBottom() + offlineMessageTextView.getMeasuredHeight();
        r = l + offlineMessageTextView.getMeasuredWidth();
        b = t + offlineMessageTextView.getMeasuredHeight();
        offlineMessageTextView.layout(l, t, r, b);
    }
}
