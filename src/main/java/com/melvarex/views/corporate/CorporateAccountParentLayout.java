/*
 * A FrameLayout that switches between a sign-in view and a sign-out container and exposes both
 * child views to its owner. onFinishInflate finds them, so the getters and showLoginInterface can
 * be used only after inflation. Before FrameLayout measures, onMeasure gives the sign-out view a
 * minimum height equal to the available height.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.vanlife.R;

public class CorporateAccountParentLayout extends FrameLayout {
    private CorporateSignInView corporateSignInView;
    private View logoutViewParent;
    private CorporateSignOutView corporateSignOutView;

    public CorporateAccountParentLayout(@NonNull Context context) {
        super(context);
    }

    public CorporateAccountParentLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateAccountParentLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        corporateSignInView = findViewById(R.id.login_parent_layout);

        logoutViewParent = findViewById(R.id.logout_parent_layout);
        // The sign-out view is looked up inside its container, and the container's visibility is
        // what gets switched.
        corporateSignOutView = logoutViewParent.findViewById(R.id.logout_layout);
    }

    public CorporateSignInView getCorporateSignInView() {
        return corporateSignInView;
    }

    public CorporateSignOutView getCorporateSignOutView() {
        return corporateSignOutView;
    }

    /**
     * Exactly one of the two is visible after each call; true shows the sign-in view.
     */
    public void showLoginInterface(boolean show) {
        if (show) {
            corporateSignInView.setVisibility(VISIBLE);
            logoutViewParent.setVisibility(GONE);
        } else {
            corporateSignInView.setVisibility(GONE);
            logoutViewParent.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // make the sign out view at least as tall as the available height
        corporateSignOutView.setMinimumHeight(height);

        // The minimum height is set before super.onMeasure, so this same measure pass already uses
        // it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
