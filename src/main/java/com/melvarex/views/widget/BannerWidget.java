/*
 * Draws a banner that stacks a background image, a full-size colored layer, a centered title with
 * an optional icon to its right, and an action button under the title. The children come from a
 * layout inflated in initView. fillViewWithData sets text and colors at once, and posts the image
 * loads so that measured sizes exist by then. onMeasure derives the banner height from the width
 * and sizes the children from it, and onLayout places them by those sizes. Taps on the button are
 * passed, with the view's tag string, to a weakly held callback.
 */
package com.melvarex.views.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

public class BannerWidget extends ViewGroup {

    private TextView titleTextView, actionButtonTextView;
    private ImageView iconImageView, backgroundImageView;
    private View coloredView;
    /**
     * Held weakly so the widget does not keep the listener alive; initView seeds it with an empty
     * reference so get() is usable before any callback is set.
     */
    private WeakReference<BannerWidgetCallback> bannerWidgetCallbackWeakReference;
    /**
     * Field initializers run before the constructor bodies, so this listener already exists when
     * initView attaches it to the button.
     */
    private final OnClickListener onClickListener = (v) -> {
        // A collected or never-set callback turns the tap into a no-op.
        if (bannerWidgetCallbackWeakReference.get() == null)
            return;
        // The tag stored under R.string.view_tag_key identifies the banner to the callback;
        // without one an empty string is sent.
        String viewTag = getTag(R.string.view_tag_key) == null ? "" : getTag(R.string.view_tag_key).toString();
        bannerWidgetCallbackWeakReference.get().onButtonClicked(viewTag);
    };

    public BannerWidget(Context context) {
        super(context);
        initView();
    }

