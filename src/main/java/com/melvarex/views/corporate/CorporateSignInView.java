/*
 * A sign-in screen that shows either a native form or a web login widget. Which one depends on
 * whether fillViewWithData receives a web login URL. The native form checks that the login and
 * password are not blank before passing them to a callback held through a weak reference. The
 * password keyboard's Done action and the login button both start that check. Measuring and layout
 * give the visible block the full size, and the title's top margin pushes the native form down to
 * the golden-ratio point of the free space.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.WebWidgetLayout;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;

public class CorporateSignInView extends ViewGroup {
    /**
     * Set to an empty reference in onFinishInflate; clicks are ignored while get() returns null.
     */
    private WeakReference<CorporateSignInViewCallback> corporateSignInViewCallbackWeakReference;
    private View nativeLoginParentView;
    private View nativeLoginView;
    private WebWidgetLayout webLoginView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private EditText inputLogin;
    private EditText inputPassword;
    private TextInputLayout inputLayoutLogin;
    private TextInputLayout inputLayoutPassword;
    private CheckBox checkbox;
    private TextView loginButtonTextView;
    private ProgressBar loadingSpinner;
    private TextView forgottenPasswordTextView;
    // listeners
    private final TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE:
                    triggerLoginAction();
                    break;
            }
            return false;
        }
    };
    // listener
    private final OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no callback, neither the login button nor the forgotten-password link does
            // anything.
            if (corporateSignInViewCallbackWeakReference.get() == null) {
                return;
            }

            if (v.getId() == R.id.login_button) {
                triggerLoginAction();
            } else if (v.getId() == R.id.forgotten_password_text_view) {
                corporateSignInViewCallbackWeakReference.get().onForgottenPasswordLinkClicked();
            }
        }
    };

    public CorporateSignInView(Context context) {
        super(context);
    }

    public CorporateSignInView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateSignInView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // elements contained in native_login_layout
        nativeLoginParentView = findViewById(R.id.native_login_parent_layout);
        nativeLoginView = nativeLoginParentView.findViewById(R.id.native_login_layout);

        titleTextView = nativeLoginView.findViewById(R.id.corporate_sign_in_page_title);
        descriptionTextView = nativeLoginView.findViewById(R.id.corporate_sign_in_page_description);

        inputLayoutLogin = nativeLoginView.findViewById(R.id.input_layout_login);
        inputLogin = inputLayoutLogin.findViewById(R.id.input_login);
        inputLayoutPassword = nativeLoginView.findViewById(R.id.input_layout_password);
        inputPassword = inputLayoutPassword.findViewById(R.id.input_password);
        inputPassword.setOnEditorActionListener(onEditorActionListener);

        // The checkbox uses the AppCompat checkbox id, not an id of this app.
        checkbox = nativeLoginView.findViewById(androidx.appcompat.R.id.checkbox);

        loginButtonTextView = nativeLoginView.findViewById(R.id.login_button);
        loginButtonTextView.setOnClickListener(onClickListener);

        loadingSpinner = nativeLoginView.findViewById(R.id.sign_in_loading_spinner);

        // The forgotten-password link is looked up across the whole view, not inside the native
        // form.
        forgottenPasswordTextView = findViewById(R.id.forgotten_password_text_view);
        forgottenPasswordTextView.setOnClickListener(onClickListener);

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Hide keyboard
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

        corporateSignInViewCallbackWeakReference = new WeakReference<>(null);

        webLoginView = findViewById(R.id.web_login_layout);
    }

    /**
     * An empty web URL selects the native form. Each branch only makes its own block visible and
     * leaves the other block's visibility as it was.
     */
    public void fillViewWithData(CorporateSignInViewAdapter adapter) {
        if (Utils.isEmptyString(adapter.webLoginURL)) {
            // native login displayed
            nativeLoginParentView.setVisibility(VISIBLE);

            titleTextView.setText(adapter.title);
            descriptionTextView.setText(adapter.description);

            // A stored login is filled in only when it is non-empty, so text already typed in the
            // field is not cleared.
            if (!Utils.isEmptyString(adapter.corporateLogin)) {
                // fill the login in EditText
                inputLogin.setText(adapter.corporateLogin);
            }

            // This only shows the link; hiding it again takes
            // setForgottenPasswordLinkVisible(false).
            if (adapter.isForgottenPasswordLinkVisible) {
                forgottenPasswordTextView.setVisibility(VISIBLE);
            }

            checkbox.setVisibility(adapter.isCheckboxVisible ? VISIBLE : GONE);

        } else {
            // web login displayed
            webLoginView.setVisibility(VISIBLE);

            // Without a network connection, an offline message is shown and no URL is loaded.
            final boolean isNetworkReachable = Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance());
            if (isNetworkReachable) {
                webLoginView.showWebView();

                webLoginView.loadURL(adapter.webLoginURL);
            } else {
                webLoginView.showOfflineMessage();
            }
        }
    }

    public void setCorporateSignInViewCallback(CorporateSignInViewCallback corporateSignInViewCallback) {
        corporateSignInViewCallbackWeakReference = new WeakReference<>(corporateSignInViewCallback);
    }

    public boolean isCheckboxChecked() {
        return checkbox.isChecked();
    }

    public void setLoaderVisible(boolean visible) {
        loadingSpinner.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setForgottenPasswordLinkVisible(boolean visible) {
        forgottenPasswordTextView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setWebViewDelegate(WebWidgetLayout.WebViewDelegate webViewDelegate) {
        webLoginView.setWebViewDelegate(webViewDelegate);
    }

    private void triggerLoginAction() {
        // The && means the password is checked only after the login passes, so at most one field
        // shows an error and takes focus.
        if (validateLogin() && validatePassword()) {
            corporateSignInViewCallbackWeakReference.get().onLoginAction(inputLogin.getText().toString(),
                    inputPassword.getText().toString());
        }
    }

    private boolean validateLogin() {
        // Trimming makes a whitespace-only entry count as empty, but the untrimmed text is what
        // gets sent.
        if (inputLogin.getText().toString().trim().isEmpty()) {
            inputLayoutLogin.setError(getContext().getString(R.string.login_empty_error));
            requestFocus(inputLogin);
            return false;
        } else {
            // Disabling the error also clears any message left from an earlier failed attempt.
            inputLayoutLogin.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword() {
        if (inputPassword.getText().toString().trim().isEmpty()) {
            inputLayoutPassword.setError(getContext().getString(R.string.password_empty_error));
            requestFocus(inputPassword);
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    private void requestFocus(View view) {
        view.requestFocus();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Each block is measured only while it is visible, and each gets exactly the full
        // available size.
        if (nativeLoginParentView.getVisibility() == VISIBLE) {
            // measure
            nativeLoginParentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

            // avoid that our inner login layout has a height layout_wrap_content
            nativeLoginView.setMinimumHeight(height);
        }

        if (webLoginView.getVisibility() == VISIBLE) {
            webLoginView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (nativeLoginParentView.getVisibility() == VISIBLE) {
            // The form's natural height is the sum of the title, description, login field,
            // password layout and button heights plus six sub-margins. A visible checkbox adds its
            // height plus one more margin.
            final int nativeLoginParentViewDesiredHeight = titleTextView.getMeasuredHeight() +
                    descriptionTextView.getMeasuredHeight() +
                    inputLogin.getMeasuredHeight() +
                    inputLayoutPassword.getMeasuredHeight() +
                    loginButtonTextView.getMeasuredHeight() +
                    (int) (6 * getResources().getDimension(R.dimen.ed_sub_margin)) +
                    (checkbox.getVisibility() == VISIBLE ? checkbox.getMeasuredHeight() + +(int) getResources().getDimension(R.dimen.ed_sub_margin)
                            : 0);
            // If the form fits, the title's top margin is set to 38.2% of the free height; for
            // example, 1000px of space and a 600px form give a 152px margin. Otherwise the margin
            // is 0.
            if (nativeLoginParentViewDesiredHeight < nativeLoginParentView.getMeasuredHeight()) {
                final MarginLayoutParams layoutParams1 = (MarginLayoutParams) titleTextView.getLayoutParams();

                // place the login block at the golden-ratio point of the free vertical space
                layoutParams1.topMargin = (int) ((getMeasuredHeight() - nativeLoginParentViewDesiredHeight) *
                        0.381966011231047);
            } else {
                ((MarginLayoutParams) titleTextView.getLayoutParams()).topMargin = 0;
            }
            nativeLoginParentView.layout(l, t, r, b);
        }

        if (webLoginView.getVisibility() == VISIBLE) {
            // The web widget gets the same bounds as the native form.
            webLoginView.layout(l, t, r, b);
        }
    }

    public interface CorporateSignInViewCallback {
        void onLoginAction(String login, String password);

        void onForgottenPasswordLinkClicked();
    }

    /**
     * A plain value holder for fillViewWithData; an empty webLoginURL selects the native form and
     * its other fields.
     */
    public static class CorporateSignInViewAdapter {
        public String title;
        public String description;
        public String webLoginURL;
        public String corporateLogin;
        public boolean isForgottenPasswordLinkVisible;
        public boolean isCheckboxVisible;
    }
}
