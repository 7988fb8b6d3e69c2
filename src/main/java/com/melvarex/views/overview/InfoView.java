package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

/**
 * A square view showing a description and an action button, centred together as a block. An
 * optional background image sits centred above them, with its bottom edge at the button's vertical
 * midpoint.
 */
public class InfoView extends ViewGroup {

    /**
     * Represents the background image view of the `InfoView`
     */
    private ImageView backgroundImageView;
    /**
     * Represents the description text view of the `InfoView`
     */
    private TextView descriptionTextView;
    /**
     * Represents the action button text view of the `InfoView`
     */
    private TextView actionButtonTextView;
    /**
     * Weak reference to a callback for the `InfoView`
     */
    private WeakReference<InfoViewCallback> infoViewCallbackWeakReference;
    /**
     * onClickListener for the `InfoView`
     */
    private final OnClickListener onClickListener = view -> {
        // Fires only for the action button. The id passed on is this view's tag under
        // R.string.view_tag_key.
        if(infoViewCallbackWeakReference.get() != null)
            infoViewCallbackWeakReference.get().onButtonClicked(getTag(R.string.view_tag_key).toString());
    };

    /**
     * Constructor for the `InfoView` with a context
     *
     * @param context the context of the application
     */
    public InfoView(Context context) {
        super(context);
        initView();
    }

    /**
     * Constructor for the `InfoView` with a context and attribute set
     *
     * @param context the context of the application
     * @param attrs   the attribute set of the `InfoView`
     */
    public InfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * Constructor for the `InfoView` with a context, attribute set and style
     *
     * @param context         the context of the application
     * @param attrs           the attribute set of the `InfoView`
     * @param defStyleAttribs the style of the `InfoView`
     */
    public InfoView(Context context, AttributeSet attrs, int defStyleAttribs) {
        super(context, attrs, defStyleAttribs);
        initView();
    }

