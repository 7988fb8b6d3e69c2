/*
 * Binds an RSS item into a compact card and measures and lays out its children in one of two
 * arrangements, chosen by whether the item has an image URL. fillViewWithData gives the thumbnail
 * and the description opposite visibilities, and onMeasure and onLayout both branch on the
 * thumbnail's visibility, so a measure pass and the following layout pass pick the matching helper
 * pair. Each pair uses the same gap sizes, so the measured height matches where layout places the
 * last child. The ticker helpers serve both branches.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.card.MaterialCardView;

/**
 * Compact RSS item card whose height is driven by its content.
 * With an image: tickers, title and time on the left, thumbnail on the right.
 * Without an image: tickers, title, description and time stacked.
 */
public class RssSmallItemView extends MaterialCardView {

    /**
     * Shown only when the item has an image; its visibility selects the measure and layout branch.
     */
    private ImageView             thumbImageView;
    private TextView              subscriberTextView;
    private TextView              tagTextView;
    private TextView              titleTextView;
    /**
     * Visible exactly when the thumbnail is gone, so it appears only in the stacked arrangement.
     */
    private TextView              descriptionTextView;
    private TextView              timeTextView;

    public RssSmallItemView(Context context) {
        super(context);
    }

    public RssSmallItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssSmallItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fields are null until inflation finishes, so fillViewWithData must come after it.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbImageView = findViewById (R.id.thumb_image_view);

        subscriberTextView = findViewById (R.id.subscriber_text_view);

        tagTextView = findViewById    (R.id.tag_text_view);

        titleTextView = findViewById (R.id.title_text_view);

        descriptionTextView = findViewById (R.id.description_text_view);

