package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.OverScroller;

import java.util.NoSuchElementException;

/**
 * OverScroller that adds up scroll offsets in xScroll and yScroll. It keeps a zoom scale between
 * MIN_SCALE and MAX_SCALE and fixes one scroll direction per gesture.
 */
public class DirectionalScroller extends OverScroller {

    // Current layout scale
    private float currentScale;
    private static final float MAX_SCALE = 15.0f;
    public static final float MIN_SCALE = 1.0f;
    private boolean isUserInteracting, isScaling;
    private ScrollDirection scrollDirection;
    private int scrollerLastX, scrollerLastY;
    // Latest scale focus X-point on the screen
    private float lastScaleFocusX;
    // Latest scale focus Y-point on the screen
    private float lastScaleFocusY;

    // The scroller with layout scrolling and scaling coordinates
    public int xScroll, yScroll;

    public enum ScrollDirection {VERTICAL, HORIZONTAL, DIAGONAL, NONE}
    // Allowed slope threshold between vertical and horizontal scrolling.
    private static final float VERTICAL_SLOPE_THRESHOLD = 2f;
    // Allowed slope threshold between horizontal and vertical scrolling.
    private static final float HORIZONTAL_SLOPE_THRESHOLD = 0.5f;

    public enum MovingDirection {DIAGONALLY, LEFT, RIGHT, UP, DOWN, NONE}


    public DirectionalScroller(Context context) {
        super(context);

        // Friction above the platform default makes flings stop sooner.
        setFriction(0.04f);
        setCurrentScale(MIN_SCALE);
        scrollDirection = ScrollDirection.NONE;

    }

    public float getCurrentScale() {
        return currentScale;
    }

    public void setCurrentScale(float currentScale) {
        this.currentScale = currentScale;
    }

    public ScrollDirection getScrollDirection() {
        return scrollDirection;
    }

    // Detects the scrolling direction
    public void updateScrollDirection(float diffX, float diffY) {
        // The direction stays fixed until resetScrollDirection.
        if (scrollDirection != ScrollDirection.NONE) {
            //If the scroll direction has been initialised then don't modify it.
            return;
        }

        // With diffX 0 the slope is Infinity, which counts as VERTICAL. With both diffs 0 it is
        // NaN, which fails every comparison and counts as DIAGONAL.
        float slope = Math.abs(diffY) / Math.abs(diffX);
        // Slow gestures use a narrower diagonal band (0.75 to 1.5) than fast ones (0.5 to 2). For
        // example, a slope of 1.8 is VERTICAL when slow and DIAGONAL when fast.
        boolean slow = Math.abs(getCurrVelocity()) < 2000.0f;
        float horizontalSloppiness = slow ? 0.75f : HORIZONTAL_SLOPE_THRESHOLD;
        float verticalSloppiness = slow ? 1.5f : VERTICAL_SLOPE_THRESHOLD;

        if (slope > verticalSloppiness) {
            //vertical
            scrollDirection = ScrollDirection.VERTICAL;
        } else if (slope < horizontalSloppiness) {
            //horizontal
            scrollDirection = ScrollDirection.HORIZONTAL;
        } else {
            //diagonal
            scrollDirection = ScrollDirection.DIAGONAL;
        }
    }

    // We need to reset the scroll direction to let a new one be set.
    public void resetScrollDirection() {
        scrollDirection = ScrollDirection.NONE;
    }

    public boolean isScaling() {
        return isScaling;
    }

    public void setScaling(boolean scaling) {
        isScaling = scaling;
    }

    public boolean isUserInteracting() {
        return isUserInteracting;
    }

    public void setUserInteracting(boolean userInteracting) {
        isUserInteracting = userInteracting;
    }

    // Updates the layout scrolling (X and Y) coordinates
    public void updateScrollCoordinates() {
        computeScrollOffset();
        int newX = getCurrX();
        int newY = getCurrY();
        // Only the change since the last call is added. Example: currX 30 then 45 adds 30, then
        // 15.
        xScroll += (newX - scrollerLastX);
        yScroll += (newY - scrollerLastY);
        scrollerLastX = newX;
        scrollerLastY = newY;
    }

