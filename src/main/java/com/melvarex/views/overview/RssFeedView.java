/*
 * Builds a card with a header row (a title, a thin separator line and a more button) above a
 * horizontal, start-snapping RecyclerView of feed items. initView inflates the layout and wires
 * the list once. setFeedItemViewAdapterList then refills the list created there and notifies the
 * adapter built on it. Clicks on items and on the more button go to a callback held by weak
 * reference. onMeasure and onLayout size and place the header and list by hand, with the list
 * height tied to the card width, the device type and the orientation.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.adapters.RssFeedListHorizontalAdapter;
import com.melvarex.utils.RecyclerItemClickListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.widget.EqualSpacingItemDecoration;
import com.melvarex.views.widget.StartSnapHelper;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RssFeedView extends MaterialCardView
{
	public interface RssFeedViewCallback
	{
		void onItemClickedAtIndex(int index);

		void onPlusButtonClicked(String plusButtonTag);
	}

	private RecyclerView recyclerView;
	private TextView titleTextView;
	private TextView moreButtonView;
	private View separatorView;

	private List<RssFeedItemViewAdapter> rssFeedItemViewAdapterList;
	private RssFeedListHorizontalAdapter rssFeedListHorizontalAdapter;

	/**
	 * Held weakly, so this view does not keep the callback alive; the caller must keep its own
	 * reference, or clicks are dropped. initView starts it as a reference to null, so get() can be
	 * checked before any callback is set.
	 */
	private WeakReference<RssFeedViewCallback> rssFeedViewCallbackWeakReference;

	private final View.OnClickListener onClickListener = view ->
	{
		if (rssFeedViewCallbackWeakReference.get() != null)
		{
			// The tag sent is this card's own tag, not the button's, so a tag must be set on the
			// card before the more button is clicked.
			String tag = getTag().toString();

			rssFeedViewCallbackWeakReference.get().onPlusButtonClicked(tag);
		}
	};

	private final RecyclerItemClickListener.OnRecycledItemClickListener onRecycledItemClickListener = new RecyclerItemClickListener.OnRecycledItemClickListener()
	{
		@Override
		public void onItemClick(View view, int position)
		{
			if (rssFeedViewCallbackWeakReference.get() != null)
			{
				// The position reported by RecyclerItemClickListener is passed through unchanged
				// as the index; long presses below do nothing.
				rssFeedViewCallbackWeakReference.get().onItemClickedAtIndex(position);
			}
		}

		@Override
		public void onItemLongClick(View view, int position)
		{

		}
	};
	
	public RssFeedView(@NonNull Context context)
	{
		super(context);

		initView();
	}

	public RssFeedView(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		initView();
	}

	public RssFeedView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		initView();
	}

	private void initView()
	{
		// Inflated with attachToRoot true, so the layout's children become direct children of this
		// card and the lookups below find them.
		LayoutInflater.from(getContext()).inflate(R.layout.overview_rss_feed_layout, this, true);

		// Search the views
		titleTextView = findViewById(R.id.title_text_view);
		separatorView = findViewById(R.id.separator_line_view);
		moreButtonView = findViewById(R.id.more_rss_button);

		// Set the more button listener
		moreButtonView.setOnClickListener(onClickListener);

		setCardBackgroundColor(Color.WHITE);
		setCardElevation(Utils.convertDpToPx(getContext(), 1));

		// Set the recycler view
		recyclerView = findViewById(R.id.recycler_view);
		// Fixed size tells RecyclerView that adapter changes do not change its own size, which
		// matches onMeasure giving it an EXACTLY size.
		recyclerView.setHasFixedSize(true);

		// Set the layout manager
		LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
		recyclerView.setLayoutManager(horizontalLayoutManager);

		// Set the item decoration
		EqualSpacingItemDecoration itemDecoration = new EqualSpacingItemDecoration(Utils.convertDpToPx(getContext(), 15), 0);
		recyclerView.addItemDecoration(itemDecoration);

		// Set the adapter
		rssFeedItemViewAdapterList = new ArrayList<>();
		rssFeedListHorizontalAdapter = new RssFeedListHorizontalAdapter(rssFeedItemViewAdapterList);
		recyclerView.setAdapter(rssFeedListHorizontalAdapter);

		// Set the recycler item click listener
		RecyclerItemClickListener recyclerItemClickListener = new RecyclerItemClickListener(getContext(), onRecycledItemClickListener);
		recyclerView.addOnItemTouchListener(recyclerItemClickListener);

		// Set the snap helper
		StartSnapHelper rssFeedStartSnapHelper = new StartSnapHelper();
		rssFeedStartSnapHelper.attachToRecyclerView(recyclerView);

		// Create the weak reference
		rssFeedViewCallbackWeakReference = new WeakReference<>(null);
	}

	public void setRssFeedViewCallback(RssFeedViewCallback rssFeedViewCallback)
	{
		rssFeedViewCallbackWeakReference = new WeakReference<>(rssFeedViewCallback);
	}

	public void setTitle(String title)
	{
		// A title that Utils.isEmptyString reports as empty is ignored, so the previous text
		// stays; setAccessibilityDescription follows the same rule.
		if (Utils.isEmptyString(title) == true)
		{
			return;
		}

		titleTextView.setText(title);
	}

	public void setAccessibilityDescription(String description)
	{
		if (Utils.isEmptyString(description) == true)
		{
			return;
		}

		setContentDescription(description);
	}

	public void setFeedItemViewAdapterList(List<RssFeedItemViewAdapter> rssFeedItemViewAdapterList)
	{
		// Clear if necessary
		if (this.rssFeedItemViewAdapterList.isEmpty() == false)
		{
			this.rssFeedItemViewAdapterList.clear();
		}

		// The new items replace the old contents of the list created in initView, and the adapter
		// built on that list is then told to rebind everything.
		this.rssFeedItemViewAdapterList.addAll(rssFeedItemViewAdapterList);

		rssFeedListHorizontalAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The card takes 97% of the offered width and ignores the height spec. For an offered
		// width of 1000 px, the width is 970, the title may be at most 679 px wide, and the list
		// height is (int)(970 / 1.8) = 538.
		int width = MeasureSpec.getSize(widthMeasureSpec) * 97 / 100;
		int height = 0;

		// Measure the more button
		if (moreButtonView.getVisibility() == VISIBLE)
			moreButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Measure the title view
		int titleWidthMax = (width * 7 / 10);
		titleTextView.measure(MeasureSpec.makeMeasureSpec(titleWidthMax, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// The separator gets what is left of the row after the title, the more button and 35 dp of
		// gaps.
		int separatorWidth = width - titleTextView.getMeasuredWidth() - moreButtonView.getMeasuredWidth() - Utils.convertDpToPx(getContext(), 35);

		// Set the separator view measure
		separatorView.measure(MeasureSpec.makeMeasureSpec(separatorWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

		// Compute the recycler view height
		height = (int)(width / 1.8);

		// Check for a tablet
		if (getResources().getBoolean(R.bool.deviceIsATablet) == true)
		{
			// On tablets the list height follows the column count: with 3 columns, 970 / (3 *
			// 1.618) gives 199. A phone in landscape divides the phone height by the golden ratio
			// instead, so 538 / 1.618 gives 332.
			int numberOfColumns = getResources().getInteger(R.integer.standard_number_of_columns);
			height = (int)(width / (numberOfColumns * 1.6180339887)); // Golden ratio
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			height = (int)(height / 1.6180339887); // Golden ratio
		}

		// Measure the recycler view
		recyclerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		// Compute the final height
		height = height + titleTextView.getMeasuredHeight();

		// Add a margin
		height += Utils.convertDpToPx(getContext(), 40);

		// The total height is the list plus the title plus 40 dp. Without the more button,
		// onLayout uses 10 dp above the title and 15 dp between title and list, which leaves 15 dp
		// below the list.
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Children are placed relative to this card, and the method parameters are reused as
		// scratch values for each child's bounds.
		int width = right - left;

		if (moreButtonView.getVisibility() == VISIBLE)
		{
			// Layout the more button

			// Compute the corners
			right = width - Utils.convertDpToPx(getContext(), 6);
			left = right - moreButtonView.getMeasuredWidth();
			top = Utils.convertDpToPx(getContext(), 10);
			bottom = top + moreButtonView.getMeasuredHeight();

			moreButtonView.layout(left, top, right, bottom);
		}

		// Layout the title view
		left = Utils.convertDpToPx(getContext(), 15);
		top = Utils.convertDpToPx(getContext(), 10);

		if (moreButtonView.getVisibility() == VISIBLE)
		{
			// With the more button shown, the title is centred vertically on it; if the title is
			// taller than the button, the offset is negative and the title starts above the
			// button's top.
			top = moreButtonView.getTop() + (moreButtonView.getMeasuredHeight() - titleTextView.getMeasuredHeight()) / 2;
		}

		right = left + titleTextView.getMeasuredWidth();
		bottom = top + titleTextView.getMeasuredHeight();

		titleTextView.layout(left, top, right, bottom);

		// Layout the separator view
		left = titleTextView.getRight() + Utils.convertDpToPx(getContext(), 10);
		// The 1 dp separator starts 10 dp after the title, at the title's vertical middle.
		top = titleTextView.getTop() + (titleTextView.getMeasuredHeight() / 2);
		right = left + separatorView.getMeasuredWidth();
		bottom = top + separatorView.getMeasuredHeight();

		separatorView.layout(left, top, right, bottom);

		// Layout the recycler view
		left = 0;
		// The list starts at x 0 with its measured width, 15 dp under the title.
		top = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);

		right = left + recyclerView.getMeasuredWidth();
		bottom = top + recyclerView.getMeasuredHeight();

		recyclerView.layout(left, top, right, bottom);
	}
}
