/*
 * Produces a blurred bitmap of a view. It renders the view at its measured size into a bitmap,
 * lightens it, then blurs it into a new bitmap with RenderScript's intrinsic Gaussian blur.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

public class FastBlur {

    /**
     * Takes a screenshot of the given view and returns a blurred copy of it.
     */
    public static Bitmap blur(View view) {
        return blur(view.getContext(), getScreenshot(view));
    }

    /**
     * Radius 25 is the largest value ScriptIntrinsicBlur accepts. The input bitmap is recycled
     * after the copy, so only the returned bitmap stays usable.
     */
    private static Bitmap blur(Context context, Bitmap sentBitmap) {
        Bitmap blurredBitmap = Bitmap.createBitmap(sentBitmap.getWidth(), sentBitmap.getHeight      (), Bitmap.Config.ARGB_4444);

        RenderScript renderScript   = RenderScript.create(context);
        ScriptIntrinsicBlur gblur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript   ));

        Allocation input = Allocation.createFromBitmap(renderScript   , sentBitmap);
        Allocation output = Allocation.createFromBitmap(renderScript   , blurredBitmap);

        gblur.setRadius  (25f   );
        gblur.setInput(input  );
        gblur.forEach (output  );

        output.copyTo(blurredBitmap    );
        renderScript.destroy ();
        sentBitmap.recycle();

        return blurredBitmap    ;
    }

    private static  Bitmap getScreenshot      (View v    ) {
        Bitmap b = Bitmap.createBitmap  (v.getMeasuredWidth (), v.getMeasuredHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(b) ;
        v.draw(c);

        Paint maskPaint = new Paint (   );
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Redraws the bitmap over itself through SRC_IN so only the drawn pixels change; the
        // filter keeps each channel and adds 0x22 to red, green and blue, which lightens the
        // image.
        LightingColorFilter filter = new LightingColorFilter     (0xFFFFFFFF, 0x222222);
        maskPaint.setColorFilter(filter   );
        c.drawBitmap   (b, 0, 0, maskPaint);
        return b;
    }
}
