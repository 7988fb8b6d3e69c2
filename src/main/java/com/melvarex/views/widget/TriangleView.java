/*
 * Draws a corner triangle badge: a left- or right-pointing background image, a caption rotated by
 * 45 degrees along its diagonal, and an optional count label. The size read from XML picks fixed
 * text sizes from dimension resources, both when the view is inflated and each time
 * fillViewWithData binds an adapter. fillViewWithData should run before layout, because the
 * visibility, rotation and direction flag it sets drive onMeasure and onLayout. Those two methods
 * place the children by hand with percentage offsets instead of relying on the inflated layout's
 * own rules.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.CoverSize;

public class TriangleView extends ViewGroup {

    // PRIVATE ATTRIBUTES
    private TriangleSize triangleSize;
    private ImageView backgroundView;
    private TextView rotatedTextView, numberTextView;
    /**
     * Copied from the adapter so that onLayout, which has no adapter, can mirror the child
     * positions for a left-pointing triangle.
     */
    private boolean rotatedToLeft;

    /**
     * Leaves triangleSize null, so initView and fillViewWithData apply no size-specific text sizes
     * and both labels keep the sizes set in the inflated layout.
     */
    public TriangleView(Context context) {
        super(context);
        initView();
    }

    public TriangleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TriangleView, 0, 0);
        try {
            // Reads the first styleable attribute with a default ordinal of 1, so a tag that omits
            // the attribute gets LARGE.
            int ordinal = typedArray.getInt(0, 1);
            if (ordinal >= 0 && ordinal < CoverSize.values().length) {
                this.triangleSize = TriangleSize.values()[ordinal];
            }
        } finally {
            typedArray.recycle();
        }
        initView();
    }

    /**
     * Inflates the children into this group with attachToRoot set to true and caches them;
     * onMeasure and onLayout dereference these fields, so every constructor must call it.
     */
    private void initView() {
        // inflate the layout
        LayoutInflater.from(getContext()).inflate(R.layout.triangle_view_layout, this, true);

        this.backgroundView = findViewById(R.id.background_view);
        this.numberTextView = findViewById(R.id.number_text_view);
        this.rotatedTextView = findViewById(R.id.rotated_text_view);

        // LARGE takes the large dimension and NORMAL the small one, while a null size keeps the
        // value from the layout.
        if (triangleSize == TriangleSize.LARGE) {
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.large_text_size));
        } else if (triangleSize == TriangleSize.NORMAL) {
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.small_text_size));
        }
    }

    public void fillViewWithData(@NonNull TriangleViewAdapter adapter) {
        this.rotatedToLeft = adapter.rotatedToLeft;

        // These visibilities decide which children onMeasure measures and onLayout places; a count
        // of zero or less hides the number, and an empty caption hides the rotated text.
        numberTextView.setVisibility(adapter.supplementCount > 0 ? VISIBLE : GONE);
        rotatedTextView.setVisibility(!Utils.isEmptyString(adapter.rotatedText) ? VISIBLE : GONE);

        if (adapter.rotatedToLeft) {
            this.backgroundView.setImageResource(R.drawable.triangle_left);
            // A negative rotation tilts the caption to match the left-pointing drawable, and the
            // positive one below matches the right-pointing drawable.
            rotatedTextView.setRotation(-45);
        } else {
            this.backgroundView.setImageResource(R.drawable.triangle_right);
            rotatedTextView.setRotation(45);
        }
        if (!Utils.isEmptyString(adapter.rotatedText)) {
            rotatedTextView.setText(adapter.rotatedText);
        }
        // When a count is shown, the caption shrinks one step (medium for LARGE, extra tiny for
        // NORMAL) to share the triangle; without a count it uses the same large or small size the
        // number would use.
        if (adapter.supplementCount > 0) {
            numberTextView.setText(getContext().getString(R.string.supplement_count, adapter.supplementCount));
            if (triangleSize == TriangleSize.LARGE) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.medium_text_size));
            } else if (triangleSize == TriangleSize.NORMAL) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.extra_tiny_text_size));
            }
        } else {
            if (triangleSize == TriangleSize.LARGE) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.large_text_size));
            } else if (triangleSize == TriangleSize.NORMAL) {
                rotatedTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimension(R.dimen.small_text_size));
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the offered sizes whatever their mode, so the parent must supply real bounds.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        if (rotatedTextView.getVisibility() == VISIBLE) {
            // Unspecified specs let each label report its natural single-line size, which is then
            // compared with the available width.
            rotatedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        if (numberTextView.getVisibility() == VISIBLE) {
            numberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        int rotatedTextViewWidth = rotatedTextView.getMeasuredWidth();
        // A NORMAL badge that shows only its caption reserves 20% extra width, in integer math.
        // Example: width 100 and caption 90 give 90 < 120, so the caption counts as 108, which
        // exceeds 100, and the view grows to 108 by 108.
        if (triangleSize == TriangleSize.NORMAL && numberTextView.getVisibility() == GONE
                && rotatedTextViewWidth < width * 12 / 10) {
            rotatedTextViewWidth = rotatedTextViewWidth * 12 / 10;
        }
        // grow into a square when the rotated text is wider than the available width
        if (rotatedTextViewWidth > width) {
            width = rotatedTextViewWidth;
            height = width;
        }

        // The background is forced to fill the final box exactly, so the triangle drawable scales
        // with the badge.
        backgroundView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Places the children in local coordinates using the sizes from onMeasure; the background sits
     * at the origin and the labels are offset by percentages of the box or of the caption height.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        int backgroundViewWidth = backgroundView.getMeasuredWidth();
        int backgroundViewHeight = backgroundView.getMeasuredHeight();
        backgroundView.layout(0, 0, backgroundViewWidth, backgroundViewHeight);

        if (rotatedTextView.getVisibility() == VISIBLE) {
            int rotatedTextViewRight;
            // For a right triangle the caption is centred, then pushed right and up by 40% of its
            // own height toward the corner. Example: a 100 by 100 box with an 80 by 20 caption
            // gives 100-10=90, then right 98, left 18, top 40-8=32 and bottom 52.
            int rotatedTextViewLeft = w - ((w - rotatedTextView.getMeasuredWidth()) / 2);
            rotatedTextViewRight = (rotatedTextViewLeft + (rotatedTextView.getMeasuredHeight() * 40 / 100));
            rotatedTextViewLeft = rotatedTextViewRight - rotatedTextView.getMeasuredWidth();
            int rotatedTextViewTop = ((h - rotatedTextView.getMeasuredHeight()) / 2);
            rotatedTextViewTop = rotatedTextViewTop - (rotatedTextView.getMeasuredHeight() * 40 / 100);
            int rotatedTextViewBottom = rotatedTextViewTop + rotatedTextView.getMeasuredHeight();
            if (rotatedToLeft) {
                // A left triangle instead shifts the centred caption left by half its height and
                // puts its top at 40% of the spare height; the same example gives left 10-10=0,
                // right 80, top 32 and bottom 52.
                rotatedTextViewLeft = (w - rotatedTextView.getMeasuredWidth()) / 2;
                rotatedTextViewLeft -= (rotatedTextView.getMeasuredHeight() * 50 / 100);
                rotatedTextViewRight = rotatedTextViewLeft + rotatedTextView.getMeasuredWidth();
                rotatedTextViewTop = (h - rotatedTextView.getMeasuredHeight()) * 40 / 100;
                rotatedTextViewBottom = rotatedTextViewTop + rotatedTextView.getMeasuredHeight();
            }
            rotatedTextView.layout(rotatedTextViewLeft, rotatedTextViewTop,
                    rotatedTextViewRight, rotatedTextViewBottom);
        }
        if (numberTextView.getVisibility() == VISIBLE) {
            // The count sits 10% in from the right edge and 10% down, or for a left triangle 10%
            // in from the left and 5% down; a 100 box gives right 90 and top 10, or left 10 and
            // top 5.
            int numberTextViewRight = w - w * 10 / 100;
            int numberTextViewLeft = numberTextViewRight - numberTextView.getMeasuredWidth();
            int numberTextViewTop = h * 10 / 100;
            int numberTextViewBottom = numberTextViewTop + numberTextView.getMeasuredHeight();
            if (rotatedToLeft) {
                numberTextViewLeft = w * 10 / 100;
                numberTextViewRight = numberTextViewLeft + numberTextView.getMeasuredWidth();
                numberTextViewTop = h * 5 / 100;
                numberTextViewBottom = numberTextViewTop + numberTextView.getMeasuredHeight();
            }
            numberTextView.layout(numberTextViewLeft, numberTextViewTop,
                    numberTextViewRight, numberTextViewBottom);
        }
    }

    /**
     * A plain holder for the values fillViewWithData binds; set its public fields before passing
     * it in.
     */
    public static class TriangleViewAdapter {
        public int supplementCount;
        public String rotatedText;
        public boolean rotatedToLeft;
        public boolean triangleViewEnabled;
    }

    /**
     * The order matters because the XML attribute is an ordinal into these values: NORMAL is 0 and
     * LARGE is 1.
     */
    public enum TriangleSize {
        NORMAL, LARGE
    }
}
