package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.AspectRatioImageView;

/**
 * The TwinView corresponds to the little window on which a low res version
 * of the current page is displayed, with a rectangle displaying the portion of the page currently viewed.
 *
 */
public class TwinView extends AspectRatioImageView {

    //begin region class members

    private RectF visibleRectangle;

    private final RectF[] darkRectangles;

    private final Paint semitransparentPaint = new Paint();

    private final Paint bordersPaint;

    private final AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;

    private boolean isViewAnimating;

    private static final int ANIMATION_DURATION = 300;

    private static final double TRANSPARENCY = 0.6;

    private static final float VIEW_ALPHA = 0.9F;

    //end region

    //begin region constructor

    public TwinView(final Context context, final AttributeSet attrs) {

        super(context, attrs);

        final int color = ContextCompat.getColor(context, R.color.panel_back_color);

        semitransparentPaint.setColor(color);

        // An opacity of 1 - 0.6 = 0.4 becomes roughly 102 out of 255, with the cast truncating.
        final int intTransparency = (int) (255 * (1 - TRANSPARENCY));

        semitransparentPaint.setAlpha(intTransparency);

        darkRectangles = new RectF[4]; // we draw 4 semitransparent rectangles over the picture to highlight the part visible

        for (int i = 0; i < darkRectangles.length; i++) {
            darkRectangles[i] = new RectF();
        }

        bordersPaint = new Paint();
        
        bordersPaint.setColor(color);
        
        bordersPaint.setStrokeWidth(Utils.convertDpToPx(getContext(), 2));
        
        bordersPaint.setStyle(Paint.Style.STROKE);

        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        // We rotate that twin in landscape
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRotationY(30);
        }

        setVisibility(VISIBLE);
        setAlpha(VIEW_ALPHA);
    }

    //end region

    //begin region protected helper

    void setThumbBitmap(final Bitmap bitmap) {

        // A null or recycled bitmap is ignored, and the previous image stays.
        if (bitmap != null && !bitmap.isRecycled())
            setImageBitmap(bitmap);
    }

    void drawVisibleRectangleOnJoystick(final RectF visibleRectangle) {

        // The rectangle is stored as given, so later changes by the caller show up on the next
        // draw.
        this.visibleRectangle = visibleRectangle;

        invalidate();
    }

    //end region

    //begin region  ViewGroup inherited methods

    @Override
    protected void onDraw(final Canvas myCanvas) {

        if (getDrawable() == null) {
            return;
        }

        // This cast requires the drawable to be a BitmapDrawable; any other drawable type throws
        // here.
        Bitmap drawableBitmap = ((BitmapDrawable) this.getDrawable()).getBitmap();

        // A recycled bitmap is not drawn, but the overlay below is still painted.
        if (drawableBitmap != null && !drawableBitmap.isRecycled()) {

            super.onDraw(myCanvas);
        }

        float finalLeftPct, finalRightPct; // visible part as fractions of the view width
        float finalTopPct, finalBottomPct; // same with height

        if (visibleRectangle == null) return;

        // The rectangle holds fractions of the view size, not pixels. For example, a left of 0.25
        // on a 400 px wide view gives 100 px.
        finalLeftPct = visibleRectangle.left;
        finalRightPct = visibleRectangle.right;
        finalTopPct = visibleRectangle.top;
        finalBottomPct = visibleRectangle.bottom;

        // we draw 4 dark-semitransparent rectangles, which will result in a view
        // more dark everywhere, except where the page is visible, and so making the page visible
        // Dealing with percentages to know where to draw (every rect here is left top right bottom, so it's not the
        // same order as a real rectangle : it is built from the 4 sides, not width and height)

        float finalLeft = getMeasuredWidth() * finalLeftPct;
        float finalRight = getMeasuredWidth() * finalRightPct;
        float finalTop = getMeasuredHeight() * finalTopPct;
        float finalBottom = getMeasuredHeight() * finalBottomPct;

        // So at this point, we finally have the visible part in pixels

        // Then, we draw the rectangle that surround the page on the big joystick

        // starting with left part
        darkRectangles[0].set(0, 0, finalLeft, getMeasuredHeight());
        // then top part
        darkRectangles[1].set(finalLeft, 0, finalRight, finalTop);
        // then right part
        darkRectangles[2].set(finalRight, 0, getMeasuredWidth(), getMeasuredHeight());
        // finally bottom part
        darkRectangles[3].set(finalLeft, finalBottom, finalRight, getMeasuredHeight());

        for (RectF rectangle : darkRectangles) {

            myCanvas.drawRect(rectangle, semitransparentPaint); // draw the part
        }

        myCanvas.drawRect(finalLeft, finalTop, finalRight, finalBottom, bordersPaint); // delineate the visible part
    }

    //end region

    //begin region  public helper

    void setTwinIsShown(final boolean isShown) {

        // An animation runs only on a real visibility change, and repeated calls with the same
        // value do nothing.
        if (isShown && this.getVisibility() == GONE) {

            showViewAnimated();
        }
        else if (!isShown && this.getVisibility() == VISIBLE) {

            hideViewAnimated();
        }
    }

    //end region

    //begin region animation

    private void showViewAnimated() {

        if (isViewAnimating) {
            return;
        }

        // The start action resets alpha to 0 and makes the view visible, so it fades in from
        // transparent up to VIEW_ALPHA rather than to full opacity.
        animate().setDuration(ANIMATION_DURATION).alpha(VIEW_ALPHA).setInterpolator(accelerateDecelerateInterpolator).withStartAction(() -> {

            isViewAnimating = true;

            setAlpha(0);

            setVisibility(VISIBLE);
        }).withEndAction(() -> {

            isViewAnimating = false;
        });
    }

    private void hideViewAnimated() {

        // The view stays visible while fading and becomes GONE only in the end action. A call that
        // arrives mid-animation is ignored.
        if (getVisibility() == GONE || isViewAnimating) {
            return;
        }

        animate().setDuration(ANIMATION_DURATION).alpha(0).setInterpolator(accelerateDecelerateInterpolator).withStartAction(() -> {

            isViewAnimating = true;
        }).withEndAction(() -> {

            setVisibility(GONE);

            isViewAnimating = false;
        });
    }

    //end region
}
