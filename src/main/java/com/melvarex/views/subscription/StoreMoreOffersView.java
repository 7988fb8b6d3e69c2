/*
 * Shows a centered message with a centered action button below it, and forwards button clicks to a
 * weakly held callback. onMeasure sets the button width as a fraction of the available width,
 * shrinking it further on tablets and in landscape, and derives the view height from the two
 * children. onLayout then stacks the children using fixed dp offsets, and both children come from
 * XML and are found in onFinishInflate.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

public class StoreMoreOffersView extends ViewGroup {

    private TextView messageTextView;

    private TextView actionTextView;

    /**
     * The reference is weak, so the host must keep the callback alive itself; once it is
     * collected, clicks do nothing.
     */
    private WeakReference<StoreMoreOffersViewCallback> storeMoreOffersViewCallbackWeakReference;

    public StoreMoreOffersView(Context context) {
        super(context);
    }

    public StoreMoreOffersView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoreMoreOffersView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        messageTextView = findViewById(R.id.message_text_view);
        actionTextView = findViewById(R.id.action_button);
        actionTextView.setOnClickListener(onClickListener);

        // An empty reference lets the click listener call get() before any callback has been set.
        storeMoreOffersViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setStoreMoreOffersViewCallback(StoreMoreOffersViewCallback storeMoreOffersViewCallback) {
        this.storeMoreOffersViewCallbackWeakReference = new WeakReference<>(storeMoreOffersViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        MeasureSpec.getSize(heightMeasureSpec);

        // The message may wrap within 90% of the width, for example at most 900 px of 1000.
        messageTextView.measure(MeasureSpec.makeMeasureSpec(parentWidthSize * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Each division by this constant shrinks the button. For a width of 1000 px, the button is
        // 618 px, or 381 px on a tablet or in landscape, and 235 px on a tablet in landscape.
        int actionButtonWidth = (int) (parentWidthSize / 1.6180339887);
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            actionButtonWidth = (int) (actionButtonWidth / 1.6180339887);
        }

        final int displayOrientation = getResources().getConfiguration().orientation;
        if (displayOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            actionButtonWidth = (int) (actionButtonWidth / 1.6180339887);
        }

        actionTextView.measure(MeasureSpec.makeMeasureSpec(actionButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The 65 dp covers the 25 dp top inset and the 15 dp gap used in onLayout, plus 25 dp left
        // below the button.
        int height = messageTextView.getMeasuredHeight() + actionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 65);

        // Finally: set measured dimensions
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int parentWidth = right - left;

        // Both children are centered horizontally within this view's width.
        int messageTextViewLeft = (parentWidth - messageTextView.getMeasuredWidth()) / 2;
        int messageTextViewTop = Utils.convertDpToPx(getContext(), 25);
        int messageTextViewRight = messageTextViewLeft + messageTextView.getMeasuredWidth();
        int messageTextViewBottom = messageTextViewTop + messageTextView.getMeasuredHeight();
        messageTextView.layout(messageTextViewLeft, messageTextViewTop, messageTextViewRight, messageTextViewBottom);

        int actionTextViewLeft = (parentWidth - actionTextView.getMeasuredWidth()) / 2;
        int actionTextViewTop = messageTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        int actionTextViewRight = actionTextViewLeft + actionTextView.getMeasuredWidth();
        int actionTextViewBottom = actionTextViewTop + actionTextView.getMeasuredHeight();
        actionTextView.layout(actionTextViewLeft, actionTextViewTop, actionTextViewRight, actionTextViewBottom);
    }

    private final OnClickListener onClickListener = v -> {
        // Nothing happens if no callback has been set or the callback has been collected.
        if (storeMoreOffersViewCallbackWeakReference.get() != null) {
            storeMoreOffersViewCallbackWeakReference.get().onActionButtonClicked();
        }
    };

    public interface StoreMoreOffersViewCallback {
        void onActionButtonClicked();
    }

    public static class StoreMoreOffersViewAdapter {

    }
}
