/*
 * A white card row, raised 1dp, showing a rubric name at the left and a document count at the
 * right, each centered vertically and inset by 10dp. Each constructor inflates the row layout into
 * the card and finds the two text views. fillViewWithData then copies the two strings from the
 * plain holder class in. The row's height comes from the view's minimum height, not from its
 * contents.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.card.MaterialCardView;

public class CorporateAccountItemView extends MaterialCardView {
    private TextView rubricNameTextView;
    private TextView documentCountTextView;

    public CorporateAccountItemView(@NonNull Context context) {
        super(context);

        initView();
    }

    public CorporateAccountItemView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public CorporateAccountItemView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    /**
     * Called from every constructor, so the text views exist before fillViewWithData can run.
     */
    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.corporate_account_item_layout, this, true);

        rubricNameTextView = findViewById(R.id.rubric_name_text_view);
        documentCountTextView = findViewById(R.id.document_count_text_view);

        this.setCardBackgroundColor(Color.WHITE);
        this.setCardElevation(Utils.convertDpToPx(getContext(), 1));
    }

    public void fillViewWithData(CorporateAccountItemViewAdapter adapter) {
        rubricNameTextView.setText(adapter.rubricName);
        // documentCount is a String, so it is shown as literal text.
        documentCountTextView.setText(adapter.documentCount);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height ignores both the height spec and the children; a minimum height of zero gives a
        // zero-height row.
        int height = this.getMinimumHeight();

        int documentCountSpacingSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        documentCountTextView.measure(documentCountSpacingSpec, documentCountSpacingSpec);

        // The name may use the width minus twice the count's width; for example, a 400px row with
        // a 40px count leaves at most 320px. The 10dp insets are not subtracted.
        int rubricNameTextViewSpec = MeasureSpec.makeMeasureSpec(width - 2 * documentCountTextView.getMeasuredWidth(), MeasureSpec.AT_MOST);
        rubricNameTextView.measure(rubricNameTextViewSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;

        int rubricNameTextViewLeft = Utils.convertDpToPx(getContext(), 10);
        int rubricNameTextViewTop = (height - rubricNameTextView.getMeasuredHeight()) / 2;
        int rubricNameTextViewRight = rubricNameTextViewLeft + rubricNameTextView.getMeasuredWidth();
        int rubricNameTextViewBottom = rubricNameTextViewTop + rubricNameTextView.getMeasuredHeight();
        rubricNameTextView.layout(rubricNameTextViewLeft, rubricNameTextViewTop, rubricNameTextViewRight, rubricNameTextViewBottom);

        // r - l is the row's own width, so the count ends 10dp before the right edge.
        int documentCountTextViewRight = r - l - Utils.convertDpToPx(getContext(), 10);
        int documentCountTextViewLeft = documentCountTextViewRight - documentCountTextView.getMeasuredWidth();
        int documentCountTextViewTop = (height - documentCountTextView.getMeasuredHeight()) / 2;
        int documentCountTextViewBottom = documentCountTextViewTop + documentCountTextView.getMeasuredHeight();
        documentCountTextView.layout(documentCountTextViewLeft, documentCountTextViewTop, documentCountTextViewRight, documentCountTextViewBottom);
    }

    public static class CorporateAccountItemViewAdapter {
        public String rubricName;
        public String documentCount;
    }
}
