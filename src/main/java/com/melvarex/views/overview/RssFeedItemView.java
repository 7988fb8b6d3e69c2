/*
 * Lays out one RSS feed card for a horizontal list: a thumbnail, a subscriber badge, a title and a
 * description, each sized and placed by hand in onMeasure and onLayout. fillViewWithData must run
 * before a measure pass, because it sets the visibilities that both passes read. The description
 * is shown only when there is no thumbnail, and the title's colors and position change with the
 * thumbnail. The child references come from onFinishInflate, so the view has to be inflated from a
 * layout that holds those four ids.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.rss.RssWebItemViewAdapter;

public class RssFeedItemView extends ViewGroup
{
	/**
	 * Holder whose itemView must be an RssFeedItemView; getRssFeedItemView casts it back so an
	 * adapter can call fillViewWithData on it.
	 */
	public static class RssFeedItemViewHolder extends RecyclerView.ViewHolder
	{
		public RssFeedItemViewHolder(@NonNull RssFeedItemView itemView)
		{
			super(itemView);
		}

		public RssFeedItemView getRssFeedItemView()
		{
			return (RssFeedItemView)this.itemView;
		}
	}

	private ImageView thumbImageView;
	private TextView titleTextView;
	private TextView subscriberTextView;
	private TextView descriptionTextView;

	public RssFeedItemView(Context context)
	{
		super(context);
	}

	public RssFeedItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public RssFeedItemView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// The children are looked up only here; if the view is built in code without inflation,
		// these fields stay null.
		thumbImageView = findViewById(R.id.thumb_image_view);
		subscriberTextView = findViewById(R.id.subscriber_text_view);
		titleTextView = findViewById(R.id.title_text_view);
		descriptionTextView = findViewById(R.id.description_text_view);
	}

	public void fillViewWithData(RssWebItemViewAdapter rssWebItemViewAdapter)
	{
		// Set the thumb
		if (Utils.isEmptyString(rssWebItemViewAdapter.imageUrl) == true)
		{
			thumbImageView.setVisibility(GONE);
		}
		else
		{
			thumbImageView.setVisibility(VISIBLE);

			// The Glide request runs from a posted message and reads the thumbnail's measured size
			// at that moment for override, so the image is decoded for the box that onMeasure set.
			// Using the application context keeps the request off the hosting screen's lifecycle.
			post(() ->
			{
				Glide.with(getContext().getApplicationContext())
						.load(rssWebItemViewAdapter.imageUrl)
						.listener(new ImageRequestListener(getContext()))
						.transition(DrawableTransitionOptions.withCrossFade())
						.apply(new RequestOptions().placeholder(R.drawable.rectangle_placeholder).override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
						.into(thumbImageView);
			});
		}

		// Set the description
		if (thumbImageView.getVisibility() == VISIBLE)
		{
			// Thumbnail and description are exclusive here: with an image URL the description is
			// hidden, and without one its HTML is converted by Utils.textFromHtml and shown.
			descriptionTextView.setVisibility(GONE);
		}
		else
		{
			descriptionTextView.setVisibility(VISIBLE);
			descriptionTextView.setText(Utils.textFromHtml(rssWebItemViewAdapter.description));
		}

		// Set the subscriber logo
		if (rssWebItemViewAdapter.isLockVisible == true)
		{
			subscriberTextView.setVisibility(VISIBLE);
		}
		else
		{
			subscriberTextView.setVisibility(GONE);
		}

		// Set the title
		if (Utils.isEmptyString(rssWebItemViewAdapter.title) == true)
		{
			titleTextView.setVisibility(GONE);
		}
		else
		{
			titleTextView.setVisibility(VISIBLE);
			titleTextView.setText(rssWebItemViewAdapter.title);

			// Set the background and text colors
			if (thumbImageView.getVisibility() == VISIBLE)
			{
				// Over a thumbnail the title sits on the transparent_grey color in white; without
				// one it is fontGrey text on a transparent background.
				titleTextView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent_grey));
				titleTextView.setTextColor(Color.WHITE);
			}
			else
			{
				titleTextView.setBackgroundColor(Color.TRANSPARENT);
				titleTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.fontGrey));
			}
		}

		setContentDescription(rssWebItemViewAdapter.accessibilityDescription);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The incoming specs are ignored, and the size comes from the minimum height and the
		// golden ratio. For a minimum height of 200 px, the width is (int)323.6 = 323, and a
		// visible description may be at most 323 * 95 / 100 = 306 px wide.
		int height = getMinimumHeight();
		int width = (int)(height * 1.6180339887); // Golden ratio

		// Measure the subscriber textview
		if (subscriberTextView.getVisibility() == VISIBLE)
			subscriberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Measure the thumbnail
		if (thumbImageView.getVisibility() == VISIBLE)
			thumbImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

		// After the EXACTLY measure above this equals the computed width; the title and
		// description take their widths from it.
		if (thumbImageView.getVisibility() == VISIBLE)
		{
			width = thumbImageView.getMeasuredWidth();
		}

		// Measure the title text view
		if (titleTextView.getVisibility() == VISIBLE)
			titleTextView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Measure the description text view
		if (descriptionTextView.getVisibility() == VISIBLE)
			descriptionTextView.measure(MeasureSpec.makeMeasureSpec(width * 95 / 100, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Set the measure dimensions
		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	/**
	 * Each child is placed relative to this view's own size, and left, top, right and bottom are
	 * reused as scratch values; each block sets all four before it calls layout.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int selfWidth = r - l;
		int selfHeight = b - t;

		int left = 0;
		int top = 0;
		int right = 0;
		int bottom = 0;

		// Layout the thumbnail ImageView
		if (thumbImageView.getVisibility() == VISIBLE)
		{
			// The thumbnail is centred horizontally and aligned to the bottom; in a 323 x 200 view
			// with a 323 x 200 thumbnail, left and top are both 0.
			left = (selfWidth - thumbImageView.getMeasuredWidth()) / 2;
			right = left + thumbImageView.getMeasuredWidth();
			top = selfHeight - thumbImageView.getMeasuredHeight();
			bottom = selfHeight;

			thumbImageView.layout(left, top, right, bottom);
		}

		// Layout the subscriber TextView
		if (subscriberTextView.getVisibility() == VISIBLE)
		{
			// The badge hangs from the top-right corner of the thumbnail, or of the whole view
			// when there is no thumbnail; this reads the thumbnail bounds set just above, so the
			// thumbnail must be laid out first.
			if (thumbImageView.getVisibility() == VISIBLE)
			{
				top = thumbImageView.getTop();
				right = thumbImageView.getRight();
			}
			else
			{
				top = 0;
				right = selfWidth;
			}

			left = right - subscriberTextView.getMeasuredWidth();
			bottom = top + subscriberTextView.getMeasuredHeight();

			subscriberTextView.layout(left, top, right, bottom);
		}

		// Layout the text view
		if (titleTextView.getVisibility() == VISIBLE)
		{
			// Compute the top
			top = 0;

			// Without a thumbnail, the title starts 10 dp below the badge, or 10 dp from the top
			// when there is no badge.
			if (subscriberTextView.getVisibility() == VISIBLE)
				top = subscriberTextView.getBottom();

			// Add a margin (10dp)
			top += Utils.convertDpToPx(getContext(), 10);

			bottom = top + titleTextView.getMeasuredHeight();

			// If there is a thumbnail shown, align the text view at the bottom
			if (thumbImageView.getVisibility() == VISIBLE)
			{
				// With a thumbnail, the title's bottom matches the thumbnail's, so the title band
				// overlays the image's lower edge.
				bottom = thumbImageView.getBottom();

				top = bottom - titleTextView.getMeasuredHeight();
			}

			// Compute corners
			left = (selfWidth - titleTextView.getMeasuredWidth()) / 2;
			right = left + titleTextView.getMeasuredWidth();

			// Layout
			titleTextView.layout(left, top, right, bottom);
		}

		// Layout the description text view
		if (descriptionTextView.getVisibility() == VISIBLE)
		{
			// Compute corners
			left = (selfWidth - descriptionTextView.getMeasuredWidth()) / 2;
			// The description starts 5 dp under the title's bottom, which is why the title is laid
			// out before it.
			top = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 5);
			right = left + descriptionTextView.getMeasuredWidth();
			bottom = top + descriptionTextView.getMeasuredHeight();

			// Layout
			descriptionTextView.layout(left, top, right, bottom);
		}
	}
}
