/*
 * An image view that reports itself opaque and can tint its drawable for night reading or build a
 * copy of a bitmap with scaled saturation.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import androidx.appcompat.widget.AppCompatImageView;

public class OpaqueImageView extends AppCompatImageView {

    public OpaqueImageView(Context context) {
        super(context);
    }

    public void activateNightMode() {
        ColorMatrix matrixA = new ColorMatrix();
        matrixA.setSaturation(0);
        ColorMatrix matrixB = new ColorMatrix();
        matrixB.setScale(1f, 0.95f, 0.82f, 1.0f);
        // setConcat(B, A) applies A first: the pixel is turned gray, then its green and blue are
        // scaled down, so a gray of 200 becomes 200, 190, 164, a warm sepia tone.
        matrixA.setConcat(matrixB, matrixA);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrixA);
        // The filter goes on the current drawable only, so an image set after this call is shown
        // unfiltered.
        if (getDrawable() != null) {
            getDrawable().setColorFilter(filter);
        }
    }

    public void deactivateNightMode() {
        if (getDrawable() != null) {
            getDrawable().clearColorFilter();
        }
    }

    public Bitmap applySaturationFilter(Bitmap source, int level) {

        float[] hsv = new float[3];

        // Get the image's width and height
        int width = source.getWidth();
        int height = source.getHeight();

        int[] pixels = new int[width * height];

        // Get pixel array from source
        source.getPixels(pixels, 0, width, 0, 0, width, height);

        int index = 0;

        // Iteration through pixels
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Get current index in 2D-matrix
                index = y * width + x;
                // Convert to HSV
                Color.colorToHSV(pixels[index], hsv);
                // Scale saturation level, clamped to [0, 1]
                hsv[1] *= level;
                hsv[1] = (float) Math.max(0.0, Math.min(hsv[1], 1.0));
                // Take color from HSV space and override the pixel
                pixels[index] = Color.HSVToColor(hsv);
            }
        }

        // Output bitmap
        Bitmap bmOut = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmOut.setPixels(pixels, 0, width, 0, 0, width, height);

        return bmOut;

    }

    @Override
    public boolean isOpaque() {
        return true;
    }

}
