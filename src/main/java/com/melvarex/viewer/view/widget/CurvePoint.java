package com.melvarex.viewer.view.widget;

import android.graphics.PointF;

/** Implements the quadratic and cubic points of a curve <i>P</i> */
public class CurvePoint {

    /**
     * Stays null unless set by a constructor. A null second control point marks a quadratic or
     * plain point.
     */
    private PointF controlPointOne, controlPointTwo;
    /**
     * PointF objects are kept as given, not copied, so later changes by the caller show here.
     */
    private final PointF mainPoint;

    // Main point without control points
    public CurvePoint(PointF mainPoint) {
        this.mainPoint = mainPoint;
    }

    // Quadratic curve point
    public CurvePoint(PointF mainPoint, PointF controlPointOne) {
        this.mainPoint = mainPoint;
        this.controlPointOne = controlPointOne;
    }

    // Cubic curve point
    public CurvePoint(PointF mainPoint, PointF controlPointOne, PointF controlPointTwo) {
        this.mainPoint = mainPoint;
        this.controlPointOne = controlPointOne;
        this.controlPointTwo = controlPointTwo;
    }

    public PointF getMainPoint() {
        return mainPoint;
    }

    // <i>P^1<i/>
    public PointF getFirstControlPoint() {
        return controlPointOne;
    }

    public PointF getSecondControlPoint() {
        return controlPointTwo;
    }

}