    // This method resets the scroller coordinates to start a new scrolling
    public void resetScrollerLastCoordinates() {
        // Call this when a new scroll or fling starts from 0. Otherwise the first delta is
        // measured from the previous gesture's end.
        scrollerLastX = scrollerLastY = 0;
    }

    public Rect getScrollBounds(View view, View childView) {
        // Bounds for the child's rectangle with the current scroll offset applied.
        return getScrollBounds(view, childView.getLeft() + xScroll, childView.getTop() + yScroll, childView.getLeft() + childView.getMeasuredWidth() + xScroll, childView.getTop() + childView.getMeasuredHeight() + yScroll);
    }

    public Rect getScrollBounds(View view, int l, int t, int r, int b) {
        //Let's calculate the maximum allowed horizontal scrolling (xMin and xMax) and vertical scrolling (yMin and yMax)
        int xMin = view.getWidth() - r;
        int xMax = -l;
        int yMin = view.getHeight() - b;
        int yMax = -t;

        // Content smaller than the view collapses to one centring offset. Example: l = 100, r =
        // 900, width 1080 gives 180 and -100, which both become 40.
        if (xMin > xMax) {
            xMin = (xMin + xMax) / 2;
            xMax = xMin;
        }

        if (yMin > yMax) {
            yMin = (yMin + yMax) / 2;
            yMax = yMin;
        }

        return new Rect(xMin, yMin, xMax, yMax);
    }

    public MovingDirection directionOfTravel(float xVel, float yVel) {
        // One component must be more than twice the other to count as a straight move. For
        // example, (300, 100) is RIGHT and (300, 200) is DIAGONALLY.
        if (Math.abs(xVel) > Math.abs(yVel) * 2) return xVel > 0 ? MovingDirection.RIGHT : MovingDirection.LEFT;
        if (Math.abs(yVel) > Math.abs(xVel) * 2) return yVel > 0 ? MovingDirection.DOWN : MovingDirection.UP;
        return MovingDirection.DIAGONALLY;
    }

    public boolean withinBoundsInDirectionOfTravel(Rect bounds, float velX, float velY) {
        switch (directionOfTravel(velX, velY)) {
            case DIAGONALLY:
                return bounds.contains(0, 0);
            case LEFT:
                return bounds.left <= 0;
            case RIGHT:
                return bounds.right >= 0;
            case UP:
                return bounds.top <= 0;
            case DOWN:
                return bounds.bottom >= 0;
        }
        // Never reached, because directionOfTravel never returns NONE.
        throw new NoSuchElementException();
    }

    // Scales the view with the passed zoom factor; while maintaining the focus to the center of the current view.
    public void scaleViewFromFocusPoint(View view, float zoom, float scaleFocusX, float scaleFocusY) {
        if (view == null) return;

        //Store a reference to the previous state before we change current scale.
        float prevScale = currentScale;
        // Example: scale 14 with zoom 1.2 gives 16.8, which is clamped to 15, so scaleFactor is
        // about 1.07, not 1.2.
        currentScale = Math.min(Math.max(zoom * currentScale, MIN_SCALE), MAX_SCALE);
        // prevScale is at least 1 as long as setCurrentScale is only given values of 1 or more.
        float scaleFactor = currentScale / prevScale;

        // get the offset of the focus coordinates (x and y) in the child view
        int focusX = Math.round(scaleFocusX - (view.getLeft() + xScroll));
        int focusY = Math.round(scaleFocusY - (view.getTop() + yScroll));

        // This keeps the focus point fixed on screen. Example: a focus 100 px into the child with
        // factor 2 moves xScroll by -100.
        xScroll = (int) (xScroll + (focusX - (focusX * scaleFactor)));
        yScroll = (int) (yScroll + (focusY - (focusY * scaleFactor)));

        // Adjust the value of the last scale focus
        if (lastScaleFocusX >= 0) {
            xScroll = (int) (xScroll + (scaleFocusX - lastScaleFocusX));
        }
        if (lastScaleFocusY >= 0) {
            yScroll = (int) (yScroll + (scaleFocusY - lastScaleFocusY));
        }

        lastScaleFocusX = scaleFocusX;
        lastScaleFocusY = scaleFocusY;
    }

    public void resetLastScaleFocus() {
        lastScaleFocusX = lastScaleFocusY = -1;
    }

}
