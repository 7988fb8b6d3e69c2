/*
 * Custom view group for a popup that asks for a free-text message, with a title, a text field, and
 * send and cancel buttons on one row. When inflation finishes, the children are bound and both
 * buttons are wired to one shared click listener, so the view must come from a layout holding
 * those ids. The listener tells the buttons apart by id and forwards to the weakly held callback.
 * The caller can then read or replace the text through getMessage and setMessage.
 */
package com.melvarex.views.feedback;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

import static android.view.View.MeasureSpec.getSize;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static com.melvarex.utils.Utils.convertDpToPx;

public class UserMessagePopupView extends ViewGroup {
    private TextView titleTextView;
    private EditText messageEditText;
    private TextView positiveButton;
    private TextView negativeButton;
    private WeakReference<UserMessagePopupViewCallback> userMessagePopupViewCallbackWeakReference;

    public interface UserMessagePopupViewCallback {
        void onSendButtonClicked();
        void onCancelButtonClicked();
    }

    private final OnClickListener onClickListener = view -> {
        // With no callback set, or once the callback has been collected, clicks on either button
        // are ignored.
        if (userMessagePopupViewCallbackWeakReference.get() == null) {
            return;
        }
        // Dispatches on the clicked view's id; a view with any other id that uses this listener
        // does nothing.
        if (view.getId() == R.id.positive_button) {
            userMessagePopupViewCallbackWeakReference.get().onSendButtonClicked();
        } else if (view.getId() == R.id.negative_button) {
            userMessagePopupViewCallbackWeakReference.get().onCancelButtonClicked();
        }
    };

    public UserMessagePopupView(Context context) {
        super(context);
    }

    public UserMessagePopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserMessagePopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        titleTextView = findViewById(R.id.title_text_view);
        messageEditText = findViewById(R.id.message_edit_text);
        positiveButton = findViewById(R.id.positive_button);
        positiveButton.setOnClickListener(onClickListener);
        negativeButton = findViewById(R.id.negative_button);
        negativeButton.setOnClickListener(onClickListener);
        // Empty reference until a callback is set, so get() returns null rather than the field
        // being null.
        userMessagePopupViewCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * The popup holds only a weak reference, so the caller must keep its own strong reference to
     * the callback or clicks stop reaching it.
     */
    public void setUserMessagePopupViewCallback(UserMessagePopupViewCallback userMessagePopupViewCallback) {
        userMessagePopupViewCallbackWeakReference = new WeakReference<>(userMessagePopupViewCallback);
    }

    public String getMessage() {
        // Reads the field's current text on each call; nothing is cached.
        return messageEditText.getText().toString();
    }

    public void setMessage(String message) {
        messageEditText.setText(message);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specWidth = getSize(widthMeasureSpec);
        getSize(heightMeasureSpec);

        titleTextView.measure(
                makeMeasureSpec(specWidth * 9 / 10, MeasureSpec.AT_MOST),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );

        // Unlike the title, the field takes exactly 90% of the width and a fixed 100 dp height,
        // whatever its content.
        messageEditText.measure(
                makeMeasureSpec(specWidth * 9 / 10, MeasureSpec.EXACTLY),
                makeMeasureSpec(convertDpToPx(getContext(), 100), MeasureSpec.EXACTLY)
        );

        positiveButton.measure(
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );

        negativeButton.measure(
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED),
                makeMeasureSpec(getDefaultSize(0, 0), MeasureSpec.UNSPECIFIED)
        );

        // Only the send button's height counts, since both buttons share a row. The extra 70 dp
        // covers 15 dp above the title, 20 dp above the field and 15 dp above the buttons, leaving
        // 20 dp below.
        final int specHeight = titleTextView.getMeasuredHeight() + messageEditText.getMeasuredHeight() +
                positiveButton.getMeasuredHeight() + convertDpToPx(getContext(), 70);

        setMeasuredDimension(makeMeasureSpec(specWidth, MeasureSpec.EXACTLY),
                makeMeasureSpec(specHeight, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;

        int left = (width - titleTextView.getMeasuredWidth()) / 2;
        int top = convertDpToPx(getContext(), 15);
        int right = left + titleTextView.getMeasuredWidth();
        int bottom = top + titleTextView.getMeasuredHeight();
        titleTextView.layout(left, top, right, bottom);

        left = (width - messageEditText.getMeasuredWidth()) / 2;
        top = titleTextView.getBottom() + convertDpToPx(getContext(), 20);
        right = left + messageEditText.getMeasuredWidth();
        bottom = top + messageEditText.getMeasuredHeight();
        messageEditText.layout(left, top, right, bottom);

        // The buttons sit on either side of the center with a 20 dp gap. At width 1000 with 10 dp
        // equal to 30 px, send starts at 530 and cancel ends at 470, both at the same top.
        left = width / 2 + convertDpToPx(getContext(), 10);
        top = messageEditText.getBottom() + convertDpToPx(getContext(), 15);
        right = left + positiveButton.getMeasuredWidth();
        bottom = top + positiveButton.getMeasuredHeight();
        positiveButton.layout(left, top, right, bottom);

        // Cancel is built from its right edge leftwards, so its width can change without moving it
        // toward the center.
        right = width / 2 - convertDpToPx(getContext(), 10);
        left = right - negativeButton.getMeasuredWidth();
        bottom = top + negativeButton.getMeasuredHeight();
        negativeButton.layout(left, top, right, bottom);
    }
}
