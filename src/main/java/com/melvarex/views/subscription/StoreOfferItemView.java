/*
 * Renders one store offer as a card: a title, an optional trial-period line and a price stacked on
 * the left, with an action button centered vertically on the right. The single-Context constructor
 * inflates store_offer_item_layout, and bindAdapterToView copies an adapter's values into it,
 * hiding the trial line when it is empty. The button carries the adapter's tag, so a shared click
 * handler attached through getActionTextView can tell offers apart. onMeasure and onLayout size
 * and place the children by hand with matching dp spacing.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.card.MaterialCardView;

public class StoreOfferItemView extends MaterialCardView {

    private TextView titleTextView;

    private TextView trialPeriodTextView;

    private TextView priceTextView;

    private TextView actionTextView;

    public StoreOfferItemView(Context context) {
        super(context);

        initView();
    }

    public StoreOfferItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreOfferItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void initView() {
        // attachToRoot is true, so the inflated children are added directly to this card and the
        // findViewById calls below can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.store_offer_item_layout, this, true);

        // setCardElevation takes pixels, hence the dp conversion.
        setCardElevation(Utils.convertDpToPx(getContext(), 1));

        titleTextView = findViewById(R.id.title_text_view);
        trialPeriodTextView = findViewById(R.id.trial_period_text_view);
        priceTextView = findViewById(R.id.price_text_view);
        actionTextView = findViewById(R.id.action_button);
    }

    public void bindAdapterToView(StoreOfferItemViewAdapter storeOfferItemViewAdapter) {

        titleTextView.setText(storeOfferItemViewAdapter.title);

        // An empty trial period hides the line with GONE. onMeasure and onLayout check that state
        // to leave the line out.
        if (Utils.isEmptyString(storeOfferItemViewAdapter.trialPeriod)) {
            trialPeriodTextView.setVisibility(View.GONE);
        } else {
            trialPeriodTextView.setVisibility(View.VISIBLE);
            trialPeriodTextView.setText(storeOfferItemViewAdapter.trialPeriod);
        }

        priceTextView.setText(storeOfferItemViewAdapter.price);

        // The tag is stored under a resource-id key, so readers must pass the same
        // R.string.view_tag_key to get it back.
        actionTextView.setTag(R.string.view_tag_key, storeOfferItemViewAdapter.actionButtonTag);
    }

    public TextView getActionTextView() {
        return actionTextView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);

        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Only a visible trial line is measured and counted in the height.
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            trialPeriodTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        priceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        actionTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The 40 dp is the 15 dp top inset, the 10 dp gap above the price and 15 dp left below the
        // price. A visible trial line adds its own height plus a 5 dp gap.
        int height = titleTextView.getMeasuredHeight() + priceTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            height = height + trialPeriodTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 5);
        }

        // Finally: set measured dimensions
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int parentHeight = bottom - top;
        int parentWidth = right - left;

        // The side margin is 5% of the width, for example 50 px of 1000. It is used left of the
        // text column and right of the button.
        int margins = parentWidth * 1 / 20;

        int titleLeft = margins;
        int titleTop = Utils.convertDpToPx(getContext(), 15);
        int titleRight = margins + titleTextView.getMeasuredWidth();
        int titleBottom = titleTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleLeft, titleTop, titleRight, titleBottom);

        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            int trialPeriodLeft = titleTextView.getLeft();
            int trialPeriodTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
            int trialPeriodRight = trialPeriodLeft + trialPeriodTextView.getMeasuredWidth();
            int trialPeriodBottom = trialPeriodTop + trialPeriodTextView.getMeasuredHeight();
            trialPeriodTextView.layout(trialPeriodLeft, trialPeriodTop, trialPeriodRight, trialPeriodBottom);
        }

        // The price goes 10 dp below whichever of the title and the trial line ends lower.
        int commonBottom = Math.max(titleTextView.getBottom(), trialPeriodTextView.getBottom()) + Utils.convertDpToPx(getContext(), 10);

        int priceTextViewLeft = titleTextView.getLeft();
        int priceTextViewTop = commonBottom;
        int priceTextViewRight = priceTextViewLeft + priceTextView.getMeasuredWidth();
        int priceTextViewBottom = priceTextViewTop + priceTextView.getMeasuredHeight();
        priceTextView.layout(priceTextViewLeft, priceTextViewTop, priceTextViewRight, priceTextViewBottom);

        // The button is right-aligned with the same side margin, measured against this card's
        // width.
        int actionTextViewLeft = getMeasuredWidth() - margins - actionTextView.getMeasuredWidth();
        // The button is centered in the card's full height, independent of the text column.
        int actionTextViewTop = (parentHeight - actionTextView.getMeasuredHeight()) / 2;
        int actionTextViewRight = actionTextViewLeft + actionTextView.getMeasuredWidth();
        int actionTextViewBottom = actionTextViewTop + actionTextView.getMeasuredHeight();
        actionTextView.layout(actionTextViewLeft, actionTextViewTop, actionTextViewRight, actionTextViewBottom);
    }

    /**
     * Values copied by bindAdapterToView. title and price go to setText as they are, trialPeriod
     * decides whether the trial line is visible, and actionButtonTag becomes the button's tag.
     */
    public static class StoreOfferItemViewAdapter {

        public String title;

        public String trialPeriod;

        public String price;

        public String actionButtonTag;
    }
}
