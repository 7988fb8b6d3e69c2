/*
 * Lays out one row of the reflow articles list: a thumbnail on the left, title and description
 * beside it, page numbers in the bottom-right corner and a separator along the bottom. Children
 * are found in onFinishInflate, so the view must be inflated from a layout with those ids.
 * fillViewWithData sets the text, selection background and thumbnail, while onMeasure and onLayout
 * place the children by proportions of the row width.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.io.File;

public class ReflowArticleListItemView extends ViewGroup {

	/**
	 * Ratio of thumbnail height to width.
	 */
	private static final double GOLDEN_NUMBER = 1.6180339887;

	private TextView title;
	private TextView description;
	private TextView pages;
	private ImageView thumbnail;

	private View separatorView;

	public ReflowArticleListItemView(Context context) {
		super(context);
	}

	public ReflowArticleListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ReflowArticleListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	/**
	 * Runs from onFinishInflate; all fields stay null for a view built in code, and measuring
	 * would then fail.
	 */
	private void initView() {
		title = (TextView) findViewById(R.id.article_title_text_view);
		description = (TextView) findViewById(R.id.article_description_text_view);
		pages = (TextView) findViewById(R.id.pages_numbers_text_view);
		thumbnail = (ImageView) findViewById(R.id.thumb_image_view);
		separatorView = findViewById(R.id.separator_view);
	}

	public void fillViewWithData(final ArticleListItemViewAdapter viewAdapter) {

		// The selected row gets the panel colour; others are cleared to transparent, which matters
		// because rows are recycled.
		if (viewAdapter.isSelected) {
			setBackgroundColor(ContextCompat.getColor(getContext(), R.color.panels_color));
		} else {
			setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
		}

		title.setText(viewAdapter.title);
		description.setText(viewAdapter.description);
		pages.setText(viewAdapter.pages);

		// After posting, the thumbnail file is read as encrypted bytes and handed to Glide with
		// memory and disk caching off; the placeholder shows until the image loads.
		post(() -> Glide.with(getContext().getApplicationContext())
				.load(GenericFileUtils.readEncryptedBytesFromFile(new File(viewAdapter.thumbFilePath)))
				.apply(RequestOptions.skipMemoryCacheOf(true))
				.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
				.apply(new RequestOptions().placeholder(R.drawable.cover_placeholder))
				.into(thumbnail));

		// Gives accessibility services one description for the whole row.
		setContentDescription(viewAdapter.accessibilityDescription);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Row height is half the width and the thumbnail a quarter of the width, 1.618 times as
		// tall: an 800 px row is 400 px high with a 200 by 323 px thumbnail.
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = measuredWidth / 2;

		int thumWidth = measuredWidth * 25 / 100;
		int thumHeight = (int) (thumWidth * GOLDEN_NUMBER);

		thumbnail.measure(MeasureSpec.makeMeasureSpec(thumWidth,
				MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(thumHeight,
				MeasureSpec.EXACTLY));

		// Text gets the width left after the thumbnail and 30 dp of gaps.
		int textWidth = measuredWidth - (thumbnail.getMeasuredWidth() + Utils.convertDpToPx(
				getContext(), 30));

		// Title and description may be narrower than textWidth and grow in height as their text
		// wraps.
		title.measure(MeasureSpec.makeMeasureSpec(textWidth,
				MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));
		description.measure(MeasureSpec.makeMeasureSpec(textWidth,
				MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0,
				MeasureSpec.UNSPECIFIED));

		pages.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		// Separator is 80 percent of the row width and 1 dp high.
		separatorView.measure(MeasureSpec.makeMeasureSpec(measuredWidth * 8 / 10, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 1), MeasureSpec.EXACTLY));

		setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
				measuredHeight, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int padding = Utils.convertDpToPx(getContext(), 10);

		int thumbLeft = padding;
		// Thumbnail is centred vertically: a 400 px row and 323 px thumbnail give a top of 38,
		// integer division dropping the half pixel.
		int thumbTop = (getMeasuredHeight() - thumbnail.getMeasuredHeight()) / 2;
		int thumbRight = thumbnail.getMeasuredWidth() + padding;
		int thumbBottom = thumbnail.getMeasuredHeight() + thumbTop;

		thumbnail.layout(thumbLeft, thumbTop, thumbRight, thumbBottom);

		int titleLeft = thumbnail.getRight() + Utils.convertDpToPx(getContext(),
				10);
		// Title starts 10 dp right of the thumbnail and 5 dp above its top, with the description 5
		// dp below the title.
		int titleTop = thumbnail.getTop() - Utils.convertDpToPx(getContext(), 5);
		int titleRight = titleLeft + title.getMeasuredWidth();
		int titleBottom = titleTop + title.getMeasuredHeight();

		title.layout(titleLeft, titleTop, titleRight, titleBottom);

		int descLeft = title.getLeft();
		int descTop = title.getBottom() + Utils.convertDpToPx(getContext(), 5);
		int descRight = descLeft + description.getMeasuredWidth();
		int descBottom = descTop + description.getMeasuredHeight();

		description.layout(descLeft, descTop, descRight, descBottom);

		// Page numbers sit 10 dp from the bottom and right edges.
		int pagesBottom = getMeasuredHeight() - Utils.convertDpToPx(getContext(), 10);
		int pagesTop = pagesBottom - pages.getMeasuredHeight();
		int pagesRight = r - Utils.convertDpToPx(getContext(), 10);
		int pagesLeft = pagesRight - pages.getMeasuredWidth();

		pages.layout(pagesLeft, pagesTop, pagesRight, pagesBottom);

		// Separator runs from the thumbnail's left edge to the page numbers' right edge, which
		// overrides the 80 percent width it was measured with.
		int separatorLeft = thumbnail.getLeft();
		int separatorBottom = getMeasuredHeight();
		int separatorTop = separatorBottom - separatorView.getMeasuredHeight();
		int separatorRight = pages.getRight();

		separatorView.layout(separatorLeft, separatorTop, separatorRight, separatorBottom);
	}

	/**
	 * Plain data for one row; pages is already-formatted text and isSelected picks the highlighted
	 * background.
	 */
	public static class ArticleListItemViewAdapter {
		public String title;
		public String description;
		public String pages;
        public String thumbFilePath;
		public String accessibilityDescription;

		public boolean isSelected;
	}

	public static class ArticleListItemViewHolder extends RecyclerView.ViewHolder {

		public ArticleListItemViewHolder(ReflowArticleListItemView listItemView) {
			super(listItemView);
		}

		public ReflowArticleListItemView getReflowArticleListItemView() {
			// The cast holds because the constructor only accepts a ReflowArticleListItemView.
			return (ReflowArticleListItemView) itemView;
		}
	}

}
