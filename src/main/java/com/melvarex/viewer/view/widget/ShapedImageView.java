package com.melvarex.viewer.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import androidx.appcompat.widget.AppCompatImageView;

import com.melvarex.viewer.model.PlacementZone.ZoneShape;

import java.util.ArrayList;
import java.util.List;

/**
 * ImageView drawn through the shape of its enrichment zone (oval or custom curve).
 * <p>
 * INSIDE keeps the image (and the shape colour) inside the shape, OUTSIDE keeps the image outside of it,
 * so that a rectangular view covered by the page zone looks shaped.
 * Curve points are fractions (0..1) of the view size; the control points of a point shape the segment ending at it.
 */
public class ShapedImageView extends AppCompatImageView {

    public enum DrawDirection {
        INSIDE,
        OUTSIDE
    }

    private final List<CurvePoint> pointFactorsList = new ArrayList<>();
    private final Path shapePath = new Path();
    private DrawDirection drawDirection = DrawDirection.INSIDE;
    private ZoneShape zoneShape = ZoneShape.RECTANGLE;
    private int shapeColor = Color.TRANSPARENT;

    public ShapedImageView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setDrawShapeDirection(DrawDirection drawDirection) {
        this.drawDirection = drawDirection;
        invalidate();
    }

    public void setZoneShape(ZoneShape zoneShape) {
        this.zoneShape = zoneShape;
        invalidate();
    }

    public void addPointFactorsList(List<CurvePoint> pointFactorsList) {
        this.pointFactorsList.addAll(pointFactorsList);
        invalidate();
    }

    public void drawShapeWithBackgroundColor(int color) {
        shapeColor = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!buildShapePath(getWidth(), getHeight())) {
            super.onDraw(canvas);
            return;
        }

        int saveCount = canvas.save();
        canvas.clipPath(shapePath);
        if (drawDirection == DrawDirection.INSIDE) {
            canvas.drawColor(shapeColor);
        }
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    /**
     * Builds the shape for a view of the given size.
     *
     * @return false when the image is drawn unclipped (rectangle, or a custom shape without points)
     */
    private boolean buildShapePath(int width, int height) {
        shapePath.reset();
        if (zoneShape == ZoneShape.OVAL) {
            shapePath.addOval(new RectF(0, 0, width, height), Path.Direction.CW);
        } else if (zoneShape == ZoneShape.CUSTOM && !pointFactorsList.isEmpty()) {
            PointF start = pointFactorsList.get(0).getMainPoint();
            shapePath.moveTo(start.x * width, start.y * height);
            for (int i = 1; i <= pointFactorsList.size(); i++) {
                // The last segment closes the shape on the first point
                CurvePoint point = pointFactorsList.get(i % pointFactorsList.size());
                PointF main = point.getMainPoint();
                PointF first = point.getFirstControlPoint();
                PointF second = point.getSecondControlPoint();
                if (first != null && second != null) {
                    shapePath.cubicTo(first.x * width, first.y * height, second.x * width, second.y * height, main.x * width, main.y * height);
                } else if (first != null) {
                    shapePath.quadTo(first.x * width, first.y * height, main.x * width, main.y * height);
                } else {
                    shapePath.lineTo(main.x * width, main.y * height);
                }
            }
            shapePath.close();
        } else {
            return false;
        }

        shapePath.setFillType(drawDirection == DrawDirection.OUTSIDE ? Path.FillType.INVERSE_WINDING : Path.FillType.WINDING);
        return true;
    }
}
