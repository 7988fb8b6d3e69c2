/*
 * Draws a signed-in account panel: a colored header with an icon, a connected label, the account
 * name and a logout button that straddles the header's lower edge, then a titled section with a
 * separator line, a description and a vertical list of subscription item cards. fillViewWithData
 * copies an adapter's texts into the views and rebuilds the card list. onMeasure sizes every child
 * by hand and onLayout places them using fixed dp offsets. The children are found by id in
 * onFinishInflate, so the view must be inflated from XML before data is filled or it is measured,
 * and logout clicks are forwarded to a weakly held callback.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends ViewGroup directly, so there are no layout rules of its own: only the children handled
 * in onMeasure and onLayout are measured and placed.
 */
public class EditorSubscriptionLogoutView extends ViewGroup {

    private View coloredBackgroundView;

    private View blackAlphaBackgroundView;

    private ImageView iconImageView;

    private TextView connectedTextView;

    private TextView accountNameTextView;

    private TextView logoutTextView;

    private TextView titleTextView;

    private View separatorView;

    private TextView descriptionTextView;

    private LinearLayoutCompat cardViewsLinearLayout;

    /**
     * The reference is weak, so this view never keeps the callback alive; the caller must hold its
     * own strong reference, or clicks are silently dropped once the callback is collected.
     */
    private WeakReference<EditorSubscriptionLogoutViewCallback> editorSubscriptionLogoutViewCallbackWeakReference;

    public EditorSubscriptionLogoutView(Context context) {
        super(context);
    }

    public EditorSubscriptionLogoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionLogoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Later methods read these fields without null checks, so each id must exist in the
        // inflated layout.
        coloredBackgroundView = findViewById(R.id.colored_view);
        blackAlphaBackgroundView = findViewById(R.id.black_alpha_view);
        iconImageView = findViewById(R.id.icon_image_view);
        connectedTextView = findViewById(R.id.connected_text_view);
        accountNameTextView = findViewById(R.id.account_name_text_view);

        logoutTextView = findViewById(R.id.logout_button);
        // onClickListener is a field initializer, so it is already assigned by the time inflation
        // finishes.
        logoutTextView.setOnClickListener(onClickListener);

        titleTextView = findViewById(R.id.title_text_view);
        separatorView = findViewById(R.id.separator_line_view);
        descriptionTextView = findViewById(R.id.description_text_view);
        cardViewsLinearLayout = findViewById(R.id.linear_layout);

