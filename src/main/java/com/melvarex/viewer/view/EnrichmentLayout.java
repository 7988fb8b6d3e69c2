/*
 * Lays out enrichment views by fractions of its own size and routes taps to them. Each child's
 * zone gives width and height factors, which are applied to the available measure size. It also
 * gives origin factors, which are applied to the laid-out size. Every child must implement
 * PlaceableView for measuring and layout, and be a BaseEnrichmentView for tap routing, since both
 * are reached by unchecked casts. A single tap goes to the topmost visible, enabled child under
 * the point, while a double tap goes to every visible child under it.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class EnrichmentLayout extends ViewGroup {

    public EnrichmentLayout(Context context) {
        super(context);
    }

    public EnrichmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnrichmentLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        int count = this.getChildCount();

        int width;
        int height;
        int widthSpec;
        int heightSpec;

        for (int i = 0; i < count; i++) {
            // Unchecked cast: a child that does not implement PlaceableView throws
            // ClassCastException.
            PlaceableView placeableView = (PlaceableView) this.getChildAt(i);
            // Available width 1000 with widthFactor 0.25 gives 250 px; the height is computed the
            // same way.
            width = Math.round(availableWidth * placeableView.getEnrichmentLayoutZone().getWidthFactor());
            height = Math.round(availableHeight * placeableView.getEnrichmentLayoutZone().getHeightFactor());

            // Zones that round to zero in either dimension are not measured, so the child keeps
            // any earlier measured size.
            if (width != 0 && height != 0) {
                widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

                this.getChildAt(i).measure(widthSpec, heightSpec);
            }

        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = r - l;
        int height = b - t;

        // Place each measured child at the origin of its zone
        int count = this.getChildCount();

        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            PlaceableView placeableView = (PlaceableView) child;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // Children whose measured size is zero in either dimension are not positioned.
            if (childWidth != 0 && childHeight != 0) {

                // Layout width 1000 with originXFactor 0.1 puts the left edge at 100, and height
                // 800 with originYFactor 0.5 puts the top at 400; the child then spans its
                // measured size from there.
                int widthOrigin = Math.round(width * placeableView.getEnrichmentLayoutZone().getOriginXFactor());
                int heightOrigin = Math.round(height * placeableView.getEnrichmentLayoutZone().getOriginYFactor());

                child.layout(widthOrigin, heightOrigin, widthOrigin + child.getMeasuredWidth(), heightOrigin + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Fired when ReaderView receives a tap event.
     * <p>
     * If the event point contains in an enrichment view, this view will eat the event and prevent
     * pass it to the ReaderView for flipping pages.
     *
     * @param e motionEvent
     * @return consumedTap
     */
    public boolean triggerSingleTapEvent(MotionEvent e) {

        int count = this.getChildCount();
        boolean consumedTap = false;
        // Iterates from the last child down, because later children draw on top, so the topmost
        // hit gets the tap and the loop breaks after it.
        for (int i = count - 1; i >= 0; i--) {
            BaseEnrichmentView child = (BaseEnrichmentView) this.getChildAt(i);

            if (child != null) {
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                // The hit box is built from the child's screen position and current size.
                Rect viewRect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());

                if (viewRect.contains((int) e.getX(), (int) e.getY())) {
                    // Hidden or disabled children under the point do not stop the search, so a
                    // view beneath them can still take the tap.
                    if (child.getVisibility() == View.VISIBLE && child.isEnabled()) {

                        child.onSingleTapOccurred();
                        consumedTap = true;
                        break;
                    }
                }
            }
        }

        return consumedTap;
    }

    /**
     * Fired when ReaderView receives a double tap event.
     * <p>
     * If the event point contains in an enrichment view, this view will eat the event and prevent
     * pass it to the ReaderView for flipping pages.
     *
     * @param e motionEvent
     * @return consumedTap
     */
    public boolean triggerDoubleTapEvent(MotionEvent e) {

        int count = this.getChildCount();
        boolean consumedTap = false;
        // Unlike the single tap, there is no break: every visible child under the point gets the
        // double tap, and the result is true if any of them returns true.
        for (int i = 0; i < count; i++) {
            BaseEnrichmentView child = (BaseEnrichmentView) this.getChildAt(i);
            int[] location = new int[2];
            child.getLocationOnScreen(location);
            Rect viewRect = new Rect(location[0], location[1], location[0] + child.getWidth(), location[1] + child.getHeight());

            if (viewRect.contains((int) e.getX(), (int) e.getY())) {
                if (child.getVisibility() == View.VISIBLE) {

                    if (child.onDoubleTapOccurred()) {
                        consumedTap = true;
                    }
                }
            }
        }

        return consumedTap;
    }
}
