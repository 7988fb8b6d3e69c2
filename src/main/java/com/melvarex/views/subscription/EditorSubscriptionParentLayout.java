/*
 * Hosts two alternative panels, a login view and a logout view, each inside its own container, and
 * shows one of them at a time through showLoginInterface. The panels are found by id in
 * onFinishInflate and exposed through getters, so callers can fill them and set callbacks. On each
 * measure pass, both panels receive this layout's available height as their minimum height before
 * FrameLayout measures the children.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.vanlife.R;

public class EditorSubscriptionParentLayout extends FrameLayout {

    private View loginViewParent;

    private EditorSubscriptionLoginView editorSubscriptionLoginView;

    private View logoutViewParent;

    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;

    public EditorSubscriptionParentLayout(Context context) {
        super(context);
    }

    public EditorSubscriptionParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditorSubscriptionParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        loginViewParent = findViewById(R.id.login_parent_layout);
        // Each panel is looked up within its container, so both ids must sit under the matching
        // parent in the XML.
        editorSubscriptionLoginView = loginViewParent.findViewById(R.id.login_layout);

        logoutViewParent = findViewById(R.id.logout_parent_layout);
        editorSubscriptionLogoutView = logoutViewParent.findViewById(R.id.logout_layout);
    }

    public EditorSubscriptionLoginView getEditorSubscriptionLoginView() {
        return editorSubscriptionLoginView;
    }

    public EditorSubscriptionLogoutView getEditorSubscriptionLogoutView() {
        return editorSubscriptionLogoutView;
    }

    /**
     * true shows the login container and hides the logout one; false does the reverse. GONE also
     * removes the hidden container from layout.
     */
    public void showLoginInterface(boolean shouldShowLoginInterface) {
        if (shouldShowLoginInterface) {
            loginViewParent.setVisibility(VISIBLE);
            logoutViewParent.setVisibility(GONE);
        } else {
            loginViewParent.setVisibility(GONE);
            logoutViewParent.setVisibility(VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // These are set before super.onMeasure, so the children see the new minimum in this same
        // pass. The logout panel then uses the larger of this value and its content height.
        editorSubscriptionLoginView.setMinimumHeight(heightSize);
        editorSubscriptionLogoutView.setMinimumHeight(heightSize);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
