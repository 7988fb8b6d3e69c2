/*
 * Shows a horizontally scrolling row of shortcut labels, each carrying a link. addLink inflates
 * one item into the inner linear layout, tags it with its link and routes its click to a callback
 * held by weak reference. onLayout widens the inner layout to the full width when the items do not
 * fill it.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;

public class RubricShortcutsView extends HorizontalScrollView
{
	public interface RubricShortcutsViewCallback
	{
		void onLinkClicked(String link);
	}

	private WeakReference<RubricShortcutsViewCallback> rubricShortcutsViewCallbackWeakReference;

	private LinearLayoutCompat horizontalLinearLayout;

	private final View.OnClickListener onClickListener = view ->
	{
		if (rubricShortcutsViewCallbackWeakReference.get() != null)
		{
			// The link sent is the clicked item's tag, set by addLink; when no callback is set or
			// it has been collected, the click does nothing.
			rubricShortcutsViewCallbackWeakReference.get().onLinkClicked(view.getTag().toString());
		}
	};

	public RubricShortcutsView(@NonNull Context context)
	{
		super(context);

		initView();
	}

	public RubricShortcutsView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		initView();
	}

	public RubricShortcutsView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		initView();
	}

	private void initView()
	{
		LayoutInflater.from(getContext()).inflate(R.layout.overview_rubric_shortcuts_layout, this, true);

		setHorizontalScrollBarEnabled(false);
		setOverScrollMode(OVER_SCROLL_NEVER);

		// Get the linear layout inside the scrollview
		horizontalLinearLayout = findViewById(R.id.shortcuts_layout);

		rubricShortcutsViewCallbackWeakReference = new WeakReference<>(null);
	}

	public void setRubricShortcutsViewCallback(RubricShortcutsViewCallback rubricShortcutsViewCallback)
	{
		rubricShortcutsViewCallbackWeakReference = new WeakReference<>(rubricShortcutsViewCallback);
	}

	public void addLink(String link, String title)
	{
		// Inflated against this view to get its layout parameters but not attached to it; the item
		// is added to the inner linear layout below instead.
		FrameLayout frameLayout = (FrameLayout)LayoutInflater.from(getContext()).inflate(R.layout.shortcut_text_view, this, false);
		TextView shortcutTextView = frameLayout.findViewById(R.id.text_view);

		shortcutTextView.setText(title);

		// Add the link as a tag to the view
		frameLayout.setTag(link);

		// Set the click listener
		frameLayout.setOnClickListener(onClickListener);

		// Add the text view
		horizontalLinearLayout.addView(frameLayout);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// The scroll view's normal layout runs first. When the row is narrower than the view, the
		// inner layout is laid out again across the full width, so its items are arranged within
		// the wider bounds; wider rows keep their measured width and scroll.
		int width = r - l;

		// Check if the container view is bigger than the linear layout
		if (width > horizontalLinearLayout.getMeasuredWidth())
		{
			horizontalLinearLayout.layout(0, 0, width, horizontalLinearLayout.getMeasuredHeight());
		}
	}
}
