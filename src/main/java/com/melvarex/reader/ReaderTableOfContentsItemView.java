/*
 * Displays one table-of-contents row, which is either a theme header or an entry with a title, a
 * description and a page number, as a custom ViewGroup that measures and places its four inflated
 * TextViews itself. onFinishInflate looks up the children, and fillViewWithData stores the row
 * data and switches which children are visible. onMeasure and onLayout then read that stored data
 * to size and place the children, so fillViewWithData must run before the first measure pass. The
 * nested data class carries one row's values, and the nested holder lets a RecyclerView recycle
 * these views.
 */
package com.melvarex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

/**
 * Subclass of ViewGroup which displays a table of contents item (a theme header, or a title, description and page number).
 *
 */
public class ReaderTableOfContentsItemView extends ViewGroup {

    /**
     * Plain row data: when isHeader is true only theme is shown, otherwise title, description and
     * pageNumber are shown; pageNumber is zero-based and is displayed plus one, and a value of -1
     * or less adds no page-number height in onMeasure.
     */
    public static class ReaderTableOfContentsItemViewAdapter {

        public String description;

        public String title;

        public String theme;

        public boolean isHeader;

        public int pageNumber;
    }

    /**
     * Binds the holder to this view type, so getReaderTableOfContentsItemView can cast itemView
     * back without a type check.
     */
    public static class ReaderTableOfContentsItemViewHolder extends RecyclerView.ViewHolder {

        public ReaderTableOfContentsItemViewHolder(@NonNull final ReaderTableOfContentsItemView readerTableOfContentsItemView) {

            super(readerTableOfContentsItemView);
        }

        public ReaderTableOfContentsItemView getReaderTableOfContentsItemView() {

            return (ReaderTableOfContentsItemView) super.itemView;
        }
    }

    //begin region class members

    private TextView pageNumberTextView;

    private TextView descriptionTextView;

    private TextView titleTextView;

    private TextView themeTextView;

    /**
     * Last data passed to fillViewWithData; onMeasure and onLayout dereference it, so it must be
     * set before the view is measured or laid out.
     */
    private ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter;

    //end region

    //begin region constructor

    public ReaderTableOfContentsItemView(final Context context) {

        super(context);
    }

    public ReaderTableOfContentsItemView(final Context context, final AttributeSet attrs) {

        super(context, attrs);
    }

    public ReaderTableOfContentsItemView(final Context context, final AttributeSet attrs, final int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    //end region

    //begin region  lifecycle

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        // Children are looked up from the inflated layout here, so fillViewWithData only works
        // once inflation has finished.
        themeTextView = findViewById(R.id.theme_text_view);

        titleTextView = findViewById(R.id.title_text_view);

        descriptionTextView = findViewById(R.id.description_text_view);

        pageNumberTextView = findViewById(R.id.page_number_text_view);
    }

    //end region

    //begin region public helper

    public void fillViewWithData(@NonNull final ReaderTableOfContentsItemViewAdapter readerTableOfContentsItemViewAdapter) {

        this.readerTableOfContentsItemViewAdapter = readerTableOfContentsItemViewAdapter;

        // Headers show only the theme on a transparent background, while entries hide the theme
        // and use the panel colour; every child's visibility is set in both branches, so a
        // recycled view that switches kind shows the right children.
        if (readerTableOfContentsItemViewAdapter.isHeader) {

            this.themeTextView.setVisibility(View.VISIBLE);
            this.titleTextView.setVisibility(View.GONE);
            this.descriptionTextView.setVisibility(View.GONE);
            this.pageNumberTextView.setVisibility(View.GONE);

            this.themeTextView.setText(readerTableOfContentsItemViewAdapter.theme);

            setBackgroundResource(android.R.color.transparent);
        }
        else {

            this.themeTextView.setVisibility(View.GONE);
            this.titleTextView.setVisibility(View.VISIBLE);
            this.descriptionTextView.setVisibility(View.VISIBLE);
            this.pageNumberTextView.setVisibility(View.VISIBLE);

            this.titleTextView.setText(readerTableOfContentsItemViewAdapter.title);
            this.descriptionTextView.setText(readerTableOfContentsItemViewAdapter.description);
            // The stored index is zero-based, so a pageNumber of 0 is formatted through
            // page_number as page 1.
            this.pageNumberTextView.setText(String.format(getContext().getString(R.string.page_number), readerTableOfContentsItemViewAdapter.pageNumber + 1));

            // The raw zero-based index, not the displayed number, is attached under view_tag_key
            // so code holding only the view can read which page it points to.
            setTag(R.string.view_tag_key, readerTableOfContentsItemViewAdapter.pageNumber);
            setBackgroundResource(R.color.panels_color);
        }
    }