    /**
     * Initializes the `InfoView` with the necessary resources
     */
    private void initView() {
        // Positions come from onLayout, not from the inflated layout's params.
        LayoutInflater.from(getContext()).inflate(R.layout.overview_info_layout, this, true);
        descriptionTextView = findViewById(R.id.description_text_view);
        backgroundImageView = findViewById(R.id.background_image_view);
        actionButtonTextView = findViewById(R.id.action_button);
        // Only the button is clickable, not the whole view.
        actionButtonTextView.setOnClickListener(onClickListener);
        // Initialize the weak reference to a callback to null
        infoViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Sets the callback for the `InfoView`
     *
     * @param infoViewCallback the callback for the `InfoView`
     */
    public void setInfoViewCallback(InfoViewCallback infoViewCallback) {
        // Convert the passed callback into a weak reference
        infoViewCallbackWeakReference = new WeakReference<>(infoViewCallback);
    }

    /**
     * Fills the `InfoView` with the given `InfoViewAdapter`
     *
     * @param infoViewAdapter the adapter to fill the `InfoView` with
     */
    public void fillViewWithData(InfoViewAdapter infoViewAdapter) {
        // Set the text of the description text view
        descriptionTextView.setText(infoViewAdapter.description);
        // Set the text of the action button text view
        if(!Utils.isEmptyString(infoViewAdapter.buttonTitle)) {
            // When the title is empty, the button keeps the text it already has.
            actionButtonTextView.setText(infoViewAdapter.buttonTitle);
        }
        // Set the image for the background image view
        post(() -> {
            // This only ever turns the image on. An empty URL leaves the current visibility and
            // image unchanged.
            if(!Utils.isEmptyString(infoViewAdapter.backgroundURL)){
                backgroundImageView.setVisibility(View.VISIBLE);
                 // Load the image for the background image view
                Glide.with(getContext().getApplicationContext())
                    .load(infoViewAdapter.backgroundURL)
                    .listener(new ImageRequestListener(getContext()))
                    .apply(new RequestOptions().override(backgroundImageView.getMeasuredWidth(), backgroundImageView.getMeasuredHeight()))
                    .into(backgroundImageView);
            }
        });
    }

    /**
     * View measuring method
     *
     * @param widthMeasureSpec  Width of the `InfoView`
     * @param heightMeasureSpec Height of the `InfoView`
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Initialize the width and height from the specs
        int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec);

        // Create measure specs to measure child views
        int widthMeasureSpecWrapContent = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The description width is capped at 80% of the width, or of the height in landscape.
        // Example: 1000 gives 800; on a tablet 800 / 1.618 ≈ 494 after truncation.
        int availableWidth = width * 8 / 10;
        // in landscape, base the available width on the height
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            availableWidth = height * 8 / 10;
        // Compound division by a double narrows the result back to int.
        if(getResources().getBoolean(R.bool.deviceIsATablet))
            availableWidth /= 1.6180339887;
        // AT_MOST lets short text shrink to fit and makes long text wrap at the cap. Its height is
        // unconstrained.
        int widthMeasureSpecWithSize = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST);
        // Measure descriptionTextView
        descriptionTextView.measure(widthMeasureSpecWithSize, widthMeasureSpecWrapContent);

        // Measure actionButtonTextView
        actionButtonTextView.measure(widthMeasureSpecWrapContent, widthMeasureSpecWrapContent);

        // If the backgroundImageView is visible, measure it too
        if (backgroundImageView.getVisibility() == View.VISIBLE) {
            // the background image is a square of half the width (half the height in landscape)
            int maxSize = width / 2;
            // A square image of half the width, or half the height in landscape. Example: 1000
            // gives 500; on a tablet 309.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                maxSize = height / 2;
            // on tablets, divide the image size by the golden ratio
            if(getResources().getBoolean(R.bool.deviceIsATablet))
                maxSize /= 1.6180339887;
            widthMeasureSpecWithSize = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY);
            int heightMeasureSpecWithSize = MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.EXACTLY);
            backgroundImageView.measure(widthMeasureSpecWithSize, heightMeasureSpecWithSize);
        }

        // The view is a square: its side is the width, or the height in landscape
        int layoutWidth = width;
        // In landscape the side length comes from the height spec, so the parent must pass a
        // usable height.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) layoutWidth = height;
        // Set the measure for the current view
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.EXACTLY));
    }

    /**
     * Lays out the description and button as a block centred vertically, with the image hanging
     * above the button.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Initialize the width
        int width = r - l;
        //compute the height of the description and button block (childrenHeight)
        int childrenHeight = descriptionTextView.getMeasuredHeight() + actionButtonTextView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);

        // Determine the position of the descriptionTextView
        int descriptionTextViewLeft = (width - descriptionTextView.getMeasuredWidth()) / 2;
        // childrenHeight includes 40dp while the gap is only 20dp, which lifts the block by 10dp.
        // Example at 1px per dp: height 1000, description 200, button 100 gives 340, so the top is
        // 330.
        int descriptionTextViewTop = ((b - t) - childrenHeight) / 2;
        int descriptionTextViewRight = descriptionTextViewLeft + descriptionTextView.getMeasuredWidth();
        int descriptionTextViewBottom = descriptionTextViewTop + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(descriptionTextViewLeft, descriptionTextViewTop, descriptionTextViewRight, descriptionTextViewBottom);

        // Determine the position of the actionButtonTextView
        int actionButtonTextViewLeft = (width - actionButtonTextView.getMeasuredWidth()) / 2;
        // The button starts 20dp below the description.
        int actionButtonTextViewTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        int actionButtonTextViewRight = actionButtonTextViewLeft + actionButtonTextView.getMeasuredWidth();
        int actionButtonTextViewBottom = actionButtonTextViewTop + actionButtonTextView.getMeasuredHeight();
        actionButtonTextView.layout(actionButtonTextViewLeft, actionButtonTextViewTop, actionButtonTextViewRight, actionButtonTextViewBottom);


        // Determine the position of the backgroundImageView if it is visible
        if (backgroundImageView.getVisibility() == View.VISIBLE) {
            int backgroundImageViewLeft = (width - backgroundImageView.getMeasuredWidth()) / 2;
            int backgroundImageViewRight = backgroundImageViewLeft + backgroundImageView.getMeasuredWidth();
            // The image ends at the button's vertical midpoint and extends upward. Example: a
            // button top of 550 with height 100 and a 500px image gives bottom 600 and top 100.
            int backgroundImageViewBottom = actionButtonTextView.getTop() + actionButtonTextView.getMeasuredHeight() / 2;
            int backgroundImageViewTop = backgroundImageViewBottom - backgroundImageView.getMeasuredHeight();
            backgroundImageView.layout(backgroundImageViewLeft, backgroundImageViewTop, backgroundImageViewRight, backgroundImageViewBottom);
        }
    }

    /**
     * Interface for the `InfoView`
     */
    public interface InfoViewCallback {
        /**
         * id is the view's tag under R.string.view_tag_key.
         */
        void onButtonClicked(String id);
    }

    /**
     * Class for the  adapter for the `InfoView`
     */
    public static class InfoViewAdapter {
        // The description of the `InfoView`
        public String description;
        // The title of the action button of the `InfoView`
        public String buttonTitle;
        /**
         * An empty URL means no image is loaded.
         */
        public String backgroundURL;

    }
}
