/*
 * Renders one row of an issue's table of contents: either a section header showing only a theme,
 * or an entry showing a title and a description. It also wraps that row for use in a RecyclerView.
 * fillViewWithData stores the row data and toggles which text views are visible. onMeasure and
 * onLayout then read that same stored data to choose which children to size and where to place
 * them, so fillViewWithData must run before the first measure pass. All children share a left
 * inset of half of 5% of the width and a column up to 95% wide.
 */
package com.melvarex.views.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

public class IssueTableContentsItemView extends ViewGroup {

    private TextView themeTextView;
    private TextView titleTextView;
    private TextView descriptionTextView;

    /**
     * Plain data for one row. isHeader picks whether the theme or the title and description are
     * shown, and the other fields are then ignored.
     */
    public static class IssueTableContentsItemViewAdapter {
        public String theme;
        public String title;
        public String description;
        public boolean isHeader;
    }

    public IssueTableContentsItemView(Context context) {
        super(context);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IssueTableContentsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Last row passed to fillViewWithData. onMeasure and onLayout read it, so it must be set
     * before the view is measured.
     */
    private IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.themeTextView = findViewById(R.id.theme_text_view);
        this.titleTextView = findViewById(R.id.title_text_view);
        this.descriptionTextView = findViewById(R.id.description_text_view);
    }

    public void fillViewWithData(IssueTableContentsItemViewAdapter issueTableContentsItemViewAdapter) {
        this.issueTableContentsItemViewAdapter = issueTableContentsItemViewAdapter;

        // Both branches set all three visibilities, so a recycled view that switches between
        // header and entry never keeps a text view shown from its previous row.
        if (issueTableContentsItemViewAdapter.isHeader) {
            this.themeTextView.setText(issueTableContentsItemViewAdapter.theme);
            this.themeTextView.setVisibility(View.VISIBLE);
            this.titleTextView.setVisibility(View.GONE);
            this.descriptionTextView.setVisibility(View.GONE);
        } else {
            this.titleTextView.setText(issueTableContentsItemViewAdapter.title);
            this.descriptionTextView.setText(issueTableContentsItemViewAdapter.description);
            this.themeTextView.setVisibility(View.GONE);
            this.titleTextView.setVisibility(View.VISIBLE);
            this.descriptionTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = 0;

        if (this.issueTableContentsItemViewAdapter.isHeader) {
            this.themeTextView.measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            );

            // Header height is 30dp above the theme text plus the 15dp added below it. For
            // example, at 2px per dp with a 40px theme this gives 60 + 40 + 30 = 130px.
            heightSize += Utils.convertDpToPx(getContext(), 30)
                    + themeTextView.getMeasuredHeight();
        } else {
            // An empty title or description adds nothing, so an entry with only a description is
            // 15dp + its height + 15dp tall.
            if (!Utils.isEmptyString(this.issueTableContentsItemViewAdapter.title)) {
                // Text may use up to 95% of the width, for example 950px of 1000px. This matches
                // the 25px left inset used in onLayout.
                this.titleTextView.measure(MeasureSpec.makeMeasureSpec(95 * widthSize / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                heightSize += Utils.convertDpToPx(getContext(), 15) + this.titleTextView.getMeasuredHeight();
            }
            if (!Utils.isEmptyString(this.issueTableContentsItemViewAdapter.description)) {
                this.descriptionTextView.measure(MeasureSpec.makeMeasureSpec(95 * widthSize / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                heightSize += Utils.convertDpToPx(getContext(), 15) + this.descriptionTextView.getMeasuredHeight();
            }
        }

        heightSize += Utils.convertDpToPx(getContext(), 15);

        // Width is taken from the parent's spec as given, and height is the sum built above.
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int widthSize = r - l;

        if (issueTableContentsItemViewAdapter.isHeader) {
            // The left inset is half of the 5% margin: a 1000px row gives 50 / 2 = 25px.
            int left = (widthSize * 5 / 100) / 2;
            int top = Utils.convertDpToPx(getContext(), 30);
            int right = left + themeTextView.getMeasuredWidth();
            int bottom = top + themeTextView.getMeasuredHeight();
            themeTextView.layout(left, top, right, bottom);
        } else {
            int left = (widthSize * 5 / 100) / 2;
            int top = Utils.convertDpToPx(getContext(), 15);
            int right = left + titleTextView.getMeasuredWidth();
            int bottom = top + titleTextView.getMeasuredHeight();
            titleTextView.layout(left, top, right, bottom);

            // Without a title, the description moves up to the title's 15dp top so no gap is left.
            // Otherwise it sits 15dp below the title's bottom, matching the height summed in
            // onMeasure.
            int descriptionTop = Utils.isEmptyString(issueTableContentsItemViewAdapter.title)
                    ? top
                    : Utils.convertDpToPx(getContext(), 15) + titleTextView.getBottom();
            int descriptionRight = left + descriptionTextView.getMeasuredWidth();
            int descriptionBottom = descriptionTop + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(left, descriptionTop, descriptionRight, descriptionBottom);
        }
    }

    /**
     * The constructor only accepts an IssueTableContentsItemView, so the getter's cast always
     * matches the stored item view.
     */
    public static class IssueTableContentsItemViewHolder extends RecyclerView.ViewHolder {
        public IssueTableContentsItemViewHolder(IssueTableContentsItemView itemView) {
            super(itemView);
        }

        public IssueTableContentsItemView getIssueTableContentsItemView() {
            return (IssueTableContentsItemView) this.itemView;
        }
    }
}
