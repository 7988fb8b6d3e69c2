/*
 * Lays out a row with a square icon on the left and a title with a description stacked to its
 * right. The child references are looked up in onFinishInflate, so this view has to be inflated
 * from XML with those child ids before fillViewWithData or a measure pass runs. fillViewWithData
 * sets the text at once and posts the icon load so the icon's measured size can be used as the
 * image size.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

/**
 * The item of a slot in the "associated application view"
 */

public class AssociatedApplicationsItemView extends ViewGroup {

    /* Views */

    private ImageView iconImageView;
    private TextView titleTextView, descriptionTextView;

    /* Constructor */

    public AssociatedApplicationsItemView(Context context) {
        super(context);
    }

    public AssociatedApplicationsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AssociatedApplicationsItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The constructors look nothing up; the fields stay null until inflation finishes.
        iconImageView = findViewById(R.id.icon_image_view);
        titleTextView = findViewById(R.id.title_text_view);
        descriptionTextView = findViewById(R.id.description_text_view);
    }

    /**
     * Fill the view with some data sent through the associated adapter
     */

    public void fillViewWithData(AssociatedApplicationsItemViewAdapter adapter) {
        /* Fill data */

        titleTextView.setText(adapter.title);
        descriptionTextView.setText(adapter.description);
        // Posted so the icon's measured width and height are known for the Glide size override.
        post(() -> {
            Glide.with(getContext().getApplicationContext()).load(adapter.iconURL)
                    .listener(new ImageRequestListener(getContext()))
                    .apply(new RequestOptions().placeholder(R.drawable.square_placeholder).override(iconImageView.getMeasuredWidth(), iconImageView.getMeasuredHeight())).into(iconImageView);
        });
        setContentDescription(adapter.accessibilityDescription);
    }

    /* Measure */

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get measured paddings
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec) * 95 / 100;
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        //Measure the icon image view first in order to measure dependent views
        iconImageView.measure(MeasureSpec.makeMeasureSpec(measuredHeight * 85 / 100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight * 85 / 100, MeasureSpec.EXACTLY));

        //Measure the title text view
        int dependentViewsWidth = measuredWidth - iconImageView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30);
        // The text width is the content width minus the icon and 30dp; for example, for a spec of
        // 1000 by 200, it is 950 - 170 - 30dp, where the icon side is 85% of the height.
        titleTextView.measure(MeasureSpec.makeMeasureSpec(dependentViewsWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        //Measure the slot description text view
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(dependentViewsWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The width spec is passed through as given, while the height is the spec size.
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        //Layout the icon image view
        int childLeft = 0;
        // The icon sits at the left edge, centred vertically in the row.
        int childTop = (b - t - iconImageView.getMeasuredHeight()) / 2;
        int childRight = iconImageView.getMeasuredWidth() + childLeft;
        int childBottom = iconImageView.getMeasuredHeight() + childTop;
        iconImageView.layout(childLeft, childTop, childRight, childBottom);

        //Layout the title text view
        childLeft = iconImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        // The title starts 15dp to the right of the icon, with its top aligned to the icon's top.
        childTop = iconImageView.getTop();
        childRight = childLeft + titleTextView.getMeasuredWidth();
        childBottom = childTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(childLeft, childTop, childRight, childBottom);

        //Layout the description text view
        childLeft = titleTextView.getLeft();
        // The description is left-aligned with the title, 10dp below it.
        childTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        childRight = childLeft + descriptionTextView.getMeasuredWidth();
        childBottom = childTop + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(childLeft, childTop, childRight, childBottom);
    }

    /* The adapter used to pass the values to this view */

    public static class AssociatedApplicationsItemViewAdapter {
        /**
         * Loaded into the icon with a square placeholder.
         */
        public String iconURL;
        public String title;
        public String description;
        public String accessibilityDescription;
    }
}
