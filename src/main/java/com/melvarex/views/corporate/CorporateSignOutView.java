/*
 * Lays out a sign-out card by hand: a colored header with an icon, a "connected" label and the
 * account name stacked upward from a logout button that straddles the header's bottom edge, and
 * below it either a loading spinner or a description followed by a list of account cards. The
 * children are looked up by id after XML inflation, so the view works only when inflated from a
 * layout that contains those ids. fillViewWithData sets the texts and rebuilds the cards, and
 * setLoaderVisible switches between spinner and content. Logout clicks go to a callback that is
 * held only weakly.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CorporateSignOutView extends ViewGroup {

    private View coloredBackgroundView;
    private View blackAlphaBackgroundView;
    private ImageView iconImageView;
    private TextView connectedTextView;
    private TextView accountNameTextView;
    private TextView logoutTextView;
    private ProgressBar loadingSpinner;
    private TextView descriptionTextView;
    private LinearLayoutCompat cardViewsLinearLayout;
    /**
     * Held weakly, so the view never keeps the callback alive: the caller must hold its own strong
     * reference or logout clicks are silently dropped once it is collected.
     */
    private WeakReference<CorporateSignOutViewCallback> corporateSignOutViewCallbackWeakReference;

    public CorporateSignOutView(Context context) {
        super(context);
    }

    public CorporateSignOutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateSignOutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Every other method dereferences these fields, so they stay null and the view crashes if
        // it is constructed in code without going through XML inflation.
        coloredBackgroundView = findViewById(R.id.colored_view);
        blackAlphaBackgroundView = findViewById(R.id.black_alpha_view);
        iconImageView = findViewById(R.id.icon_image_view);
        connectedTextView = findViewById(R.id.connected_text_view);
        accountNameTextView = findViewById(R.id.account_name_text_view);
        logoutTextView = findViewById(R.id.logout_button);
        // The listener is a field initializer, so it is already assigned by the time inflation
        // finishes and this call runs.
        logoutTextView.setOnClickListener(onClickListener);
        loadingSpinner = findViewById(R.id.content_loading_spinner);
        descriptionTextView = findViewById(R.id.description_text_view);
        cardViewsLinearLayout = findViewById(R.id.linear_layout);

        // Starting with an empty reference rather than null lets the click listener call get()
        // without first checking the reference itself.
        corporateSignOutViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(CorporateSignOutViewAdapter corporateSignOutViewAdapter) {
        accountNameTextView.setText(corporateSignOutViewAdapter.accountName);
        descriptionTextView.setText(corporateSignOutViewAdapter.description);
        // Clearing first makes repeated calls replace the cards instead of appending to them; an
        // empty adapter list leaves the container empty.
        cardViewsLinearLayout.removeAllViews();

        // Each card gets a 55dp minimum height and is followed by a 10dp full-width Space,
        // including the last card, so the list always ends with a trailing gap.
        for (CorporateAccountItemView.CorporateAccountItemViewAdapter corporateAccountItemViewAdapter : corporateSignOutViewAdapter.corporateAccountItemViewAdapterList) {
            CorporateAccountItemView corporateAccountItemView = new CorporateAccountItemView(getContext());
            corporateAccountItemView.fillViewWithData(corporateAccountItemViewAdapter);
            corporateAccountItemView.setMinimumHeight(Utils.convertDpToPx(getContext(), 55));
            cardViewsLinearLayout.addView(corporateAccountItemView);
            Space space = new Space(getContext());
            space.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.convertDpToPx(getContext(), 10)));
            cardViewsLinearLayout.addView(space);
        }
    }

    public void setCorporateSignOutViewCallback(CorporateSignOutViewCallback corporateSignOutViewCallback) {
        this.corporateSignOutViewCallbackWeakReference = new WeakReference<>(corporateSignOutViewCallback);
    }

    /**
     * onLayout branches on the spinner's visibility, so this toggle also decides which children
     * get positioned. onMeasure still measures the description and cards and adds their heights
     * even while they are hidden.
     */
    public void setLoaderVisible(boolean visible) {
        if (visible) {
            loadingSpinner.setVisibility(VISIBLE);
            descriptionTextView.setVisibility(GONE);
            cardViewsLinearLayout.setVisibility(GONE);
        } else {
            loadingSpinner.setVisibility(GONE);
            descriptionTextView.setVisibility(VISIBLE);
            cardViewsLinearLayout.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int minHeight = getMinimumHeight();

        // UNSPECIFIED specs give the header children their natural size, which the header height
        // and the centered layout are built from.
        iconImageView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        connectedTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        accountNameTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        logoutTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Header height is the stacked children plus half the logout button plus 40dp. Tracing
        // onLayout upward from the header's bottom edge: half the logout height, 10dp, the name,
        // 10dp, the connected label, 10dp, then the icon. That uses 30dp of the 40dp and leaves
        // 10dp above the icon. For example, icon 96, label 40, name 50 and logout 60 give
        // 96+40+50+30 plus 40dp.
        final int coloredViewHeight = iconImageView.getMeasuredHeight() + connectedTextView.getMeasuredHeight() + accountNameTextView.getMeasuredHeight() + (logoutTextView.getMeasuredHeight() / 2) + Utils.convertDpToPx(getContext(), 40);
        coloredBackgroundView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(coloredViewHeight, MeasureSpec.EXACTLY));
        blackAlphaBackgroundView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(blackAlphaBackgroundView.getMeasuredHeight(), MeasureSpec.EXACTLY));

        loadingSpinner.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The 20dp subtracted here matches the 10dp left inset used for the description in
        // onLayout, leaving 10dp free on each side.
        descriptionTextView.measure(MeasureSpec.makeMeasureSpec(widthSize - Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Cards get the full width exactly and an unbounded height, so the container grows to fit
        // every card and spacer.
        cardViewsLinearLayout.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The height is computed purely from content and ignores the height spec's size and mode,
        // then is raised to getMinimumHeight when it comes out smaller.
        int heightSize = coloredViewHeight + connectedTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight() + cardViewsLinearLayout.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 50);
        if (heightSize <= minHeight) {
            heightSize = minHeight;
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are placed relative to this view, so only the width of the given bounds
        // matters. Everything is horizontally centered except the description.
        int viewWidth = r - l;

        int coloredViewWidth = coloredBackgroundView.getMeasuredWidth();
        int coloredViewHeight = coloredBackgroundView.getMeasuredHeight();
        // The black alpha view is given the header's bounds rather than its own measured size, so
        // it always covers exactly the colored header.
        coloredBackgroundView.layout(0, 0, coloredViewWidth, coloredViewHeight);
        blackAlphaBackgroundView.layout(0, 0, coloredViewWidth, coloredViewHeight);

        int logoutLeft = (viewWidth - logoutTextView.getMeasuredWidth()) / 2;
        // The logout button's vertical center sits on the header's bottom edge, so half of it
        // overlaps the header.
        int logoutTop = coloredBackgroundView.getBottom() - logoutTextView.getMeasuredHeight() / 2;
        int logoutRight = logoutLeft + logoutTextView.getMeasuredWidth();
        int logoutBottom = logoutTop + logoutTextView.getMeasuredHeight();
        logoutTextView.layout(logoutLeft, logoutTop, logoutRight, logoutBottom);

        int accountNameLeft = (viewWidth - accountNameTextView.getMeasuredWidth()) / 2;
        int accountNameRight = accountNameLeft + accountNameTextView.getMeasuredWidth();
        // Order matters here: the name is placed from logoutTextView.getTop(), the label from the
        // name's top, and the icon from the label's top. Each view must be laid out before the one
        // above it, or it would read a stale position.
        int accountNameBottom = logoutTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        int accountNameTop = accountNameBottom - accountNameTextView.getMeasuredHeight();
        accountNameTextView.layout(accountNameLeft, accountNameTop, accountNameRight, accountNameBottom);

        int connectedTextLeft = (viewWidth - connectedTextView.getMeasuredWidth()) / 2;
        int connectedTextRight = connectedTextLeft + connectedTextView.getMeasuredWidth();
        int connectedTextBottom = accountNameTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        int connectedTextTop = connectedTextBottom - connectedTextView.getMeasuredHeight();
        connectedTextView.layout(connectedTextLeft, connectedTextTop, connectedTextRight, connectedTextBottom);

        int iconLeft = (viewWidth - iconImageView.getMeasuredWidth()) / 2;
        int iconRight = iconLeft + iconImageView.getMeasuredWidth();
        int iconBottom = connectedTextView.getTop() - Utils.convertDpToPx(getContext(), 10);
        int iconTop = iconBottom - iconImageView.getMeasuredHeight();
        iconImageView.layout(iconLeft, iconTop, iconRight, iconBottom);

        // Only one branch is laid out, so the hidden spinner, or the hidden description and cards,
        // keep whatever bounds they had before.
        if (loadingSpinner.getVisibility() == VISIBLE) {
            int loadingSpinnerLeft = (viewWidth - loadingSpinner.getMeasuredWidth()) / 2;
            // Starting at the logout bottom plus one more logout height leaves a gap below the
            // button equal to its height. The description below uses the same offset.
            int loadingSpinnerTop = logoutTextView.getBottom() + logoutTextView.getMeasuredHeight();
            int loadingSpinnerRight = loadingSpinnerLeft + loadingSpinner.getMeasuredWidth();
            int loadingSpinnerBottom = loadingSpinnerTop + loadingSpinner.getMeasuredHeight();
            loadingSpinner.layout(loadingSpinnerLeft, loadingSpinnerTop, loadingSpinnerRight, loadingSpinnerBottom);
        } else {
            // The description is left-aligned at a fixed 10dp inset rather than centered.
            int descriptionLeft = Utils.convertDpToPx(getContext(), 10);
            int descriptionTop = logoutTextView.getBottom() + logoutTextView.getMeasuredHeight();
            int descriptionRight = descriptionLeft + descriptionTextView.getMeasuredWidth();
            int descriptionBottom = descriptionTop + descriptionTextView.getMeasuredHeight();
            descriptionTextView.layout(descriptionLeft, descriptionTop, descriptionRight, descriptionBottom);

            // The cards were measured at the full width, so this centering normally gives a left
            // edge of 0.
            int cardsLeft = (viewWidth - cardViewsLinearLayout.getMeasuredWidth()) / 2;
            int cardsTop = descriptionTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
            int cardsRight = cardsLeft + cardViewsLinearLayout.getMeasuredWidth();
            int cardsBottom = cardsTop + cardViewsLinearLayout.getMeasuredHeight();
            cardViewsLinearLayout.layout(cardsLeft, cardsTop, cardsRight, cardsBottom);
        }
    }

    /**
     * Does nothing when no callback was set or the callback has already been collected.
     */
    private final OnClickListener onClickListener = v -> {
        if (corporateSignOutViewCallbackWeakReference.get() != null) {
            corporateSignOutViewCallbackWeakReference.get().onLogoutButtonClicked();
        }
    };

    /**
     * A plain mutable data holder. The card list is final and starts empty, so callers add to it
     * rather than replace it.
     */
    public static class CorporateSignOutViewAdapter {
        public String accountName;
        public Spannable description;
        public final List<CorporateAccountItemView.CorporateAccountItemViewAdapter> corporateAccountItemViewAdapterList = new ArrayList<>();
    }

    public interface CorporateSignOutViewCallback {
        void onLogoutButtonClicked();
    }
}