    public BannerWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
        // Reads the title and button text from the BannerWidget styleable at indices 1 and 2;
        // recycle in finally releases the TypedArray even if a setText call throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BannerWidget, 0, 0);
        try {
            titleTextView.setText(a.getString(1));
            actionButtonTextView.setText(a.getString(2));
        } finally {
            a.recycle();
        }
    }

    /**
     * Unlike the two-argument constructor, this one reads no styled attributes.
     */
    public BannerWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Passing null stores a reference to null, which turns clicks into no-ops.
     */
    public void setBannerWidgetCallback(BannerWidgetCallback bannerWidgetCallback) {
        this.bannerWidgetCallbackWeakReference = new WeakReference<>(bannerWidgetCallback);
    }

    private void initView() {

        // Attaching to this widget puts the inflated views under it, so the findViewById calls
        // below resolve them.
        LayoutInflater.from(getContext()).inflate(R.layout.banner_widget_layout, this, true);

        titleTextView = findViewById(R.id.title_text_view);
        actionButtonTextView = findViewById(R.id.action_button);
        iconImageView = findViewById(R.id.icon_image_view);
        actionButtonTextView.setOnClickListener(onClickListener);
        backgroundImageView = findViewById(R.id.background_image_view);
        coloredView = findViewById(R.id.colored_view);
        bannerWidgetCallbackWeakReference = new WeakReference<>(null);

    }

    /**
     * Each field is applied only when it is non-empty, so null or empty fields keep the current
     * text or color and a caller can update just a subset.
     */
    public void fillViewWithData(BannerWidgetAdapter bannerWidgetAdapter) {
        // Sets text
        if (!Utils.isEmptyString(bannerWidgetAdapter.text))
            titleTextView.setText(bannerWidgetAdapter.text);
        // An unparseable textColor makes Color.parseColor throw IllegalArgumentException to the
        // caller.
        if (!Utils.isEmptyString(bannerWidgetAdapter.textColor))
            titleTextView.setTextColor(Color.parseColor(bannerWidgetAdapter.textColor));
        // Sets button title
        if (!Utils.isEmptyString(bannerWidgetAdapter.buttonTitle))
            actionButtonTextView.setText(bannerWidgetAdapter.buttonTitle);
        // Sets background color
        if (!Utils.isEmptyString(bannerWidgetAdapter.backgroundColor)) {
            // Starts from colorPrimary, so a string that Color.parseColor rejects still paints the
            // colored layer, with the exception only printed.
            int colorFilterToApply = ContextCompat.getColor(getContext(), R.color.colorPrimary);
            try {
                colorFilterToApply = Color.parseColor(bannerWidgetAdapter.backgroundColor);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } finally {
                coloredView.setBackgroundColor(colorFilterToApply);
            }

        }
        // Sets icon and background
        this.post(() -> {
            if (!Utils.isEmptyString(bannerWidgetAdapter.iconURL)) {
                // Shown before loading so it takes part in measure and layout; a failed load hides
                // it again through the failure action.
                iconImageView.setVisibility(View.VISIBLE);
                // Loads through the application context, sized to the icon's current measured
                // size.
                Glide.with(getContext().getApplicationContext())
                        .load(bannerWidgetAdapter.iconURL)
                        .listener(new ImageRequestListener(getContext())
                                .withOnFailureAction(() -> {
                                    iconImageView.setVisibility(View.GONE);
                                })
                        )
                        .transition(GenericTransitionOptions.with(R.anim.fade_in))
                        .apply(new RequestOptions().override(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight()))
                        .into(iconImageView);
            }
            if (!Utils.isEmptyString(bannerWidgetAdapter.backgroundURL)) {
                Glide.with(getContext().getApplicationContext())
                        .load(bannerWidgetAdapter.backgroundURL)
                        .listener(new ImageRequestListener(getContext()))
                        .transition(GenericTransitionOptions.with(R.anim.fade_in))
                        .apply(new RequestOptions().override(backgroundImageView.getMeasuredWidth(), backgroundImageView.getMeasuredHeight()))
                        .into(backgroundImageView);
            }

        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows width: divide by 1.6180339887 cubed, then once more for tablets and once
        // more for landscape. Width 1080 gives 1080 / 4.236 = 254; on a tablet 254 / 1.618
        // truncates to 156; a landscape tablet gives 156 / 1.618 = 96.
        final int parentViewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int neededHeight = (int) (parentViewWidth / Math.pow(1.6180339887, 3));
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            neededHeight /= 1.6180339887;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            neededHeight /= 1.6180339887;
        }

        // The background gets the full width and an unspecified height, so its measured height can
        // exceed the banner's, and onLayout lets it overflow.
        backgroundImageView.measure(
                MeasureSpec.makeMeasureSpec(parentViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(neededHeight, MeasureSpec.UNSPECIFIED)
        );

        coloredView.measure(
                MeasureSpec.makeMeasureSpec(parentViewWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(neededHeight, MeasureSpec.EXACTLY)
        );

        // The icon may be at most 1/1.618 of the banner height, for example 156 px in a 254 px
        // banner.
        if (iconImageView.getVisibility() == View.VISIBLE) {
            iconImageView.measure(
                    MeasureSpec.makeMeasureSpec(parentViewWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec((int) (neededHeight / 1.6180339887), MeasureSpec.AT_MOST));
        }

        // The title width leaves room for twice the icon width, matching the block that onLayout
        // centers: title, a one-icon gap, then the icon.
        titleTextView.measure(
                MeasureSpec.makeMeasureSpec(parentViewWidth - iconImageView.getMeasuredWidth() * 2, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        // The button takes its natural size.
        actionButtonTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(neededHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final int width = r - l;
        final int height = b - t;

        int nextLeft;
        int nextTop;
        int nextRight;
        int nextBottom;

        // Background
        nextLeft = 0;
        // The background top is pulled above the banner by 0.381966011231047 of its measured
        // height plus half the banner height, while its bottom stays at its measured height.
        // Measured height 400 in a 254 px banner gives top -152 - 127 = -279 and bottom 400.
        nextTop = -(int) (backgroundImageView.getMeasuredHeight() * 0.381966011231047) - height / 2;
        nextRight = nextLeft + backgroundImageView.getMeasuredWidth();
        nextBottom = backgroundImageView.getMeasuredHeight();
        backgroundImageView.layout(nextLeft, nextTop, nextRight, nextBottom);

        // Colored view
        nextLeft = 0;
        nextTop = 0;
        nextRight = nextLeft + coloredView.getMeasuredWidth();
        nextBottom = nextTop + coloredView.getMeasuredHeight();
        coloredView.layout(nextLeft, nextTop, nextRight, nextBottom);

        int totalWidth = titleTextView.getMeasuredWidth();

        // Title and icon form one centered block as wide as the title plus two icon widths, with
        // the icon at the block's right end. Width 1000, title 500, icon 100: total 700, margin
        // 150, so the title spans 150 to 650 and the icon 750 to 850.
        if (iconImageView.getVisibility() == View.VISIBLE) {
            totalWidth += iconImageView.getMeasuredWidth() * 2;

            nextLeft = width - (width - totalWidth) / 2 - iconImageView.getMeasuredWidth();
            nextRight = nextLeft + iconImageView.getMeasuredWidth();
            nextTop = (height - iconImageView.getMeasuredHeight()) / 2;
            nextBottom = nextTop + iconImageView.getMeasuredHeight();
            iconImageView.layout(nextLeft, nextTop, nextRight, nextBottom);
        }

        // Title
        nextLeft = (width - totalWidth) / 2;
        // Title and button are centered vertically as a group, with half a title height added for
        // the gap. Height 254, title 60, button 80: (254 - 90 - 80) / 2 = 42.
        nextTop = (height - titleTextView.getMeasuredHeight() * 3 / 2 - actionButtonTextView.getMeasuredHeight()) / 2;
        nextRight = nextLeft + titleTextView.getMeasuredWidth();
        nextBottom = nextTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(nextLeft, nextTop, nextRight, nextBottom);

        // Action button
        nextLeft = titleTextView.getLeft() + (titleTextView.getMeasuredWidth() - actionButtonTextView.getMeasuredWidth()) / 2;
        nextTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 7);
        nextRight = nextLeft + actionButtonTextView.getMeasuredWidth();
        nextBottom = nextTop + actionButtonTextView.getMeasuredHeight();
        actionButtonTextView.layout(nextLeft, nextTop, nextRight, nextBottom);
    }

    /**
     * Plain holder of the strings fillViewWithData reads; the colors are strings for
     * Color.parseColor and the URLs are Glide load sources.
     */
    public static class BannerWidgetAdapter {
        public
        String text, textColor, buttonTitle, backgroundColor, backgroundURL, iconURL;
    }

    public interface BannerWidgetCallback {
        // Callback that will be triggered when the button inside the panel was clicked
        void onButtonClicked(String tag);
    }

}
