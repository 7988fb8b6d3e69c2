/*
 * Draws a shortcut cover tile: a colored block with a see-more label and an icon stacked at its
 * center, and a text line below the block. The tile's size comes from the view's minimum width and
 * height rather than from the parent's measure specs. Every child size is derived from that
 * minimum width. Layout works from the bottom up: the text line sits at the bottom edge, the block
 * ends 9dp above it, and the label and icon are centered within the block.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

public class ShortcutCoverView extends ViewGroup {

    private View coloredView;
    private TextView seeMoreTextView;
    private ImageView iconImageView;
    private TextView emptyTextView;

    public ShortcutCoverView(Context context) {
        super(context);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutCoverView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.coloredView = findViewById(R.id.colored_view);
        this.seeMoreTextView = findViewById(R.id.see_more_text_view);
        this.iconImageView = findViewById(R.id.icon_view);
        this.emptyTextView = findViewById(R.id.empty_text_view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent constraints are ignored. With no minimum set, both sizes are 0, and the block,
        // label and icon are all sized to zero width.
        int widthSize = getMinimumWidth();
        int heightSize = getMinimumHeight();

        // The block is 92% of the minimum width, with height a fixed multiple of that width.
        // Integer division runs first, so a 200px minimum gives 184px wide and (int)(184 ×
        // 1.294117647) = 238px tall.
        coloredView.measure(
                MeasureSpec.makeMeasureSpec(92 * widthSize / 100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (92 * widthSize / 100 * 1.294117647), MeasureSpec.EXACTLY)
        );

        // The label may use 95% of the block width, here 184 × 95 / 100 = 174px.
        seeMoreTextView.measure(
                MeasureSpec.makeMeasureSpec(92 * widthSize / 100 * 95 / 100, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Icon width is the block width divided by the constant, so 184px gives 113px. Its height
        // equals the full block height.
        iconImageView.measure(
                MeasureSpec.makeMeasureSpec((int) (coloredView.getMeasuredWidth() / 1.6180339887), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(coloredView.getMeasuredHeight(), MeasureSpec.EXACTLY)
        );

        emptyTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Centered horizontally and flush with the bottom edge. It is placed first because the
        // block's position is computed from this view's top.
        int emptyTextViewLeft = (r - l - emptyTextView.getMeasuredWidth()) / 2;
        int emptyTextViewRight = emptyTextViewLeft + emptyTextView.getMeasuredWidth();
        int emptyTextViewTop = b - t - emptyTextView.getMeasuredHeight();
        int emptyTextViewBottom = b - t;
        emptyTextView.layout(emptyTextViewLeft, emptyTextViewTop, emptyTextViewRight, emptyTextViewBottom);

        int coloredViewLeft = 0;
        int coloredViewRight = 0 + coloredView.getMeasuredWidth();
        int coloredViewBottom = emptyTextView.getTop() - Utils.convertDpToPx(getContext(), 9);
        int coloredViewTop = coloredViewBottom - coloredView.getMeasuredHeight();
        coloredView.layout(coloredViewLeft, coloredViewTop, coloredViewRight, coloredViewBottom);

        // Combined height of the label, the icon and an 8dp allowance, used to center the pair
        // vertically within the block.
        int heightWithPadding = (seeMoreTextView.getMeasuredHeight() + iconImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 8));

        int seeMoreTextViewLeft = coloredView.getLeft() + (coloredView.getMeasuredWidth() - seeMoreTextView.getMeasuredWidth()) / 2;
        int seeMoreTextViewTop = coloredView.getTop() + (coloredView.getMeasuredHeight() - (heightWithPadding)) / 2;
        int seeMoreTextViewRight = seeMoreTextViewLeft + seeMoreTextView.getMeasuredWidth();
        int seeMoreTextViewBottom = seeMoreTextViewTop + seeMoreTextView.getMeasuredHeight();
        seeMoreTextView.layout(seeMoreTextViewLeft, seeMoreTextViewTop, seeMoreTextViewRight, seeMoreTextViewBottom);

        int iconImageViewLeft = coloredView.getLeft() + (coloredView.getMeasuredWidth() - iconImageView.getMeasuredWidth()) / 2;
        // The icon starts 5dp below the label's bottom and is centered on the block horizontally.
        int iconImageViewTop = seeMoreTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        int iconImageViewRight = iconImageViewLeft + iconImageView.getMeasuredWidth();
        int iconImageViewBottom = iconImageViewTop + iconImageView.getMeasuredHeight();
        iconImageView.layout(iconImageViewLeft, iconImageViewTop, iconImageViewRight, iconImageViewBottom);
    }

    /**
     * Reuses the IssueCoverView holder type for shortcut tiles without adding any members.
     */
    public static class ShortcutCoverViewHolder extends IssueCoverView.IssueViewHolder {

        public ShortcutCoverViewHolder(View itemView) {
            super(itemView);
        }
    }
}