        // An empty reference rather than null lets the click listener call get() before any
        // callback has been set.
        editorSubscriptionLogoutViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(EditorSubscriptionLogoutViewAdapter editorSubscriptionLogoutViewAdapter) {
        accountNameTextView.setText(editorSubscriptionLogoutViewAdapter.accountName);
        titleTextView.setText(editorSubscriptionLogoutViewAdapter.title);
        descriptionTextView.setText(editorSubscriptionLogoutViewAdapter.description);

        // Clearing first lets this method be called again with new data without stacking duplicate
        // cards.
        cardViewsLinearLayout.removeAllViews();
        for (EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter editorSubscriptionItemViewAdapter : editorSubscriptionLogoutViewAdapter.editorSubscriptionItemViewAdapterList) {
            EditorSubscriptionItemView editorSubscriptionItemView = new EditorSubscriptionItemView(getContext());
            editorSubscriptionItemView.fillViewWithData(editorSubscriptionItemViewAdapter);
            // Each card is at least 55 dp tall and is followed by a 10 dp spacer, including after
            // the last card, so n items add n spacers.
            editorSubscriptionItemView.setMinimumHeight(Utils.convertDpToPx(getContext(), 55));
            cardViewsLinearLayout.addView(editorSubscriptionItemView);

            Space space = new Space(getContext());
            // The spacer spans the full width and is 10 dp tall.
            space.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Utils.convertDpToPx(getContext(), 10)));
            cardViewsLinearLayout.addView(space);
        }
    }

    public void setEditorSubscriptionLogoutViewCallback(EditorSubscriptionLogoutViewCallback editorSubscriptionLogoutViewCallback) {
        // Replaces any earlier callback; passing null stops click forwarding.
        this.editorSubscriptionLogoutViewCallbackWeakReference = new WeakReference<>(editorSubscriptionLogoutViewCallback);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the width size is used. The width mode is ignored and the height spec is never
        // read, because the height comes from the content and the minimum height.
        int parentWidthSize = MeasureSpec.getSize(widthMeasureSpec);

        int minimumHeight = this.getMinimumHeight();

        // The header children are measured unconstrained, so their natural sizes drive the header
        // height.
        iconImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        connectedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        accountNameTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        logoutTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Header height is the stacked heights plus half the logout button, since the button
        // overlaps the header edge, plus 40 dp. For example, icon 48, label 20, name 24 and button
        // 40 px give 112 px plus 40 dp. onLayout spends 30 dp of that between the stacked items,
        // leaving 10 dp above the icon.
        int coloredViewHeight = iconImageView.getMeasuredHeight() + connectedTextView.getMeasuredHeight() + accountNameTextView.getMeasuredHeight() + logoutTextView.getMeasuredHeight() / 2 + Utils.convertDpToPx(getContext(), 40);
        coloredBackgroundView.measure(MeasureSpec.makeMeasureSpec(parentWidthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coloredViewHeight, MeasureSpec.EXACTLY));
        blackAlphaBackgroundView.measure(MeasureSpec.makeMeasureSpec(parentWidthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(blackAlphaBackgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The separator fills the row beside the title. At 3x density, a width of 1080 px and a
        // title of 300 px give 1080 - 300 - 90 = 690 px. With the 10 dp title inset and the 10 dp
        // gap used in onLayout, this leaves 10 dp at the right edge.
        int separatorLineLength = parentWidthSize - titleTextView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 30);
        separatorView.measure(MeasureSpec.makeMeasureSpec(separatorLineLength, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));
        // The description wraps within the width less 20 dp, which matches its 10 dp left inset in
        // onLayout.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(parentWidthSize - Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        cardViewsLinearLayout.measure(MeasureSpec.makeMeasureSpec(parentWidthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Content height adds the header, the connected label's height again, the title, the
        // description, the card list and 50 dp of spacing.
        int relativeContentHeight = coloredBackgroundView.getMeasuredHeight() + connectedTextView.getMeasuredHeight() + titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight() + cardViewsLinearLayout.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);

        // The minimum height, which EditorSubscriptionParentLayout sets to its own height, wins
        // when the content is shorter. The panel is therefore never shorter than that, and it
        // grows past it when the content is taller.
        int height = minimumHeight;

        if (relativeContentHeight > minimumHeight) {
            height = relativeContentHeight;
        }

        // Finally: set measured dimensions
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(parentWidthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children are placed relative to this view's own origin. Horizontal positions are
        // centered in parentWidth except in the title section.
        int parentWidth = right - left;

        int coloredLeft = 0;
        int coloredTop = 0;
        int coloredRight = coloredLeft + coloredBackgroundView.getMeasuredWidth();
        int coloredBottom = coloredTop + coloredBackgroundView.getMeasuredHeight();
        coloredBackgroundView.layout(coloredLeft, coloredTop, coloredRight, coloredBottom);

        int coloredAlphaLeft = 0;
        int coloredAlphaTop = 0;
        // The dimming overlay takes the colored header's measured size, so it covers exactly the
        // header's rectangle.
        int coloredAlphaRight = coloredAlphaLeft + coloredBackgroundView.getMeasuredWidth();
        int coloredAlphaBottom = coloredAlphaTop + coloredBackgroundView.getMeasuredHeight();
        blackAlphaBackgroundView.layout(coloredAlphaLeft, coloredAlphaTop, coloredAlphaRight, coloredAlphaBottom);

        int logoutLeft = (parentWidth - logoutTextView.getMeasuredWidth()) / 2;
        // The button's vertical center sits on the header's bottom edge, half over the header and
        // half below it.
        int logoutTop = coloredBackgroundView.getBottom() - logoutTextView.getMeasuredHeight() / 2;
        int logoutRight = logoutLeft + logoutTextView.getMeasuredWidth();
        int logoutBottom = logoutTop + logoutTextView.getMeasuredHeight();
        logoutTextView.layout(logoutLeft, logoutTop, logoutRight, logoutBottom);

        // The header items are stacked upward from the button, each ending 10 dp above the top of
        // the one below. Each step reads the getTop() of the view placed just before it, so this
        // order must be kept.
        int accountNameLeft = (parentWidth - accountNameTextView.getMeasuredWidth()) / 2;
        int accountNameRight = accountNameLeft + accountNameTextView.getMeasuredWidth();
        int accountNameBottom = logoutTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        int accountNameTop = accountNameBottom - accountNameTextView.getMeasuredHeight();
        accountNameTextView.layout(accountNameLeft, accountNameTop, accountNameRight, accountNameBottom);

        int connectedLeft = (parentWidth - connectedTextView.getMeasuredWidth()) / 2;
        int connectedRight = connectedLeft + connectedTextView.getMeasuredWidth();
        int connectedBottom = accountNameTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        int connectedTop = connectedBottom - connectedTextView.getMeasuredHeight();
        connectedTextView.layout(connectedLeft, connectedTop, connectedRight, connectedBottom);

        int iconLeft = (parentWidth - iconImageView.getMeasuredWidth()) / 2;
        int iconRight = iconLeft + iconImageView.getMeasuredWidth();
        int iconBottom = connectedTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        int iconTop = iconBottom - iconImageView.getMeasuredHeight();
        iconImageView.layout(iconLeft, iconTop, iconRight, iconBottom);

        int margins = Utils.convertDpToPx(getContext(), 10);
        int titleLeft = margins;
        // The title starts one button height below the button's bottom, so the gap follows the
        // button's size.
        int titleTop = logoutTextView.getBottom() + logoutTextView.getMeasuredHeight();
        // The title keeps its natural width, starting from a 10 dp left inset.
        int titleRight = margins * 1 + titleTextView.getMeasuredWidth();
        int titleBottom = titleTop + titleTextView.getMeasuredHeight();
        titleTextView.layout(titleLeft, titleTop, titleRight, titleBottom);

        int separatorLeft = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
        // The separator is vertically centered on the title line.
        int separatorTop = titleTextView.getTop() + titleTextView.getMeasuredHeight() / 2;
        int separatorRight = separatorLeft + separatorView.getMeasuredWidth();
        int separatorBottom = separatorTop + separatorView.getMeasuredHeight();
        separatorView.layout(separatorLeft, separatorTop, separatorRight, separatorBottom);

        // The description shares the title's left edge.
        int descriptionLeft = titleTextView.getLeft();
        int descriptionTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int descriptionRight = descriptionLeft + descriptionTextView.getMeasuredWidth();
        int descriptionBottom = descriptionTop + descriptionTextView.getMeasuredHeight();
        descriptionTextView.layout(descriptionLeft, descriptionTop, descriptionRight, descriptionBottom);

        // The card list is measured at the full width, so this left edge is 0 when parentWidth
        // matches that measured width.
        int cardViewsLinearLayoutLeft = (parentWidth - cardViewsLinearLayout.getMeasuredWidth()) / 2;
        int cardViewsLinearLayoutTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int cardViewsLinearLayoutRight = cardViewsLinearLayoutLeft + cardViewsLinearLayout.getMeasuredWidth();
        int cardViewsLinearLayoutBottom = cardViewsLinearLayoutTop + cardViewsLinearLayout.getMeasuredHeight();
        cardViewsLinearLayout.layout(cardViewsLinearLayoutLeft, cardViewsLinearLayoutTop, cardViewsLinearLayoutRight, cardViewsLinearLayoutBottom);
    }

    private final View.OnClickListener onClickListener = v -> {
        // The click is dropped when no callback has been set or the callback has been collected.
        if (editorSubscriptionLogoutViewCallbackWeakReference.get() != null) {
            editorSubscriptionLogoutViewCallbackWeakReference.get().onLogoutButtonClicked();
        }
    };

    public interface EditorSubscriptionLogoutViewCallback {
        void onLogoutButtonClicked();
    }

    /**
     * Plain data holder read by fillViewWithData. The list is final and starts empty, so callers
     * add items to it rather than replacing it; the texts are passed to setText as they are.
     */
    public static class EditorSubscriptionLogoutViewAdapter {

        public final List<EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter> editorSubscriptionItemViewAdapterList;

        public String accountName;

        public String title;

        public Spannable description;

        public EditorSubscriptionLogoutViewAdapter() {
            editorSubscriptionItemViewAdapterList = new ArrayList<>();
        }
    }
}
