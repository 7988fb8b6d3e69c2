/*
 * Custom view group that stacks a description, a star rating bar, a text label for the current
 * rating and a submit button from top to bottom, each centered horizontally. Children are looked
 * up by id once inflation finishes, so the view must come from a layout that contains those ids
 * before it is measured or clicked. The rating listener keeps the label in step with the bar. The
 * submit click rounds the bar's rating to whole stars and passes it to the registered callback,
 * which is held only weakly.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

import static android.view.View.MeasureSpec.getSize;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static com.melvarex.utils.Utils.convertDpToPx;

public class UserFeedbackView extends ViewGroup {
    private TextView descriptionTextView;
    private RatingBar ratingBar;
    private TextView ratingTextView;
    private TextView submitButtonTextView;
    /**
     * Held weakly so the view never keeps the callback's owner alive; once that owner is
     * collected, submit clicks do nothing.
     */
    private WeakReference<UserFeedbackViewCallback> userFeedbackViewCallbackWeakReference;

    /**
     * Clamps the rating to at least one star and shows the matching label. A rating below 1
     * matches none of the branches, so the one-star label appears only if the bar reports its new
     * value back through this listener. A fractional rating such as 2.5 leaves the label
     * unchanged.
     */
    private final RatingBar.OnRatingBarChangeListener onRatingBarChangeListener = (ratingBar, rating, fromUser) -> {
        if (rating < 1) {
            ratingBar.setRating(1);
        }
        if (rating == 1) {
            ratingTextView.setText(R.string.one_star_rating);
        } else if (rating == 2) {
            ratingTextView.setText(R.string.two_stars_rating);
        } else if (rating == 3) {
            ratingTextView.setText(R.string.three_stars_rating);
        } else if (rating == 4) {
            ratingTextView.setText(R.string.four_stars_rating);
        } else if (rating == 5) {
            ratingTextView.setText(R.string.five_stars_rating);
        }
    };

    /**
     * Rounds the bar rating half up before passing it on, so 3.5 reports 4 stars and 3.4 reports
     * 3.
     */
    private final OnClickListener onClickListener = view -> {
        if (userFeedbackViewCallbackWeakReference.get() != null) {
            userFeedbackViewCallbackWeakReference.get().onStarsSelected(Math.round(ratingBar.getRating()));
        }
    };

    public interface UserFeedbackViewCallback {
        void onStarsSelected(int nbStars);
    }

    public UserFeedbackView(Context context) {
        super(context);
    }

    public UserFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserFeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        descriptionTextView = findViewById(R.id.description_text_view);
        ratingBar = findViewById(R.id.rating_bar);
        ratingBar.setOnRatingBarChangeListener(onRatingBarChangeListener);
        ratingTextView = findViewById(R.id.rating_text_view);
        submitButtonTextView = findViewById(R.id.validate_button);
        submitButtonTextView.setOnClickListener(onClickListener);
        // Starts with an empty reference so the click listener's get() returns null before any
        // callback is set, instead of the field itself being null.
        userFeedbackViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void setUserFeedbackViewCallback(UserFeedbackViewCallback userFeedbackViewCallback) {
        userFeedbackViewCallbackWeakReference = new WeakReference<>(userFeedbackViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the parent's width is used; the height is built from the children.
        final int specWidth = getSize(widthMeasureSpec);
        getSize(heightMeasureSpec);

        // The description wraps at 90% of the width, for example 900 px out of 1000.
        descriptionTextView.measure(
                makeMeasureSpec(specWidth * 9 / 10, MeasureSpec.AT_MOST),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );

        ratingBar.measure(
                makeMeasureSpec(specWidth, MeasureSpec.AT_MOST),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );

        ratingTextView.measure(
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );

        submitButtonTextView.measure(
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );
        // The extra 90 dp covers the gaps used in onLayout: 20 dp above the description, 20 dp
        // above the bar, none above the label and 30 dp above the button. That leaves 20 dp below
        // the button.
        final int specHeight = descriptionTextView.getMeasuredHeight() + ratingBar.getMeasuredHeight() +
                ratingTextView.getMeasuredHeight() + submitButtonTextView.getMeasuredHeight() + convertDpToPx(getContext(), 90);

        setMeasuredDimension(makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
                makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;

        // Each child is centered horizontally: at width 1000 with a 900 px description, left is 50
        // and right is 950.
        int left = (width - descriptionTextView.getMeasuredWidth()) / 2;
        int top = convertDpToPx(getContext(), 20);
        int right = left + descriptionTextView.getMeasuredWidth();
        int bottom = top + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(left, top, right, bottom);

        left = (width - ratingBar.getMeasuredWidth()) / 2;
        top = descriptionTextView.getBottom() + convertDpToPx(getContext(), 20);
        right = left + ratingBar.getMeasuredWidth();
        bottom = top + ratingBar.getMeasuredHeight();
        ratingBar.layout(left, top, right, bottom);

        left = (width - ratingTextView.getMeasuredWidth()) / 2;
        // The label sits directly under the bar with no gap.
        top = ratingBar.getBottom();
        right = left + ratingTextView.getMeasuredWidth();
        bottom = top + ratingTextView.getMeasuredHeight();
        ratingTextView.layout(left, top, right, bottom);

        left = (width - submitButtonTextView.getMeasuredWidth()) / 2;
        top = ratingTextView.getBottom() + convertDpToPx(getContext(), 30);
        right = left + submitButtonTextView.getMeasuredWidth();
        bottom = top + submitButtonTextView.getMeasuredHeight();
        submitButtonTextView.layout(left, top, right, bottom);
    }
}
