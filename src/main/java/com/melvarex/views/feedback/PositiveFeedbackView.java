/*
 * Shows a positive feedback prompt: a thumb-up image, a message and two buttons, laid out by hand
 * in a centered column. Both buttons share one click listener. It looks up a callback held through
 * a weak reference and forwards to onSendButtonClicked or onCancelButtonClicked by view id.
 * Measuring sizes the negative button first and forces the positive button to the same width.
 * Total height is the children's heights plus 75dp of fixed spacing.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

public class PositiveFeedbackView extends ViewGroup {

    private ImageView thumbUpImageView;
    private TextView messageTextView;
    private TextView positiveButton;
    private TextView negativeButton;


    public PositiveFeedbackView(Context context) {
        super(context);
    }

    public PositiveFeedbackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PositiveFeedbackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Child lookups and listener wiring need the inflated children, so they happen here rather
        // than in a constructor.
        this.initView();
    }

    private void initView() {
        this.thumbUpImageView = findViewById(R.id.thumb_up_image_view);
        this.messageTextView = findViewById(R.id.message_text_view);
        this.positiveButton = findViewById(R.id.message_positive_button);
        // onClickListener is a field initializer, so it is already assigned by the time inflation
        // finishes.
        this.positiveButton.setOnClickListener(onClickListener);
        this.negativeButton = findViewById(R.id.message_negative_button);
        this.negativeButton.setOnClickListener(onClickListener);

        // Starts with an empty reference, so the listener's get() returns null and clicks are
        // ignored until a callback is set.
        this.positiveFeedbackViewCallbackWeakReference = new WeakReference<>(null);
    }

    public interface PositiveFeedbackViewCallback {
        void onSendButtonClicked();

        void onCancelButtonClicked();
    }

    /**
     * Weak, so the view does not keep its callback alive. The caller must hold its own strong
     * reference, or clicks stop being forwarded once the callback is collected.
     */
    private WeakReference<PositiveFeedbackViewCallback> positiveFeedbackViewCallbackWeakReference;

    public void setPositiveFeedbackViewCallback(PositiveFeedbackViewCallback positiveFeedbackViewCallback) {
        this.positiveFeedbackViewCallbackWeakReference = new WeakReference<>(positiveFeedbackViewCallback);
    }

    private final View.OnClickListener onClickListener = v -> {
        if (positiveFeedbackViewCallbackWeakReference.get() == null) {
            return;
        }

        // Clicks from any view other than the two buttons fall through both checks and do nothing.
        if (v.getId() == R.id.message_positive_button) {
            positiveFeedbackViewCallbackWeakReference.get().onSendButtonClicked();
        } else if (v.getId() == R.id.message_negative_button) {
            positiveFeedbackViewCallbackWeakReference.get().onCancelButtonClicked();
        }
    };

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // This value is replaced below. The view always computes its own height and ignores the
        // parent's height spec.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        this.thumbUpImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 40), MeasureSpec.EXACTLY)
        );

        this.messageTextView.measure(
                MeasureSpec.makeMeasureSpec(9 * widthSize / 10, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // The negative button takes its natural width first so the positive button can be forced
        // to match it, making both buttons the same width.
        this.negativeButton.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        this.positiveButton.measure(
                MeasureSpec.makeMeasureSpec(this.negativeButton.getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // The 75dp covers 10dp at the top, 15dp below the image, 30dp above the buttons and 20dp
        // left under them. At 2px per dp, an 80px image, a 100px message and a 60px button give 80
        // + 100 + 60 + 150 = 390px.
        heightSize = this.thumbUpImageView.getMeasuredHeight()
                + this.messageTextView.getMeasuredHeight()
                + this.positiveButton.getMeasuredHeight()
                + Utils.convertDpToPx(getContext(), 75);

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int widthSize = r - l;

        int thumbUpImageViewLeft = (widthSize - this.thumbUpImageView.getMeasuredWidth()) / 2;
        int thumbUpImageViewTop = Utils.convertDpToPx(getContext(), 10);
        int thumbUpImageViewRight = thumbUpImageViewLeft + this.thumbUpImageView.getMeasuredWidth();
        int thumbUpImageViewBottom = thumbUpImageViewTop + this.thumbUpImageView.getMeasuredHeight();
        this.thumbUpImageView.layout(thumbUpImageViewLeft, thumbUpImageViewTop, thumbUpImageViewRight, thumbUpImageViewBottom);

        // The message is centered using its measured width, which is at most 90% of the row.
        int messageTextViewLeft = (widthSize - this.messageTextView.getMeasuredWidth()) / 2;
        int messageTextViewTop = this.thumbUpImageView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        int messageTextViewRight = messageTextViewLeft + this.messageTextView.getMeasuredWidth();
        int messageTextViewBottom = messageTextViewTop + this.messageTextView.getMeasuredHeight();
        this.messageTextView.layout(messageTextViewLeft, messageTextViewTop, messageTextViewRight, messageTextViewBottom);

        // The buttons sit on either side of the horizontal center, each 10dp away from it. In a
        // 1000px row at 2px per dp, the negative button ends at 480px and the positive one starts
        // at 520px.
        int widthLimit = widthSize / 2;

        int positiveButtonLeft = widthLimit + Utils.convertDpToPx(getContext(), 10);
        int positiveButtonTop = this.messageTextView.getBottom() + Utils.convertDpToPx(getContext(), 30);
        int positiveButtonRight = positiveButtonLeft + this.positiveButton.getMeasuredWidth();
        int positiveButtonBottom = positiveButtonTop + this.positiveButton.getMeasuredHeight();
        this.positiveButton.layout(positiveButtonLeft, positiveButtonTop, positiveButtonRight, positiveButtonBottom);

        int negativeButtonRight = widthLimit - Utils.convertDpToPx(getContext(), 10);
        int negativeButtonLeft = negativeButtonRight - this.negativeButton.getMeasuredWidth();
        int negativeButtonTop = this.messageTextView.getBottom() + Utils.convertDpToPx(getContext(), 30);
        int negativeButtonBottom = negativeButtonTop + this.negativeButton.getMeasuredHeight();
        this.negativeButton.layout(negativeButtonLeft, negativeButtonTop, negativeButtonRight, negativeButtonBottom);
    }
}
