package com.melvarex.viewer.view.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

import com.melvarex.viewer.model.PlacementZone.ZoneShape;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShapedImageViewTest {

    private static Bitmap render(ShapedImageView view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void customShapeInsideIsFilledWithTheZoneColourOnly() {
        ShapedImageView view = new ShapedImageView(RuntimeEnvironment.getApplication());
        view.setDrawShapeDirection(ShapedImageView.DrawDirection.INSIDE);
        view.setZoneShape(ZoneShape.CUSTOM);
        // Triangle: top-left half of the view
        view.addPointFactorsList(Arrays.asList(new CurvePoint(new PointF(0, 0)), new CurvePoint(new PointF(1, 0)), new CurvePoint(new PointF(0, 1))));
        view.drawShapeWithBackgroundColor(Color.BLUE);

        Bitmap bitmap = render(view);
        assertEquals(Color.BLUE, bitmap.getPixel(20, 20));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(90, 90));
    }

    @Test
    public void ovalOutsideKeepsTheImageInTheCornersOnly() {
        ShapedImageView view = new ShapedImageView(RuntimeEnvironment.getApplication());
        view.setDrawShapeDirection(ShapedImageView.DrawDirection.OUTSIDE);
        view.setZoneShape(ZoneShape.OVAL);
        Bitmap page = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.RED);
        view.setImageBitmap(page);

        Bitmap bitmap = render(view);
        assertEquals(Color.RED, bitmap.getPixel(2, 2));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
    }
}
