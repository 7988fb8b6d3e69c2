/*
 * Login form for an editor subscription: it collects a login and a password, rejects blank values,
 * and hands the trimmed values to a weakly held callback. onFinishInflate binds the children, then
 * attaches a shared click listener, a text watcher shared by both fields and a done-key listener
 * on the password field. The host fills the title, the description and the optional links through
 * fillViewWithData or the visibility setters, and toggles the loading spinner. onLayout shifts the
 * whole form down so that the larger part of any free space ends up below it.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;

public class EditorSubscriptionLoginView extends LinearLayoutCompat {

	private TextView titleTextView;
	private TextView descriptionTextView;
	private TextInputLayout inputLayoutLogin;
	private TextInputLayout inputLayoutPassword;
	private EditText inputLogin;
	private EditText inputPassword;
	private TextView loginButtonTextView;
	private TextView forgottenPasswordTextView;
	private TextView createAccountTextView;
	private ProgressBar loadingSpinner;

	/**
	 * Reset to empty at the end of onFinishInflate, so a callback set earlier is lost; the owner
	 * must keep the callback strongly referenced.
	 */
	private WeakReference<EditorSubscriptionLoginViewCallback>
			editorSubscriptionLoginViewCallbackWeakReference;

	/**
	 * Always returns false, so the keyboard's default done behaviour still runs after the login
	 * attempt.
	 */
	private final TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
		if (editorSubscriptionLoginViewCallbackWeakReference.get() == null) {
			return false;
		}

		if (actionId == EditorInfo.IME_ACTION_DONE) {
			triggerLoginAction();
		}
		return false;
	};

	/**
	 * Does nothing while no callback is set, which lets triggerLoginAction call get() without a
	 * null check.
	 */
	private final View.OnClickListener onClickListener = v -> {
		if (editorSubscriptionLoginViewCallbackWeakReference.get() == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.login_button) {
			triggerLoginAction();
		} else if (id == R.id.forgotten_password_text_view) {
			editorSubscriptionLoginViewCallbackWeakReference.get().onForgottenPasswordLinkClicked();
		} else if (id == R.id.create_account_button) {
			editorSubscriptionLoginViewCallbackWeakReference.get().onCreateAccountButtonClicked();
		}
	};

	/**
	 * Shared by both fields. On any edit it re-checks both fields and clears the error of each
	 * non-empty one, so typing in either field can also clear the other's error.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (!Utils.isEmptyString(inputLogin.getText().toString())) {
				inputLogin.setError(null);
				inputLayoutLogin.setErrorEnabled(false);
			}
			if (!Utils.isEmptyString(inputPassword.getText().toString())) {
				inputPassword.setError(null);
				inputLayoutPassword.setErrorEnabled(false);
			}
		}
	};

	public static class EditorSubscriptionLoginViewAdapter {

		public String title;
		public String description;

		public boolean isForgottenPasswordLinkVisible;
		public boolean isCreateAccountButtonVisible;
	}

	public EditorSubscriptionLoginView(Context context) {
		super(context);
	}

	public EditorSubscriptionLoginView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditorSubscriptionLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		titleTextView = findViewById(R.id.editor_subscription_page_title);
		descriptionTextView = findViewById(R.id.editor_subscription_page_description);

		inputLayoutLogin = findViewById(R.id.input_layout_login);
		inputLogin = inputLayoutLogin.findViewById(R.id.input_login);
		inputLogin.addTextChangedListener(textWatcher);

		inputLayoutPassword = findViewById(R.id.input_layout_password);
		inputPassword = inputLayoutPassword.findViewById(R.id.input_password);
		inputPassword.addTextChangedListener(textWatcher);
		inputPassword.setOnEditorActionListener(onEditorActionListener);

		loginButtonTextView = findViewById(R.id.login_button);
		loginButtonTextView.setOnClickListener(onClickListener);

		loadingSpinner = findViewById(R.id.loading_spinner);

		forgottenPasswordTextView = findViewById(R.id.forgotten_password_text_view);
		forgottenPasswordTextView.setOnClickListener(onClickListener);

		createAccountTextView = findViewById(R.id.create_account_button);
		createAccountTextView.setOnClickListener(onClickListener);

		// Asks the input method to hide the soft keyboard for this view's window once inflation
		// finishes.
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindowToken(), 0);

		editorSubscriptionLoginViewCallbackWeakReference = new WeakReference<>(null);
	}

	/**
	 * Only turns the optional links visible; use the setters below to hide them.
	 */
	public void fillViewWithData(EditorSubscriptionLoginViewAdapter editorSubscriptionLoginViewAdapter) {
		final EditorSubscriptionLoginViewAdapter data = editorSubscriptionLoginViewAdapter;
		titleTextView.setText(data.title);
		descriptionTextView.setText(data.description);

		if (data.isForgottenPasswordLinkVisible) {
			forgottenPasswordTextView.setVisibility(View.VISIBLE);
		}

		if (data.isCreateAccountButtonVisible) {
			createAccountTextView.setVisibility(View.VISIBLE);
		}
	}

	public void setEditorSubscriptionLoginViewCallback(
			EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback) {
		editorSubscriptionLoginViewCallbackWeakReference = new WeakReference<>(
				editorSubscriptionLoginViewCallback);
	}

	public interface EditorSubscriptionLoginViewCallback {
		void onLoginAction(String login, String password);
		void onForgottenPasswordLinkClicked();
		void onCreateAccountButtonClicked();
	}

	public void setLoaderVisible(boolean visible) {
		loadingSpinner.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setForgottenPasswordLinkVisible(boolean visible) {
		forgottenPasswordTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setCreateAnAccountButtonVisible(boolean visible) {
		createAccountTextView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Login is validated first, and && short-circuits. So when both fields are blank, only the
	 * login error shows and focus goes to the login field. This is reached only from the two
	 * listeners, which both return early while the callback is unset.
	 */
	private void triggerLoginAction() {
		if (validateLogin() && validatePassword()) {
			editorSubscriptionLoginViewCallbackWeakReference.get()
					.onLoginAction(inputLogin.getText().toString().trim(),
							inputPassword.getText().toString().trim());
		}
	}

	/**
	 * Blank means empty after trimming, so whitespace alone fails.
	 */
	private boolean validateLogin() {
		if (inputLogin.getText().toString().trim().isEmpty()) {
			inputLayoutLogin.setError(getContext().getString(R.string.login_empty_error));
			requestFocus(inputLogin);
			return false;
		} else {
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
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Sums the children's measured heights and six base margins. Each visible optional link
		// adds its own height plus one more margin.
		int contentHeight =
				titleTextView.getMeasuredHeight() +
				descriptionTextView.getMeasuredHeight() +
				inputLogin.getMeasuredHeight() +
				inputLayoutPassword.getMeasuredHeight() +
				loginButtonTextView.getMeasuredHeight() +
				(int) (getResources().getDimension(R.dimen.ed_sub_margin) * 6) +
				(forgottenPasswordTextView.getVisibility() == View.VISIBLE
						? forgottenPasswordTextView.getMeasuredHeight() +
						(int) getResources().getDimension(R.dimen.ed_sub_margin) : 0) +
				(createAccountTextView.getVisibility() == View.VISIBLE
						? createAccountTextView.getMeasuredHeight() +
						(int) getResources().getDimension(R.dimen.ed_sub_margin) : 0);

		int offset;

		// About 38.2 % of the free space goes above the form: a 1000 px height with 600 px of
		// content gives the title a 152 px top margin. When the content fills or exceeds the
		// height, the margin is reset to 0.
		if (contentHeight < getMeasuredHeight()) {
			offset = (int) ((getMeasuredHeight() - contentHeight) * 0.381966011231047); // (3 - sqrt(5)) / 2, from the golden ratio
			((MarginLayoutParams) titleTextView.getLayoutParams()).topMargin = offset;
		} else {
			((MarginLayoutParams) titleTextView.getLayoutParams()).topMargin = 0;
		}

		// Runs after the margin change, so the standard vertical layout places the children with
		// the new title margin.
		super.onLayout(changed, l, t, r, b);
	}
}
