/*
 * Coordinator layout that hosts a search toolbar and a content search view, and turns toolbar
 * actions into calls on a weakly held callback. onFinishInflate finds the children and attaches
 * listeners for the keyboard search key, taps on the field's right-hand drawable, the options icon
 * and navigation. The public methods let the host read, clear or focus the input, and onMeasure
 * sizes the search field to leave room for the toolbar icons.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

public class SearchParentLayout extends CoordinatorLayout {

	private Toolbar toolbar;
	private EditText searchEditText;
	private ImageView optionsImageView;
	private ContentSearchView contentSearchView;

	/**
	 * Reset to empty in onFinishInflate, so the callback must be set after inflation and kept
	 * alive by its owner.
	 */
	private WeakReference<SearchToolbarCallback> searchToolbarCallbackWeakReference;

	/**
	 * Only the keyboard search action is handled. Blank or whitespace-only text returns false, so
	 * the key is not consumed and no search fires. The keyboard is hidden even when no callback is
	 * set.
	 */
	private final TextView.OnEditorActionListener onEditorActionListener = (v, actionId, event) -> {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			String searchedText = searchEditText.getText().toString().trim();
			if(Utils.isEmptyString(searchedText)) {
				return false;
			}
			if (searchToolbarCallbackWeakReference.get() != null) {
				searchToolbarCallbackWeakReference.get().onSearchAction(searchedText);
			}
			Utils.hideKeyboardFromView(getContext(), searchEditText);
			handled = true;
		}
		return handled;
	};

	/**
	 * Treats a finger lift whose raw x lies within the right drawable's width of the field's right
	 * edge as a clear tap; index 2 of getCompoundDrawables is the right drawable. The event is
	 * consumed only when a callback received it; otherwise the field handles it normally.
	 */
	private final OnTouchListener onTouchListener = (view, motionEvent) -> {
		if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
			final int DRAWABLE_RIGHT = 2;
			Drawable drawable = searchEditText.getCompoundDrawables()[DRAWABLE_RIGHT];
			if (drawable == null) {
				return false;
			}
			if (motionEvent.getRawX() >= (searchEditText.getRight() - drawable.getBounds().width())) {
				if (searchToolbarCallbackWeakReference.get() != null) {
					searchToolbarCallbackWeakReference.get().onClearButtonClicked();
					return true;
				}
			}
		}
		return false;
	};

	private final OnClickListener optionsClickListener = view -> {
		if (searchToolbarCallbackWeakReference.get() != null) {
			searchToolbarCallbackWeakReference.get().onOptionsButtonClicked();
		}
	};

	private final OnClickListener onBackButtonClickListener = view -> {
		if (searchToolbarCallbackWeakReference.get() != null) {
			searchToolbarCallbackWeakReference.get().onBackButtonClicked();
		}
	};

	public SearchParentLayout(Context context) {
		super(context);
	}

	public SearchParentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		toolbar = findViewById(R.id.toolbar);
		searchEditText = toolbar.findViewById(R.id.search_edit_text);
		searchEditText.setOnEditorActionListener(onEditorActionListener);
		searchEditText.setOnTouchListener(onTouchListener);

		optionsImageView = toolbar.findViewById(R.id.search_options);
		optionsImageView.setOnClickListener(optionsClickListener);

		toolbar.setNavigationOnClickListener(onBackButtonClickListener);

		contentSearchView = findViewById(R.id.content_search_view);

		searchToolbarCallbackWeakReference = new WeakReference<>(null);
	}

	public void setSearchToolbarCallback(SearchToolbarCallback searchToolbarCallback) {
		searchToolbarCallbackWeakReference = new WeakReference<>(searchToolbarCallback);
	}

	public interface SearchToolbarCallback {
		void onSearchAction(String searchedText);
		void onClearButtonClicked();
		void onOptionsButtonClicked();
		void onBackButtonClicked();
	}

	public String getSearchPhrase() {
		return searchEditText.getText().toString().trim();
	}

	public void clearSearchInput() {
		searchEditText.getText().clear();
	}

	public void requestSearchInputFocus() {
		searchEditText.requestFocus();
		Utils.showKeyboard(getContext());
	}

	public ContentSearchView getContentSearchView() {
		return contentSearchView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Leaves room for two icon widths plus 80 dp, and a further 50 dp is removed on tablets.
		// For example, at density 1 with a 1080 px toolbar and a 96 px icon, the field gets 808 px
		// (758 px on a tablet) and a maximum 1 dp wider. These limits are set after
		// super.onMeasure has run, so they apply on the next measure.
		int calculatedSearchWidth = toolbar.getMeasuredWidth() - (optionsImageView.getMeasuredWidth() *2 + Utils.convertDpToPx(getContext(), 80));
		if (getResources().getBoolean(R.bool.deviceIsATablet)) {
			calculatedSearchWidth = calculatedSearchWidth - Utils.convertDpToPx(getContext(), 50);
		}
		searchEditText.setMinimumWidth(calculatedSearchWidth);
		searchEditText.setMaxWidth(calculatedSearchWidth + Utils.convertDpToPx(getContext(), 1));
	}
}
