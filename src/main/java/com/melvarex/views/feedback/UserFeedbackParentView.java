/*
 * Switches between feedback screens with slide animations, and exposes the feedback, message popup
 * and positive feedback child views it finds on inflation. Moving backward slides the new view in
 * from the left and the old one out to the right, using platform animations. Moving forward uses
 * the app's own right-in and left-out animations. Which screen comes before or after another
 * depends on the order of children in the inflated layout.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewAnimator;

import com.melvarex.vanlife.R;

public class UserFeedbackParentView extends ViewAnimator {

    public UserFeedbackParentView(Context context) {
        super(context);
    }

    public UserFeedbackParentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private UserFeedbackView userFeedbackView;
    private UserMessagePopupView userMessagePopupView;
    private PositiveFeedbackView positiveFeedbackView;
    private Animation leftViewIn;
    private Animation leftViewOut;
    private Animation rightViewIn;
    private Animation rightViewOut;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.userFeedbackView = findViewById(R.id.user_feedback_view);
        this.userMessagePopupView = findViewById(R.id.user_message_popup_view);
        this.positiveFeedbackView = findViewById(R.id.positive_feedback_view);

        // Animations are loaded once and reused on every switch. Each show method sets its own
        // pair before switching, because the animator keeps whichever pair was set last.
        this.leftViewIn = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left);
        this.leftViewOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right);
        this.rightViewIn = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_right);
        this.rightViewOut = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_left);
    }

    public int getDisplayedChildIndex() {
        return super.getDisplayedChild();
    }

    /**
     * ViewAnimator wraps out-of-range indices, so -1 shows the last child and an index equal to
     * the child count shows the first.
     */
    public void setDisplayedChildIndex(int index) {
        super.setDisplayedChild(index);
    }

    public UserFeedbackView getUserFeedbackView() {
        return userFeedbackView;
    }

    public UserMessagePopupView getUserMessagePopupView() {
        return userMessagePopupView;
    }

    public PositiveFeedbackView getPositiveFeedbackView() {
        return positiveFeedbackView;
    }

    public void showUserMessageView() {
        setInAnimation(this.leftViewIn);
        setOutAnimation(this.leftViewOut);
        // Goes to the previous child, wrapping from the first child to the last.
        showPrevious();
    }

    public void showPositiveFeedbackView() {
        setInAnimation(this.rightViewIn);
        setOutAnimation(this.rightViewOut);
        showNext();
    }
}
