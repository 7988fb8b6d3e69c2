/*
 * Custom ViewGroup showing one owned subscription: a centred title over a card holding the offer
 * name, start date, a separator and the renewal date and price, then, only when offers exist, a
 * change-offer label and a column of offer rows. fillViewWithData copies a
 * StoreSubscriptionOwnedItemViewAdapter into the text views and rebuilds the rows, whose action
 * text views report clicks through a weakly held ActionButtonCallback. onMeasure and onLayout
 * place every child by hand with fixed dp gaps, so the sums in one must match the offsets in the
 * other. Children are looked up in onFinishInflate, which must run before any other method.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionOwnedItemView extends ViewGroup {

    /**
     * Data read by fillViewWithData; each text goes straight to one text view, and an empty offer
     * list hides the whole offer section.
     */
    public static class StoreSubscriptionOwnedItemViewAdapter {
        public String title;
        public String offerTitle;
        public Spannable startDate;
        public String renewalTitle;
        public String renewalDate;
        public String price;
        public final List<StoreOfferItemView.StoreOfferItemViewAdapter> storeOfferItemViewAdapters = new ArrayList<>();
    }

    private CardView cardView;
    private TextView titleTextView;
    private TextView offerTextView;
    private TextView startDateTextView;
    private TextView renewalDateTitleTextView;
    private TextView renewalDateTextView;
    private TextView renewalPriceTitleTextView;
    private TextView renewalPriceTextView;
    private TextView nextRenewalTextView;
    private TextView changeOfferTextView;
    private View separatorView;
    private LinearLayoutCompat offersView;
    /**
     * Held weakly so this view does not keep the callback object alive; when the referent was
     * never set or has been collected, clicks are ignored.
     */
    private WeakReference<ActionButtonCallback> actionButtonCallbackWeakReference;

    /**
     * Shared by every offer row's action text view; it forwards the string form of the tag stored
     * under R.string.view_tag_key on the clicked view, and does nothing when no callback is held.
     */
    private final OnClickListener onClickListener = view -> {
        if (actionButtonCallbackWeakReference.get() != null) {
            actionButtonCallbackWeakReference.get().onActionButtonPressedPressedAtIndex(
                    view.getTag(R.string.view_tag_key).toString()
            );
        }
    };

    public StoreSubscriptionOwnedItemView(Context context) {
        super(context);
    }

    public StoreSubscriptionOwnedItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionOwnedItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Binds the child fields by id and starts with an empty weak reference, so a click before
     * setActionButtonCallback is dropped and a callback set before inflation is replaced here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        cardView = findViewById(R.id.card_view);
        titleTextView = findViewById(R.id.title_text_view);
        offerTextView = findViewById(R.id.offer_title_text_view);
        startDateTextView = findViewById(R.id.start_date_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        nextRenewalTextView = findViewById(R.id.next_renewal_text_view);
        renewalDateTitleTextView = findViewById(R.id.renewal_date_title_text_view);
        renewalDateTextView = findViewById(R.id.renewal_date_text_view);
        renewalPriceTitleTextView = findViewById(R.id.renewal_price_title_text_view);
        renewalPriceTextView = findViewById(R.id.renewal_price_text_view);
        changeOfferTextView = findViewById(R.id.change_offer_text_view);
        offersView = findViewById(R.id.offers_view);

        actionButtonCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Can be called repeatedly: text views are overwritten and offer rows rebuilt each time, and
     * the visibility set on offersView here is what onMeasure and onLayout test to include or skip
     * the offer section.
     */
    public void fillViewWithData(StoreSubscriptionOwnedItemViewAdapter adapter) {
        titleTextView.setText(adapter.title);
        offerTextView.setText(adapter.offerTitle);
        startDateTextView.setText(adapter.startDate);
        nextRenewalTextView.setText(adapter.renewalTitle);
        renewalDateTextView.setText(adapter.renewalDate);
        renewalPriceTextView.setText(adapter.price);

        // Clears the rows from the previous call so re-binding does not stack duplicates.
        offersView.removeAllViewsInLayout();

        // The label and the row container are toggled together; onMeasure and onLayout only check
        // offersView, so changeOfferTextView must follow the same state.
        if (adapter.storeOfferItemViewAdapters.isEmpty()) {
            changeOfferTextView.setVisibility(View.GONE);
            offersView.setVisibility(View.GONE);
        } else {
            changeOfferTextView.setVisibility(View.VISIBLE);
            offersView.setVisibility(View.VISIBLE);

            for (StoreOfferItemView.StoreOfferItemViewAdapter storeOfferItemViewAdapter : adapter.storeOfferItemViewAdapters) {
                StoreOfferItemView storeOfferItemView = new StoreOfferItemView(getContext());
                storeOfferItemView.bindAdapterToView(storeOfferItemViewAdapter);
                storeOfferItemView.getActionTextView().setOnClickListener(onClickListener);
                offersView.addView(storeOfferItemView);
                // Each row is followed by a 7dp gap; for three offers the children become row,
                // gap, row, gap, row, gap, and the last gap is then swapped for 2dp, still six
                // children.
                addSpaceWithHeightDp(7);
            }
            // Replace the trailing separator space with a smaller bottom space
            offersView.removeViewAt(offersView.getChildCount() - 1);
            addSpaceWithHeightDp(2);
        }
    }

    /**
     * Appends a Space to offersView with the given height in dp and a fixed 100dp width, both
     * converted through Utils.convertDpToPx.
     */
    private void addSpaceWithHeightDp(int heightDp) {
        Space space = new Space(getContext());
        space.setLayoutParams(new ViewGroup.LayoutParams(
                Utils.convertDpToPx(getContext(), 100),
                Utils.convertDpToPx(getContext(), heightDp)
        ));
        offersView.addView(space);
    }

    /**
     * Only a weak reference is stored, so the caller must keep its own strong reference to the
     * callback or clicks stop reaching it once it is collected.
     */
    public void setActionButtonCallback(final ActionButtonCallback actionButtonCallback) {
        actionButtonCallbackWeakReference = new WeakReference<>(actionButtonCallback);
    }

    /**
     * Takes the width from the spec size whatever its mode, measures each child with hand-picked
     * limits, sizes the card from its contents and adds the offer section only when offersView is
     * visible.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // The card and offer list are 20dp narrower than the view, which leaves 10dp each side
        // once onLayout centres them.
        final int reducedWidth = width - Utils.convertDpToPx(getContext(), 20);

        // The title may wrap within 90% of the full width and the start date within 90% of the
        // card width less 15dp, its left edge sitting 15dp inside the card; the other text views
        // are measured without limits.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(9*width/10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        offerTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        startDateTextView.measure(MeasureSpec.makeMeasureSpec(9*reducedWidth/10-Utils.convertDpToPx(getContext(), 15), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Exactly 80% of the card width and 1dp tall, leaving 10% of the card free on each side
        // once centred.
        separatorView.measure(MeasureSpec.makeMeasureSpec(8*reducedWidth/10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
        nextRenewalTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        renewalDateTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        renewalDateTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        renewalPriceTitleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        renewalPriceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The 105dp is the spacing onLayout uses inside the card: 15dp above the offer name, seven
        // gaps of 5, 15, 15, 15, 5, 15 and 5dp between the eight stacked children (75dp), and 15dp
        // left below the price. Changing any offset in onLayout means changing this sum.
        final int cardViewHeight = offerTextView.getMeasuredHeight()
                + startDateTextView.getMeasuredHeight()
                + separatorView.getMeasuredHeight()
                + nextRenewalTextView.getMeasuredHeight()
                + renewalDateTitleTextView.getMeasuredHeight()
                + renewalDateTextView.getMeasuredHeight()
                + renewalPriceTitleTextView.getMeasuredHeight()
                + renewalPriceTextView.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 105);

        cardView.measure(MeasureSpec.makeMeasureSpec(reducedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardViewHeight, MeasureSpec.EXACTLY));

        // The 42dp is 15dp above the title, 15dp between title and card and 12dp below the card.
        int contentHeight = titleTextView.getMeasuredHeight()
                + cardView.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 42);

        if (offersView.getVisibility() == VISIBLE) {
            changeOfferTextView.measure(MeasureSpec.makeMeasureSpec(9*width/10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            offersView.measure(MeasureSpec.makeMeasureSpec(reducedWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            // The 30dp is the 15dp between the card and the label plus the 15dp between the label
            // and the rows, so the 12dp bottom margin from the base sum now falls below the rows.
            contentHeight += changeOfferTextView.getMeasuredHeight()
                    + offersView.getMeasuredHeight()
                    + Utils.convertDpToPx(getContext(), 30);
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Stacks the children top to bottom, each top taken from getBottom() of the child placed
     * before it, so these layout calls must keep this order and their offsets must mirror the
     * spacing summed in onMeasure.
     */
    @Override
    protected void onLayout(boolean b, int start, int top, int end, int bottom) {
        final int width = end - start;
        int childStart;
        int childTop;
        int childEnd;
        int childBottom;

        // Centred horizontally: with a width of 1000px and a title measuring 900px, it spans 50 to
        // 950.
        childStart = (width - titleTextView.getMeasuredWidth()) / 2;
        childTop = Utils.convertDpToPx(getContext(), 15);
        childEnd = childStart + titleTextView.getMeasuredWidth();
        childBottom = childTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(childStart, childTop, childEnd, childBottom);

        childStart = (width - cardView.getMeasuredWidth()) / 2;
        childTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        childEnd = childStart + cardView.getMeasuredWidth();
        childBottom = childTop + cardView.getMeasuredHeight();
        cardView.layout(childStart, childTop, childEnd, childBottom);

        // Card contents share a left edge 15dp inside the card, in this view's coordinates;
        // childStart is reused by the following text views until the separator changes it.
        childStart = cardView.getLeft() + Utils.convertDpToPx(getContext(), 15);
        childTop = cardView.getTop() + Utils.convertDpToPx(getContext(), 15);
        childEnd = childStart + offerTextView.getMeasuredWidth();
        childBottom = childTop + offerTextView.getMeasuredHeight();
        offerTextView.layout(childStart, childTop, childEnd, childBottom);

        childTop = offerTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        childEnd = childStart + startDateTextView.getMeasuredWidth();
        childBottom = childTop + startDateTextView.getMeasuredHeight();
        startDateTextView.layout(childStart, childTop, childEnd, childBottom);

        // The separator is centred on the whole view rather than indented, so childStart is reset
        // to the card inset afterwards.
        childStart = (width - separatorView.getMeasuredWidth()) / 2;
        childTop = startDateTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        childEnd = childStart + separatorView.getMeasuredWidth();
        childBottom = childTop + separatorView.getMeasuredHeight();
        separatorView.layout(childStart, childTop, childEnd, childBottom);

        childStart = cardView.getLeft() + Utils.convertDpToPx(getContext(), 15);
        childTop = separatorView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        childEnd = childStart + nextRenewalTextView.getMeasuredWidth();
        childBottom = childTop + nextRenewalTextView.getMeasuredHeight();
        nextRenewalTextView.layout(childStart, childTop, childEnd, childBottom);

        childTop = nextRenewalTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        childEnd = childStart + renewalDateTitleTextView.getMeasuredWidth();
        childBottom = childTop + renewalDateTitleTextView.getMeasuredHeight();
        renewalDateTitleTextView.layout(childStart, childTop, childEnd, childBottom);

        childTop = renewalDateTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        childEnd = childStart + renewalDateTextView.getMeasuredWidth();
        childBottom = childTop + renewalDateTextView.getMeasuredHeight();
        renewalDateTextView.layout(childStart, childTop, childEnd, childBottom);

        childTop = renewalDateTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        childEnd = childStart + renewalPriceTitleTextView.getMeasuredWidth();
        childBottom = childTop + renewalPriceTitleTextView.getMeasuredHeight();
        renewalPriceTitleTextView.layout(childStart, childTop, childEnd, childBottom);

        childTop = renewalPriceTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
        childEnd = childStart + renewalPriceTextView.getMeasuredWidth();
        childBottom = childTop + renewalPriceTextView.getMeasuredHeight();
        renewalPriceTextView.layout(childStart, childTop, childEnd, childBottom);

        // With no offers, the label and row container stay unplaced, matching onMeasure leaving
        // them out of the height.
        if (offersView.getVisibility() != VISIBLE)
            return;

        childStart = (width - changeOfferTextView.getMeasuredWidth()) / 2;
        childTop = cardView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        childEnd = childStart + changeOfferTextView.getMeasuredWidth();
        childBottom = childTop + changeOfferTextView.getMeasuredHeight();
        changeOfferTextView.layout(childStart, childTop, childEnd, childBottom);

        childStart = (width - offersView.getMeasuredWidth()) / 2;
        childTop = changeOfferTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        childEnd = childStart + offersView.getMeasuredWidth();
        childBottom = childTop + offersView.getMeasuredHeight();
        offersView.layout(childStart, childTop, childEnd, childBottom);
    }

}