        timeTextView = findViewById (R.id.time_text_view);
    }

    /**
     * Both visibility branches are set explicitly, so a card bound again for another item does not
     * keep the previous arrangement.
     */
    public void fillViewWithData (RssWebItemViewAdapter type) {

        if (Utils.isEmptyString(type.imageUrl)) {
            thumbImageView.setVisibility(GONE);
            descriptionTextView.setVisibility(View.VISIBLE);
        }
        else {
            thumbImageView.setVisibility(View.VISIBLE);
            descriptionTextView.setVisibility(View.GONE);
            // Posted so the override uses the thumbnail's measured size, which is 0 before the
            // first measure pass.
            post(() -> Glide.with(getContext().getApplicationContext())
                    .load(type.imageUrl)
                    .listener(new ImageRequestListener(getContext()))
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.rectangle_placeholder)
                            .override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                    .into(thumbImageView));
        }

        // The tag ticker is hidden when Utils.isEmptyString reports it empty; its old text then
        // stays but is unseen.
        if (Utils.isEmptyString(type.tag)) {
            tagTextView.setVisibility(GONE);
        } else {
            tagTextView.setVisibility(View.VISIBLE);
            tagTextView.setText(type.tag);
        }

        // The subscriber ticker follows the item's isLockVisible flag.
        if (type.isLockVisible) {
            subscriberTextView.setVisibility(View.VISIBLE);
        } else {
            subscriberTextView.setVisibility(View.GONE);
        }

        titleTextView.setText (type.title);

        // Relies on the visibility set at the top of this method; with an image, the description
        // text is not updated and stays hidden.
        if (descriptionTextView.getVisibility() == View.VISIBLE) {
            descriptionTextView.setText(Utils.textFromHtml(type.description));
        }

        timeTextView.setText (type.time);

        // Gives accessibility services one description for the whole card.
        setContentDescription(type.accessibilityDescription);
    }

    /**
     * Tickers are measured first because both height formulas read their heights through
     * getMaxTickerHeight. The parent's height spec is ignored; the height comes from content.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Available width
        int childWidth = MeasureSpec.getSize (widthMeasureSpec);

        if (tagTextView.getVisibility() == View.VISIBLE)
            tagTextView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );

        if (subscriberTextView.getVisibility() == View.VISIBLE)
            subscriberTextView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );

        if (thumbImageView.getVisibility() == View.VISIBLE) {
            measureWithThumbImage(childWidth);
        } else {
            measureWithDescription(childWidth);
        }
    }

    /**
     * measure thumbImageView, titleTextView and timeTextView
     * compute MeasuredHeight
     *
     * @param childWidth itemViewSmall width
     */
    private void measureWithThumbImage(int childWidth) {
        //thumbImageView takes 3/10 of the width, height from the 1.6180339887 ratio
        int thumbWidthMargin = childWidth * 3 / 10;
        // Example: width 1000 px gives a 300 x 185 px thumbnail, since (int)(300 / 1.6180339887) =
        // 185.
        thumbImageView.measure(
                MeasureSpec.makeMeasureSpec(thumbWidthMargin, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec((int) (thumbWidthMargin / 1.6180339887), MeasureSpec.EXACTLY)
        );

        // parent width - margin left - thumbImage width - margim right
        int titleWidth = childWidth - thumbImageView.getMeasuredWidth() - childWidth * 7 / 100;
        // With width 1000 the title may use up to 1000 - 300 - 70 = 630 px; the 7% is the 2.5%
        // left inset, a 2% gap before the thumbnail and the 2.5% right inset. AT_MOST lets the
        // title wrap within that.
        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        timeTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        /*
          measuredHeight = max(thumbImageView.Height, tickers + titleTextView.Height + timeTextView.Height + 10dp) + 30dp
         */
        int tickerHeight = 0;
        // The ticker row and its 10dp gap count only when one ticker is shown.
        if (isOneTickerVisible()) {
            tickerHeight = getMaxTickerHeight() + Utils.convertDpToPx(getContext(), 10);
        }
        // The text block is tickers, title, a 10dp gap and time; layoutWithThumbImage recomputes
        // the same sum to center it.
        int titleAndTimeHeight = tickerHeight + titleTextView.getMeasuredHeight() + timeTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10);
        int maxHeight = titleAndTimeHeight < thumbImageView.getMeasuredHeight() ? thumbImageView.getMeasuredHeight() : titleAndTimeHeight;
        // The card is 30dp taller than the larger of the text block and the thumbnail, which
        // leaves 15dp above and below it once both are centered; at density 1 a 150 px block and a
        // 185 px thumbnail give 215 px.
        int childHeight = Utils.convertDpToPx(getContext(), 30) + maxHeight;

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
        );
    }

    /**
     * measure titleTextView, descriptionTextView and timeTextView
     * compute MeasuredHeight
     *
     * @param childWidth itemViewSmall width
     */
    private void measureWithDescription(int childWidth) {
        // parent width - margin left - margim right
        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(childWidth * 95 / 100, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Description wraps within the same 95% width as the title.
        descriptionTextView.measure(
                MeasureSpec.makeMeasureSpec(childWidth * 95 / 100, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        timeTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        /*
          measuredHeight = tickers + titleTextView.Height + descriptionTextView.Height + timeTextView.Height + 40dp
         */
        int childHeight = 0;
        if (isOneTickerVisible()) {
            childHeight = getMaxTickerHeight() + Utils.convertDpToPx(getContext(), 10);
        }
        // The 40dp is four 10dp gaps: top margin, title to description, description to time, and
        // one below the time; with tickers, their 10dp gap above the title is added on top.
        childHeight += titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight() + timeTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
        );

    }

    private boolean isOneTickerVisible() {
        return subscriberTextView.getVisibility() == View.VISIBLE || tagTextView.getVisibility() == View.VISIBLE;
    }

    /**
     * Height of the ticker row, the taller of the two tickers.
     */
    private int getMaxTickerHeight() {
        return Math.max(subscriberTextView.getMeasuredHeight(), tagTextView.getMeasuredHeight());
    }

    /**
     * Uses the same thumbnail-visibility test as onMeasure, so the layout branch matches the
     * measured arrangement.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        if (thumbImageView.getVisibility() == View.VISIBLE) {
            layoutWithThumbImage(width, height);
        } else {
            layoutWithDescription(width);
        }
    }

    private void layoutWithThumbImage(int width, int height) {
        //thumbImageView aligned to the right, vertically centered
        int thumbImageRight = width - width * 5 / 200 - ( width * 3 / 10 - thumbImageView.getMeasuredWidth() ) / 2;
        int thumbImageLeft = thumbImageRight - thumbImageView.getMeasuredWidth();
        // Vertically centered: a card height of 280 and a 185 px thumbnail give a top of (280 -
        // 185) / 2 = 47.
        int thumbImageLeftTop = (height - thumbImageView.getMeasuredHeight()) / 2;
        int thumbImageLeftBottom = thumbImageLeftTop + thumbImageView.getMeasuredHeight();
        thumbImageView.layout(
                thumbImageLeft,
                thumbImageLeftTop,
                thumbImageRight,
                thumbImageLeftBottom
        );

        int tickerHeight = 0;
        if(isOneTickerVisible()) {
            tickerHeight = getMaxTickerHeight() + Utils.convertDpToPx(getContext(), 10);
        }
        // Same sum as in measureWithThumbImage, so the text block can be centered against the
        // measured height.
        int titleAndTimeHeight = tickerHeight + titleTextView.getMeasuredHeight() + timeTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 10);

        // Example: a 215 px card and a 150 px block give a top of 32; when the block is the taller
        // part it starts 15dp down, half of the 30dp padding.
        int top = ( height - titleAndTimeHeight ) / 2;

        //Align to parent left
        int childLeft = width * 5 / 200;

        //Vertically center the text block
        int childTop = top;


        if (tagTextView.getVisibility() == View.VISIBLE) {
            int tikcerLeft = childLeft;
            int tikcerTop = childTop;
            int tikcerRight = tikcerLeft + tagTextView.getMeasuredWidth();
            int tikcerBottom = tikcerTop + tagTextView.getMeasuredHeight();
            tagTextView.layout(tikcerLeft, tikcerTop, tikcerRight, tikcerBottom);
        }

        if (subscriberTextView.getVisibility() == View.VISIBLE) {
            int subLeft = childLeft;
            if (tagTextView.getVisibility() == View.VISIBLE)
                subLeft = tagTextView.getRight() + Utils.convertDpToPx(getContext(), 15);
            int subTop = childTop;
            int subRight = subLeft + subscriberTextView.getMeasuredWidth();
            int subBottom = subTop + subscriberTextView.getMeasuredHeight();
            subscriberTextView.layout(subLeft, subTop, subRight, subBottom);
        }

        //titleTextView top align below subscriberTextView.bottom & tagTextView.bottom
        int titleTop = childTop;
        //titleTextView alwaysVisible
        if(isOneTickerVisible())
            titleTop = Math.max(subscriberTextView.getBottom(), tagTextView.getBottom()) + Utils.convertDpToPx(getContext(), 10);
        // Title sits 10dp under the ticker row, the same 10dp added to tickerHeight when
        // measuring.
        titleTextView.layout(
                childLeft,
                titleTop,
                childLeft + titleTextView.getMeasuredWidth(),
                titleTop + titleTextView.getMeasuredHeight()
        );

        //timeTextView align below titleTextView with margin 10
        int timeTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        // Time sits 10dp under the title, the gap counted in titleAndTimeHeight.
        int timeRight = childLeft + timeTextView.getMeasuredWidth();
        int timeBottom = timeTop + timeTextView.getMeasuredHeight();
        timeTextView.layout(
                childLeft,
                timeTop,
                timeRight,
                timeBottom
        );
    }

    /**
     * Stacks tickers, title, description and time from a 10dp top margin with 10dp gaps, the same
     * gaps measureWithDescription counts, leaving 10dp below the time.
     */
    private void layoutWithDescription(int width) {
        //Align to parent left
        int childLeft = width * 5 / 200;

        //Top margin
        int childTop =  Utils.convertDpToPx(getContext(), 10);

        if (tagTextView.getVisibility() == View.VISIBLE) {
            int tickerLeft = childLeft;
            int tickerTop = childTop;
            int tickerRight = tickerLeft + tagTextView.getMeasuredWidth();
            int tickerBottom = tickerTop + tagTextView.getMeasuredHeight();
            tagTextView.layout(tickerLeft, tickerTop, tickerRight, tickerBottom);
        }

        if (subscriberTextView.getVisibility() == View.VISIBLE) {
            int subLeft = childLeft;
            if (tagTextView.getVisibility() == View.VISIBLE)
                subLeft = tagTextView.getRight() + Utils.convertDpToPx(getContext(), 15);
            int subTop = childTop;
            int subRight = subLeft + subscriberTextView.getMeasuredWidth();
            int subBottom = subTop + subscriberTextView.getMeasuredHeight();
            subscriberTextView.layout(subLeft, subTop, subRight, subBottom);
        }

        //titleTextView top align below subscriberTextView.bottom & tagTextView.bottom
        int titleTop = childTop;
        //titleTextView alwaysVisible
        if(isOneTickerVisible())
            titleTop = Math.max(subscriberTextView.getBottom(), tagTextView.getBottom()) + Utils.convertDpToPx(getContext(), 10);
        int titleRight = childLeft + titleTextView.getMeasuredWidth();
        int titleBottom = titleTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(
                childLeft,
                titleTop,
                titleRight,
                titleBottom
        );

        //descriptionTextView top align below titleTextView.bottom with magin bottom 10dp
        int descriptionTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        // Description sits 10dp under the title and spans only its measured width.
        int descriptionRight = childLeft + descriptionTextView.getMeasuredWidth();
        int descriptionBottom = descriptionTop + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(
                childLeft,
                descriptionTop,
                descriptionRight,
                descriptionBottom
        );

        //timeTextView align below descriptionTextView with margin 10
        int timeTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int timeRight = childLeft + timeTextView.getMeasuredWidth();
        int timeBottom = timeTop + timeTextView.getMeasuredHeight();
        timeTextView.layout(
                childLeft,
                timeTop,
                timeRight,
                timeBottom
        );
    }
}
