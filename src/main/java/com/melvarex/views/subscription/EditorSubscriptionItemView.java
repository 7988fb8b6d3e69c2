/*
 * Card-style list row that shows either a period label or a rubric name with an issue count,
 * chosen by the view type of the adapter object it is filled from. Every constructor inflates the
 * child layout and styles the card. onMeasure and onLayout position the children by hand: the left
 * text is vertically centred at a 10 dp inset, and the count is right-aligned.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.card.MaterialCardView;

public class EditorSubscriptionItemView extends MaterialCardView {

    private TextView periodTextView;
    private TextView rubricNameTextView;
    private TextView issueCountTextView;

    /**
     * Plain data holder; only the fields that match viewType are read.
     */
    public static class EditorSubscriptionItemViewAdapter {

        public ViewType viewType;

        public String period;
        public String rubricName;
        public String issueCount;
    }

    public enum ViewType {
        PERIOD, ISSUE_COUNT
    }

    public EditorSubscriptionItemView(Context context) {
        super(context);
        initView();
    }

    public EditorSubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EditorSubscriptionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.editor_subscription_item_layout,
                this, true);

        periodTextView = findViewById(R.id.period_text_view);
        rubricNameTextView = findViewById(R.id.rubric_name_text_view);
        issueCountTextView = findViewById(R.id.issue_count_text_view);

        setCardBackgroundColor(Color.WHITE);
        setCardElevation(Utils.convertDpToPx(getContext(), 1));
    }

    /**
     * Views are only switched to visible here and none are hidden. A null viewType changes
     * nothing.
     */
    public void fillViewWithData(EditorSubscriptionItemViewAdapter editorSubscriptionItemAdapter) {
        final EditorSubscriptionItemViewAdapter data = editorSubscriptionItemAdapter;
        if (data.viewType == ViewType.PERIOD) {
            periodTextView.setVisibility(View.VISIBLE);
            periodTextView.setText(data.period);
        } else if (data.viewType == ViewType.ISSUE_COUNT) {
            rubricNameTextView.setVisibility(View.VISIBLE);
            rubricNameTextView.setText(data.rubricName);

            issueCountTextView.setVisibility(View.VISIBLE);
            issueCountTextView.setText(data.issueCount);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int optimalWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height comes from the view's minimum height rather than from the parent, so a minimum
        // height of 0 gives a zero-height card.
        int optimalHeight = getMinimumHeight();

        periodTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        issueCountTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The rubric name may wrap but is capped at the width minus twice the count's width. For
        // example, a 1000 px row with a 120 px count leaves 760 px.
        rubricNameTextView.measure(MeasureSpec.makeMeasureSpec(
                optimalWidth - issueCountTextView.getMeasuredWidth() * 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(optimalWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(optimalHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // Period and rubric share the same left slot because only one of them is filled for a
        // given type. Each is centred vertically: a height of 100 with text 40 tall gives a top of
        // 30.
        int left = Utils.convertDpToPx(getContext(), 10);
        int top = (height - periodTextView.getMeasuredHeight()) / 2;
        int right = left + periodTextView.getMeasuredWidth();
        int bottom = top + periodTextView.getMeasuredHeight();
        periodTextView.layout(left, top, right, bottom);

        left = Utils.convertDpToPx(getContext(), 10);
        top = (height - rubricNameTextView.getMeasuredHeight()) / 2;
        right = left + rubricNameTextView.getMeasuredWidth();
        bottom = top + rubricNameTextView.getMeasuredHeight();
        rubricNameTextView.layout(left, top, right, bottom);

        // The count is pinned 10 dp from the right edge.
        right = width - Utils.convertDpToPx(getContext(), 10);
        left = right - issueCountTextView.getMeasuredWidth();
        top = (height - issueCountTextView.getMeasuredHeight()) / 2;
        bottom = top + issueCountTextView.getMeasuredHeight();
        issueCountTextView.layout(left, top, right, bottom);
    }

}
