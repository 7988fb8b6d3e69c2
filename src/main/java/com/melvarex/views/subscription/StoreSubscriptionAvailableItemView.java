/*
 * Shows one subscription entry as a custom ViewGroup: a centred title, a card holding a cover
 * image, the selected offer's title, an optional trial period, a price, an action button and a
 * last-issue line, and an optional column of further offers below the card. onFinishInflate must
 * run first, because it finds every child by id and resets the click callback. bindAdapterToView
 * then copies a StoreSubscriptionItemViewAdapter into those children and rebuilds the offers
 * column. onMeasure and onLayout size and place each child by hand, with no layout XML rules. Taps
 * on the main action button or on any offer's action view go through one shared listener, which
 * hands the tapped view's tag to a weakly held ActionButtonCallback.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.TimestampGlideSignature;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StoreSubscriptionAvailableItemView extends ViewGroup {

    private TextView titleTextView;
    private CardView cardView;
    private ImageView coverImageView;
    private TextView selectedOfferTitleTextView;
    private TextView trialPeriodTextView;
    private TextView priceTextView;
    private TextView actionTextView;
    private TextView lastIssueTextView;
    private LinearLayoutCompat offersView;

    /**
     * Shared by the main action button and every offer row's action view, so the callback tells
     * them apart only by the tag stored under R.string.view_tag_key. The reference is weak, so
     * once the callback object is collected, taps do nothing.
     */
    private final View.OnClickListener onClickListener = view -> {
        if (this.actionButtonCallbackWeakReference.get() != null) {
            this.actionButtonCallbackWeakReference.get().onActionButtonPressedPressedAtIndex(view.getTag(R.string.view_tag_key).toString());
        }
    };

    /**
     * Holder for RecyclerView that keeps no state beyond the wrapped item view.
     */
    public static class StoreSubscriptionItemViewHolder extends RecyclerView.ViewHolder {
        public StoreSubscriptionItemViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Plain data holder read by bindAdapterToView; it is not a RecyclerView adapter and holds no
     * views.
     */
    public static class StoreSubscriptionItemViewAdapter {

        public String title;
        public String coverUrl;
        /**
         * Used both by the image listener and as the Glide signature, so a new timestamp for the
         * same URL makes Glide load the image again rather than reuse its cached copy.
         */
        public long coverTimestamp;
        public String coverSpareUrl;
        public String selectedOfferTitle;
        public String price;
        public String trialPeriod;
        /**
         * Becomes the main action button's tag, which is the string passed to the callback when
         * that button is tapped.
         */
        public String actionButtonTag;
        /**
         * Final and never replaced; an empty list hides the offers column entirely.
         */
        public final List<StoreOfferItemView.StoreOfferItemViewAdapter> storeOfferItemViewAdapters = new ArrayList<>();
        public String accessibilityDescription;
    }

    public StoreSubscriptionAvailableItemView(Context context) {
        super(context);
    }

    public StoreSubscriptionAvailableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreSubscriptionAvailableItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Runs only when the view is inflated from XML. A view built with a constructor alone keeps
     * every child field null. It also replaces any callback set earlier, so
     * setActionButtonCallback must be called after inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleTextView = findViewById(R.id.title_text_view);
        cardView = findViewById(R.id.card_view);
        coverImageView = findViewById(R.id.cover_image_view);
        selectedOfferTitleTextView = findViewById(R.id.offer_title_text_view);
        trialPeriodTextView = findViewById(R.id.trial_period_text_view);
        priceTextView = findViewById(R.id.price_text_view);
        actionTextView = findViewById(R.id.action_button);
        lastIssueTextView = findViewById(R.id.last_issue_text_view);
        offersView = findViewById(R.id.offers_view);
        actionButtonCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Overwrites every child's content, so a recycled item view shows no data from a previous
     * bind.
     */
    public void bindAdapterToView(StoreSubscriptionItemViewAdapter adapter) {
        titleTextView.setText(adapter.title);
        // Posting defers the load until after the pending layout pass, so the override below reads
        // the cover's measured size from onMeasure. The application context ties the request to
        // the app rather than to an activity.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(adapter.coverUrl)
                .listener(new ImageRequestListener(getContext())
                        .withImageView(coverImageView)
                        .withImageSpareUrl(adapter.coverSpareUrl)
                        .withImageTimestamp(adapter.coverTimestamp))
                .apply(new RequestOptions()
                        .placeholder(R.drawable.cover_placeholder)
                        .override(coverImageView.getMeasuredWidth(), coverImageView.getMeasuredHeight())
                        .dontAnimate()
                        .signature(new TimestampGlideSignature(adapter.coverTimestamp)))
                .into(coverImageView));
        selectedOfferTitleTextView.setText(adapter.selectedOfferTitle);
        // GONE here is what onMeasure and onLayout test to leave the trial line out of the text
        // stack.
        if (Utils.isEmptyString(adapter.trialPeriod)) {
            trialPeriodTextView.setVisibility(GONE);
        } else {
            trialPeriodTextView.setVisibility(VISIBLE);
            trialPeriodTextView.setText(adapter.trialPeriod);
        }
        priceTextView.setText(adapter.price);
        // The click listener reads this tag back with toString, so the tap reports the adapter's
        // actionButtonTag.
        actionTextView.setTag(R.string.view_tag_key, adapter.actionButtonTag);
        actionTextView.setOnClickListener(onClickListener);
        // Clears offer rows and spacers left from an earlier bind without requesting a layout; the
        // addView calls below request one.
        offersView.removeAllViewsInLayout();
        if (adapter.storeOfferItemViewAdapters.isEmpty()) {
            offersView.setVisibility(GONE);
        } else {
            offersView.setVisibility(VISIBLE);
            for (StoreOfferItemView.StoreOfferItemViewAdapter storeOfferItemViewAdapter : adapter.storeOfferItemViewAdapters) {
                StoreOfferItemView offerItemView = new StoreOfferItemView(getContext());
                offerItemView.bindAdapterToView(storeOfferItemViewAdapter);
                offerItemView.getActionTextView().setOnClickListener(onClickListener);
                offersView.addView(offerItemView);
                // Each offer row is followed by a 7dp spacer, giving row, spacer, row, spacer
                // pairs.
                addSpaceWithHeightDp(7);
            }
            // Removes the trailing 7dp spacer, then adds a 2dp one in its place. With 3 offers the
            // column becomes R, 7dp, R, 7dp, R, 2dp, so 6 children in all.
            offersView.removeViewAt(offersView.getChildCount() - 1);
            addSpaceWithHeightDp(2);
        }
        // Describes the whole item for accessibility services, not any single child.
        this.setContentDescription(adapter.accessibilityDescription);
    }

    /**
     * Add a space of 100dp x 'height' dp
     * to the offers view
     *
     * @param height value of the height of the space in DP
     */
    private void addSpaceWithHeightDp(int height) {
        Space verticalSpace = new Space(getContext());
        verticalSpace.setLayoutParams(new LayoutParams(Utils.convertDpToPx(getContext(), 100), Utils.convertDpToPx(getContext(), height)));
        offersView.addView(verticalSpace);
    }

    /**
     * Weak, so this view never keeps the callback's owner alive. Starts as a reference to null
     * after inflation.
     */
    private WeakReference<ActionButtonCallback> actionButtonCallbackWeakReference;

    /**
     * The caller must keep its own strong reference to the callback, or taps may stop reaching it.
     */
    public void setActionButtonCallback(ActionButtonCallback actionButtonCallback) {
        this.actionButtonCallbackWeakReference = new WeakReference<>(actionButtonCallback);
    }

    /**
     * Only the sizes of the incoming specs are used and their modes are ignored. The width is
     * reported exactly, and the height is summed from the children.
     */
    @Override
    protected void onMeasure(int widthMeasureSpacecWithMode, int heightMeasureSpacecWithMode) {
        final int widthSize = MeasureSpec.getSize(widthMeasureSpacecWithMode);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpacecWithMode);

        final int titleWidth = widthSize * 9 / 10;
        titleTextView.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The card is 20dp narrower than the item, and onLayout centres it, which leaves 10dp on
        // each side.
        final int cardWidth = widthSize - Utils.convertDpToPx(getContext(), 20);

        // Image width setting for phone
        int imageWidth = widthSize * 8 / 10;
        // The compound assignment truncates back to int. With widthSize 1000: 1000*8/10 = 800, and
        // 800 * 0.381966 = 305.57, stored as 305. In landscape, 305 / 1.618 gives 188.
        imageWidth *= 0.381966011231047;
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Shrink the picture by the golden ratio in landscape mode
            imageWidth /= 1.6180339887;
        }
        // On tablets the phone width is discarded. With 4 columns and widthSize 1000: 1000/4 =
        // 250, then 250*75/100 = 187.
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            // Display the image on one specific size scaled for the tablet
            imageWidth = widthSize / getResources().getInteger(R.integer.number_of_columns_for_issues);
            imageWidth = imageWidth * 75 / 100; // 0.75 scale
        }
        // Height is width times the golden ratio, truncated; for example 305 * 1.618 gives 493.
        int imageHeight = (int) (imageWidth * 1.6180339887);
        coverImageView.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));

        // Leaves room for the cover and 45dp of margins inside the card. Trial, price and action
        // are measured unbounded, so long text there is not limited to this width.
        final int offerWidth = cardWidth - coverImageView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 45); // 45 dp is a margin
        selectedOfferTitleTextView.measure(MeasureSpec.makeMeasureSpec(offerWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            trialPeriodTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        priceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        actionTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        final int lastIssueWidth = cardWidth * 9 / 10;
        lastIssueTextView.measure(MeasureSpec.makeMeasureSpec(lastIssueWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Matches the vertical stack that onLayout builds: offer title, 15dp, price, 15dp, action,
        // giving 30dp of gaps. The trial line adds its height plus its own 5dp gap. onLayout
        // repeats this sum, so both must change together.
        int textHeight = selectedOfferTitleTextView.getMeasuredHeight() + priceTextView.getMeasuredHeight() + actionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30);
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            textHeight = textHeight + trialPeriodTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 5);
        }
        // The taller of cover and text block is enlarged by 30%, truncated. For example, a cover
        // of 493 and text of 300 give 493*13/10 = 640. The last-issue height plus 15dp is then
        // added below that.
        int cardHeight = Math.max(coverImageView.getMeasuredHeight(), textHeight);
        cardHeight = cardHeight * 13 / 10;
        cardHeight += lastIssueTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);

        cardView.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cardHeight, MeasureSpec.EXACTLY));

        if (offersView.getVisibility() == VISIBLE) {
            // The offers column takes the card's exact width and as much height as its rows and
            // spacers need.
            offersView.measure(MeasureSpec.makeMeasureSpec(cardView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // 30dp of the 42dp is the 15dp above the title plus the 15dp between title and card used
        // by onLayout. The 7dp added for offers is the gap onLayout puts above the column.
        int finalHeight = titleTextView.getMeasuredHeight() + cardView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 42);
        if (offersView.getVisibility() == VISIBLE) {
            finalHeight += offersView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 7);
        }
        final int widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        final int heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Positions follow the order of this method. Later children read getBottom, getLeft and
     * getRight from children already laid out here, so moving a block earlier breaks those reads.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        int centerTitleTopMargin = 15;
        // Centres the title horizontally, 15dp below the top of this view.
        int centerTitleLeftAbsis = (width - titleTextView.getMeasuredWidth()) / 2;
        int centerTitleTopAbsis = Utils.convertDpToPx(getContext(), centerTitleTopMargin);
        int centerTitleRightAbsis = centerTitleLeftAbsis + titleTextView.getMeasuredWidth();
        int centerTitleBottomAbsis = centerTitleTopAbsis + titleTextView.getMeasuredHeight();
        titleTextView.layout(centerTitleLeftAbsis, centerTitleTopAbsis, centerTitleRightAbsis, centerTitleBottomAbsis);

        int cardCenterAbsis = (width - cardView.getMeasuredWidth()) / 2;
        int cardTopMargin = 15;
        int cardTopAbsis = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), cardTopMargin);
        int cardRightAbsis = cardCenterAbsis + cardView.getMeasuredWidth();
        int cardBottomAbsis = cardTopAbsis + cardView.getMeasuredHeight();
        cardView.layout(cardCenterAbsis, cardTopAbsis, cardRightAbsis, cardBottomAbsis);

        int lastIssueLeftAbsis = (width - lastIssueTextView.getMeasuredWidth()) / 2;
        int lastIssueRightAbsis = lastIssueLeftAbsis + lastIssueTextView.getMeasuredWidth();
        // The last-issue line is a sibling of the card, not its child, but it is placed inside the
        // card's bounds, centred, with its bottom 15dp above the card's bottom.
        int lastIssueBottomAbsis = cardView.getBottom() - Utils.convertDpToPx(getContext(), 15);
        int lastIssueTopAbsis = lastIssueBottomAbsis - lastIssueTextView.getMeasuredHeight();

        lastIssueTextView.layout(lastIssueLeftAbsis, lastIssueTopAbsis, lastIssueRightAbsis, lastIssueBottomAbsis);
        //        Gold Number
        final double goldNumber = 0.381966011231047;
        int coverViewTopAbsis;
        int coverViewBottomAbsis;
        final int percentage = 5;
        // The 5% margin is taken from the full item width, not the card width, and is used both
        // before and after the cover.
        int horizontalMargin = width * percentage / 100; // 5 % margin

        int coverViewLeftAbsis = cardView.getLeft() + horizontalMargin;
        // Centres the cover in the card's height minus the last-issue line and a 20dp allowance.
        // For example, with card 740, cover 493, last issue 50 and 20dp = 60px: (740-493-50-60)/2
        // = 68 from the card's top.
        coverViewTopAbsis = (cardView.getMeasuredHeight() - coverImageView.getMeasuredHeight() - lastIssueTextView.getMeasuredHeight() - Utils.convertDpToPx(getContext(), 20)) / 2;
        coverViewTopAbsis = cardView.getTop() + coverViewTopAbsis;
        int coverViewRightAbsis = coverViewLeftAbsis + coverImageView.getMeasuredWidth();

        coverViewBottomAbsis = coverViewTopAbsis + coverImageView.getMeasuredHeight();

        coverImageView.layout(coverViewLeftAbsis, coverViewTopAbsis, coverViewRightAbsis, coverViewBottomAbsis);

        // Same sum as in onMeasure, so the block placed here has the height that the card was
        // sized for.
        int textHeight = selectedOfferTitleTextView.getMeasuredHeight() + priceTextView.getMeasuredHeight() + actionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30);
        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            textHeight = textHeight + trialPeriodTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 5);
        }
        int selectedOfferLeftAbsis = coverImageView.getRight() + horizontalMargin;
        // Centres the text block on the line at 0.382 of the card's height. For example,
        // 740*0.381966 gives 282, and minus 300/2 the block's top is 132 below the card's top.
        int selectedOfferTopAbsis = cardView.getTop() + (int) (cardView.getMeasuredHeight() * goldNumber) - textHeight / 2;

        int selectedOfferRightAbsis = selectedOfferLeftAbsis + selectedOfferTitleTextView.getMeasuredWidth();
        int selectedOfferBottomAbsis = selectedOfferTopAbsis + selectedOfferTitleTextView.getMeasuredHeight();

        selectedOfferTitleTextView.layout(selectedOfferLeftAbsis, selectedOfferTopAbsis, selectedOfferRightAbsis, selectedOfferBottomAbsis);

        if (trialPeriodTextView.getVisibility() == VISIBLE) {
            int offerTrialPeriodLeftAbsis = selectedOfferTitleTextView.getLeft();
            int offerTrialPeriodSpaceBetweenOfferTitleText = 5;
            int offerTrialPeriodTopAbsis = selectedOfferTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), offerTrialPeriodSpaceBetweenOfferTitleText);
            int offerTrialPeriodRightAbsis = offerTrialPeriodLeftAbsis + trialPeriodTextView.getMeasuredWidth();
            int offerTrialPeriodBottomAbsis = offerTrialPeriodTopAbsis + trialPeriodTextView.getMeasuredHeight();
            trialPeriodTextView.layout(offerTrialPeriodLeftAbsis, offerTrialPeriodTopAbsis, offerTrialPeriodRightAbsis, offerTrialPeriodBottomAbsis);
        }

        int spaceHeightBetweenOfferTextAndPriceText = 15;
        // The price goes 15dp below whichever of the offer title and the trial line has the lower
        // bottom.
        int priceTextTopMargin = Math.max(selectedOfferTitleTextView.getBottom(), trialPeriodTextView.getBottom()) + Utils.convertDpToPx(getContext(), spaceHeightBetweenOfferTextAndPriceText);
        int priceTextLeftAbsis = selectedOfferTitleTextView.getLeft();
        int priceTextRightAbsis = priceTextLeftAbsis + priceTextView.getMeasuredWidth();
        int priceTextBottomAbsis = priceTextTopMargin + priceTextView.getMeasuredHeight();
        priceTextView.layout(priceTextLeftAbsis, priceTextTopMargin, priceTextRightAbsis, priceTextBottomAbsis);

        int spaceHeightBetweenPriceTextAndActionButton = 15;
        int actionButtonLeftAbsis = selectedOfferTitleTextView.getLeft();
        // The action button sits 15dp under the price. Together with the 5dp and 15dp gaps above,
        // this totals the 30dp or 35dp counted in textHeight.
        int actionButtonTopMargin = priceTextView.getBottom() + Utils.convertDpToPx(getContext(), spaceHeightBetweenPriceTextAndActionButton);
        int actionButtonRightAbsis = actionButtonLeftAbsis + actionTextView.getMeasuredWidth();
        int actionButtonBottomAbsis = actionButtonTopMargin + actionTextView.getMeasuredHeight();
        actionTextView.layout(actionButtonLeftAbsis, actionButtonTopMargin, actionButtonRightAbsis, actionButtonBottomAbsis);

        if (offersView.getVisibility() == VISIBLE) {
            int offersViewTopMargin = 7;
            // Centres the offers column horizontally and places it 7dp under the card, the same
            // 7dp reserved in onMeasure.
            int offersViewLeftAbsis = (width - offersView.getMeasuredWidth()) / 2;
            int offersViewTopAbsis = cardView.getBottom() + Utils.convertDpToPx(getContext(), offersViewTopMargin);
            int offersViewRightAbsis = offersViewLeftAbsis + offersView.getMeasuredWidth();
            int offersViewBottomAbsis = offersViewTopAbsis + offersView.getMeasuredHeight();
            offersView.layout(offersViewLeftAbsis, offersViewTopAbsis, offersViewRightAbsis, offersViewBottomAbsis);
        }
    }
}
