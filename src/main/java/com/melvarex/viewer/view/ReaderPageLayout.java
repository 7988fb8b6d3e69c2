/*
 * Stacks a PDF page view with one or two enrichment layouts above it, the second hidden until
 * showRightEnrichmentLayout makes a two-page spread. onMeasure sizes the layouts, either splitting
 * the width in halves whose heights come from the side ratios or giving the left one the full
 * size, and onLayout centers the page vertically and pins the layouts to its top. The trigger
 * methods route tap events down to the visible children. Only the four-argument constructor
 * creates the children; the other leaves them null.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.core.PDFViewerPageView;

public class ReaderPageLayout extends FrameLayout {

    /**
     * Height-to-width ratios for each half, used only while the right layout is visible; left at 0
     * they give that half a zero height.
     */
    private float leftEnrichmentLayoutSideRatio, rightEnrichmentLayoutSideRatio;

    private PDFViewerPageView pdfViewerPageView;

    private EnrichmentLayout leftEnrichmentLayout;
    private EnrichmentLayout rightEnrichmentLayout;

    public ReaderPageLayout(Context context) {
        super(context);
    }

    public ReaderPageLayout(Context context, PDFCore pdfCore, Point patchSize, Bitmap patchBitmap) {
        super(context);
        pdfViewerPageView = new PDFViewerPageView(context, pdfCore, patchSize, patchBitmap);
        addView(pdfViewerPageView);

        leftEnrichmentLayout = new EnrichmentLayout(context);
        addView(leftEnrichmentLayout);
        rightEnrichmentLayout = new EnrichmentLayout(context);
        // Starts hidden, so a new page measures as a single page until showRightEnrichmentLayout
        // is called.
        rightEnrichmentLayout.setVisibility(GONE);
        addView(rightEnrichmentLayout);
    }

    public void setLeftEnrichmentLayoutSideRatio(float enrichmentLayoutSideRatio) {
        this.leftEnrichmentLayoutSideRatio = enrichmentLayoutSideRatio;
    }

    public void setRightEnrichmentLayoutSideRatio(float enrichmentLayoutSideRatio) {
        this.rightEnrichmentLayoutSideRatio = enrichmentLayoutSideRatio;
    }

    public PDFViewerPageView getPageView() {
        return pdfViewerPageView;
    }

    public EnrichmentLayout getLeftEnrichmentLayout() {
        return leftEnrichmentLayout;
    }

    public EnrichmentLayout getRightEnrichmentLayout() {
        return rightEnrichmentLayout;
    }

    public void showRightEnrichmentLayout() {
        rightEnrichmentLayout.setVisibility(VISIBLE);
    }

    public void hideRightEnrichmentLayout() {
        rightEnrichmentLayout.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // FrameLayout measures every child first, including the page view whose size is kept; the
        // enrichment layouts are then measured again with exact sizes below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (rightEnrichmentLayout.getVisibility() == VISIBLE) {
            // Two-page mode: with a 1000 px wide parent and a ratio of 1.4, each layout is 500
            // wide and 700 tall.
            int enrichmentLayoutWidth = parentWidth / 2;
            leftEnrichmentLayout.measure(MeasureSpec.makeMeasureSpec(enrichmentLayoutWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (enrichmentLayoutWidth * leftEnrichmentLayoutSideRatio), MeasureSpec.EXACTLY));
            rightEnrichmentLayout.measure(MeasureSpec.makeMeasureSpec(enrichmentLayoutWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (enrichmentLayoutWidth * rightEnrichmentLayoutSideRatio), MeasureSpec.EXACTLY));
        } else {
            // Single page: the left layout takes the parent's full spec sizes and the ratios are
            // ignored.
            leftEnrichmentLayout.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centers the page vertically: in a 1200 px tall container a 1000 px page gets a 100 px
        // top margin; horizontally the page starts at x 0.
        int marginTop = (bottom - top - pdfViewerPageView.getMeasuredHeight()) / 2;
        pdfViewerPageView.layout(0, marginTop,
                pdfViewerPageView.getMeasuredWidth(),
                marginTop + pdfViewerPageView.getMeasuredHeight());

        int leftEnrichmentLayoutRight = leftEnrichmentLayout.getMeasuredWidth();
        int leftEnrichmentLayoutBottom = marginTop + leftEnrichmentLayout.getMeasuredHeight();

        if (rightEnrichmentLayout.getVisibility() == VISIBLE) {
            leftEnrichmentLayoutRight = leftEnrichmentLayout.getMeasuredWidth();
            // The right layout is aligned with the page view's right edge, not with this
            // container's.
            int rightEnrichmentLayoutLeft = pdfViewerPageView.getMeasuredWidth() - rightEnrichmentLayout.getMeasuredWidth();
            int rightEnrichmentLayoutRight = pdfViewerPageView.getMeasuredWidth();
            int rightEnrichmentLayoutBottom = marginTop + rightEnrichmentLayout.getMeasuredHeight();
            rightEnrichmentLayout.layout(rightEnrichmentLayoutLeft, marginTop,
                    rightEnrichmentLayoutRight, rightEnrichmentLayoutBottom);
        }

        leftEnrichmentLayout.layout(0, marginTop,
                leftEnrichmentLayoutRight, leftEnrichmentLayoutBottom);
    }

    public boolean triggerSingleTapEvent(MotionEvent ev) {
        // Every visible child is offered the tap, even after an earlier one used it, so
        // overlapping children can all react; the result is true if any of them did.
        boolean used = false;
        if (leftEnrichmentLayout != null && leftEnrichmentLayout.getVisibility() == VISIBLE) {
            if (leftEnrichmentLayout.triggerSingleTapEvent(ev)) {
                used = true;
            }
        }
        if (rightEnrichmentLayout != null && rightEnrichmentLayout.getVisibility() == VISIBLE) {
            if (rightEnrichmentLayout.triggerSingleTapEvent(ev)) {
                used = true;
            }
        }
        if (pdfViewerPageView != null && pdfViewerPageView.getVisibility() == VISIBLE) {
            if (pdfViewerPageView.triggerSingleTapEvent(ev)) {
                used = true;
            }
        }
        return used;
    }

    public boolean triggerDoubleTapEvent(MotionEvent ev) {
        // Unlike single taps, double taps reach only the enrichment layouts, never the page view.
        boolean used = false;
        if (leftEnrichmentLayout != null && leftEnrichmentLayout.getVisibility() == VISIBLE) {
            if (leftEnrichmentLayout.triggerDoubleTapEvent(ev)) {
                used = true;
            }
        }
        if (rightEnrichmentLayout != null && rightEnrichmentLayout.getVisibility() == VISIBLE) {
            if (rightEnrichmentLayout.triggerDoubleTapEvent(ev)) {
                used = true;
            }
        }
        return used;
    }

}