    //end region

    //begin region ViewGroup inherited methods

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {

        // The row always takes the full width its parent offers; only the height is computed from
        // content.
        int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);

        int desiredHeight = 0;

        if (readerTableOfContentsItemViewAdapter.isHeader) {

            this.themeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

            desiredHeight += themeTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 30);
        }
        else {

            // An empty title or description contributes no height, so rows without them shrink
            // instead of leaving blank gaps.
            if (!Utils.isEmptyString(readerTableOfContentsItemViewAdapter.title)) {

                // Text may wrap within 95% of the width: for a 1000 px row the title is measured
                // at most 950 px wide, matching the 25 px margin onLayout leaves on each side.
                this.titleTextView.measure(MeasureSpec.makeMeasureSpec(95 * desiredWidth / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                desiredHeight += titleTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }

            if (!Utils.isEmptyString(readerTableOfContentsItemViewAdapter.description)) {

                this.descriptionTextView.measure(MeasureSpec.makeMeasureSpec(95 * desiredWidth / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                desiredHeight += descriptionTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }

            if (readerTableOfContentsItemViewAdapter.pageNumber > -1) {

                this.pageNumberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

                desiredHeight += pageNumberTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);
            }
        }

        // Trailing spacing below the last child: a header totals its theme height plus the 30 and
        // 15 spacings, and an entry with all three parts totals their heights plus four 15
        // spacings.
        desiredHeight += Utils.convertDpToPx(getContext(), 15);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(desiredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {

        final int width = right - left;

        final int height = bottom - top;

        // Half of 5% of the width, with integer division: for a width of 1000, 5 * 1000 / 100 / 2
        // gives 25.
        final int margin = 5 * width / 100 / 2;

        if (readerTableOfContentsItemViewAdapter.isHeader) {

            int layoutTop = Utils.convertDpToPx(getContext(), 30);

            int layoutRight = margin + themeTextView.getMeasuredWidth();

            int layoutBottom = layoutTop + themeTextView.getMeasuredHeight();

            themeTextView.layout(margin, layoutTop, layoutRight, layoutBottom);
        }
        else {

            // The title starts one 15 spacing from the top and the description one spacing below
            // the title's bottom, mirroring the spacings added in onMeasure.
            int layoutTop = Utils.convertDpToPx(getContext(), 15);

            int layoutRight = margin + titleTextView.getMeasuredWidth();

            int layoutBottom = layoutTop + titleTextView.getMeasuredHeight();

            titleTextView.layout(margin, layoutTop, layoutRight, layoutBottom);

            //description goes below the title
            layoutTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);

            layoutRight = margin + descriptionTextView.getMeasuredWidth();

            layoutBottom = layoutTop + descriptionTextView.getMeasuredHeight();

            descriptionTextView.layout(margin, layoutTop, layoutRight, layoutBottom);

            //page number in the bottom right corner
            layoutRight = width - margin;

            // The left edge is derived from the measured width so the text ends exactly one margin
            // from the right edge, and its bottom sits one 15 spacing above the row's bottom,
            // anchoring it to the corner whatever height the row was given.
            int layoutLeft = layoutRight - pageNumberTextView.getMeasuredWidth();

            layoutBottom = height - Utils.convertDpToPx(getContext(), 15);

            layoutTop = layoutBottom - pageNumberTextView.getMeasuredHeight();

            pageNumberTextView.layout(layoutLeft, layoutTop, layoutRight, layoutBottom);
        }
    }

    //end region

}
