/*
 * Inflated popup that lets the user pick how keywords combine and how results are sorted, then
 * reports the choice to a callback held by weak reference. onFinishInflate binds the children and
 * click listener, setSearchOptions preselects radio buttons from an int pair, and the confirm
 * button encodes the checked buttons back into a two-int array. onMeasure and onLayout place the
 * title, both radio groups and the button row by hand with fixed dp gaps.
 */
package com.melvarex.views.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

public class SearchOptionsPopupView extends ViewGroup {

	private TextView titleTextView;

	private RadioGroup keywordCombinationRadioGroup;
	private RadioGroup sortByRadioGroup;

	private TextView positiveButton;
	private TextView negativeButton;

	/**
	 * Weak, so the host must keep its own strong reference or clicks are dropped. initView resets
	 * it to empty, so a callback set before inflation finishes is lost.
	 */
	private WeakReference<SearchOptionsPopupViewCallback>
			searchOptionsPopupViewCallbackWeakReference;

	/**
	 * Shared by both buttons and told apart by view id. Encodes the choice as {combination, sort}:
	 * combination is 1 for the or button, 2 for the equal button and 0 otherwise, and sort is 1
	 * for the date button and 0 otherwise. For example, equal plus date gives {2, 1}.
	 */
	private final View.OnClickListener onClickListener = v -> {
		if (searchOptionsPopupViewCallbackWeakReference.get() == null) {
			return;
		}

		if (v.getId() == R.id.positive_button) {
			int[] options = new int[2];

			if (keywordCombinationRadioGroup.getCheckedRadioButtonId() == R.id
					.keyword_combination_or_button) {
				options[0] = 1;
			} else if (keywordCombinationRadioGroup.getCheckedRadioButtonId() == R.id
					.keyword_combination_equal_button) {
				options[0] = 2;
			}
			if (sortByRadioGroup.getCheckedRadioButtonId() == R.id.sort_by_date_button) {
				options[1] = 1;
			}
			searchOptionsPopupViewCallbackWeakReference.get().onConfirmButtonClicked(options);
		} else if (v.getId() == R.id.negative_button) {
			searchOptionsPopupViewCallbackWeakReference.get().onCancelButtonClicked();
		}
	};

	public SearchOptionsPopupView(Context context) {
		super(context);
	}

	public SearchOptionsPopupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchOptionsPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		initView();
	}

	/**
	 * Must run after inflation so findViewById finds the children; every later method relies on
	 * these fields.
	 */
	private void initView() {
		titleTextView = findViewById(R.id.title_text_view);
		keywordCombinationRadioGroup = findViewById(R.id.keyword_combination_option);
		sortByRadioGroup = findViewById(R.id.sort_by_option);
		positiveButton = findViewById(R.id.positive_button);
		positiveButton.setOnClickListener(onClickListener);
		negativeButton = findViewById(R.id.negative_button);
		negativeButton.setOnClickListener(onClickListener);

		searchOptionsPopupViewCallbackWeakReference = new WeakReference<>(null);
	}

	public void setSearchOptionsPopupViewCallback(
			SearchOptionsPopupViewCallback searchOptionsPopupViewCallback) {
		searchOptionsPopupViewCallbackWeakReference = new WeakReference<>(
				searchOptionsPopupViewCallback);
	}

	public interface SearchOptionsPopupViewCallback {
		void onConfirmButtonClicked(int[] options);
		void onCancelButtonClicked();
	}

	/**
	 * Expects at least two entries. Each value checks the radio child at value + 1, so {2, 1}
	 * checks child 3 of the combination group and child 2 of the sort group. An index past the
	 * last child yields null and a NullPointerException.
	 */
	public void setSearchOptions(int[] options) {
		((RadioButton) keywordCombinationRadioGroup.getChildAt(options[0] + 1)).setChecked(true);
		((RadioButton) sortByRadioGroup.getChildAt(options[1] + 1)).setChecked(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int optimalWidth = MeasureSpec.getSize(widthMeasureSpec);
		int optimalHeight = MeasureSpec.getSize(heightMeasureSpec);

		// Title and buttons get their natural size; the radio groups may wrap but never exceed the
		// parent width.
		titleTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		keywordCombinationRadioGroup.measure(
				MeasureSpec.makeMeasureSpec(optimalWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		sortByRadioGroup.measure(
				MeasureSpec.makeMeasureSpec(optimalWidth, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		positiveButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		negativeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Both buttons share one row, so only the positive button's height counts. The 80 dp
		// covers the onLayout gaps (15 + 15 + 20 + 15 = 65 dp) plus 15 dp below the buttons.
		optimalHeight =	titleTextView.getMeasuredHeight() +
				keywordCombinationRadioGroup.getMeasuredHeight() +
				sortByRadioGroup.getMeasuredHeight() + positiveButton.getMeasuredHeight() +
				Utils.convertDpToPx(getContext(), 80);

		setMeasuredDimension(
				MeasureSpec.makeMeasureSpec(optimalWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(optimalHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;

		// The title is centred horizontally, 15 dp from the top.
		int left = (width - titleTextView.getMeasuredWidth()) / 2;
		int top = Utils.convertDpToPx(getContext(), 15);
		int bottom = top + titleTextView.getMeasuredHeight();
		int right = left + titleTextView.getMeasuredWidth();
		titleTextView.layout(left, top, right, bottom);

		// The radio groups are inset 15 dp from the left and stacked under the title with 15 dp
		// and 20 dp gaps.
		left = Utils.convertDpToPx(getContext(), 15);
		top = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
		bottom = top + keywordCombinationRadioGroup.getMeasuredHeight();
		right = left + keywordCombinationRadioGroup.getMeasuredWidth();
		keywordCombinationRadioGroup.layout(left, top, right, bottom);

		left = Utils.convertDpToPx(getContext(), 15);
		top = keywordCombinationRadioGroup.getBottom() +
				Utils.convertDpToPx(getContext(), 20);
		bottom = top + sortByRadioGroup.getMeasuredHeight();
		right = left + sortByRadioGroup.getMeasuredWidth();
		sortByRadioGroup.layout(left, top, right, bottom);

		// The buttons sit 10 dp either side of the centre line, positive on the right and negative
		// on the left, with a shared top. For example, at width 1000 px, density 1 and button
		// width 200 px, positive spans 510–710 and negative spans 290–490.
		left = (width / 2) + Utils.convertDpToPx(getContext(), 10);
		top = sortByRadioGroup.getBottom() + Utils.convertDpToPx(getContext(), 15);
		right = left + positiveButton.getMeasuredWidth();
		bottom = top + positiveButton.getMeasuredHeight();
		positiveButton.layout(left, top, right, bottom);

		right = (width / 2) - Utils.convertDpToPx(getContext(), 10);
		left = right - negativeButton.getMeasuredWidth();
		bottom = top + negativeButton.getMeasuredHeight();
		negativeButton.layout(left, top, right, bottom);
	}

}
