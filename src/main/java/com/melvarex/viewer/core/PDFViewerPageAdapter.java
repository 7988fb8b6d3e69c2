/*
 * Feeds pages of a PDFCore document into an adapter view as ReaderPageLayout items, one per view
 * position, where a position may show one or two document pages depending on ReaderDataHolder
 * settings. getView mirrors positions for right-to-left reading and shares one parent-sized bitmap
 * among newly built layouts. It sizes each page from a cache, or on a miss from a background task
 * that fills the cache. Two-page spreads also get height-to-width ratios for their side layouts.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.view.ReaderPageLayout;

import java.util.List;

public class PDFViewerPageAdapter extends BaseAdapter {
	private final Context mContext;
	private final PDFCore mCore;
	private final ReaderDataHolder readerDataHolder;
	/**
	 * Page sizes cached by view position; filled by the sizing task in getView and emptied by
	 * invalidateAdapter.
	 */
	private final SparseArray<PointF> mPageSizes;

	// Bitmap shared by all page layouts for high-quality rendering.
	private Bitmap mSharedHqBm;

	public PDFViewerPageAdapter(Context c, PDFCore core) {
		mContext = c;
		mCore = core;
		mPageSizes = new SparseArray<PointF>();
		readerDataHolder = ReaderDataHolder.getReaderDataHolder();
	}

	public int getCount() {
		if (mCore == null) {
			return 0;
		}
		int documentPagesCount = readerDataHolder.getDocumentPagesCount();
		// Outside single-page mode the count is half the pages, rounded down, plus one: 10 pages
		// give 6 views and 9 give 5.
		if (readerDataHolder.getDisplayedPagesCount() == 1) {
			return documentPagesCount;
		} else {
			if (documentPagesCount % 2 == 0) {
				return (documentPagesCount / 2) + 1;
			} else {
				return (documentPagesCount / 2) + 1;
			}
		}
	}

	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int arg0) {
		return arg0;
	}

	public void releaseBitmaps() {
		// Recycle the shared bitmap if there is one
		if (mSharedHqBm != null && !mSharedHqBm.isRecycled()) mSharedHqBm.recycle();
		// Clearing the field makes the next getView that builds a layout allocate a fresh bitmap.
		mSharedHqBm = null;
	}
	
	public void invalidateAdapter() {
		// Forgets cached sizes so every position is measured again on its next getView.
		mPageSizes.clear();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) {
			// Mirrors the position so the first page sits at the far end: with 6 views, position 0
			// shows view 5, and the cache lookup and sizing below use the mirrored index.
			position = getCount() - position - 1;
		}
		ReaderPageLayout pageView;
		if (convertView == null) {
			// A new bitmap is made only when the parent size differs and both sides are positive;
			// otherwise the existing one, possibly null, is handed on.
			if (mSharedHqBm == null || mSharedHqBm.getWidth() != parent.getWidth()
					|| mSharedHqBm.getHeight() != parent.getHeight()) {
				int w = parent.getWidth() >= 0 ? parent.getWidth() : 0;
				int h = parent.getHeight() >= 0 ? parent.getHeight() : 0;
				if (w > 0 && h > 0) {
					mSharedHqBm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				}
			}
			pageView = new ReaderPageLayout(mContext, mCore, new Point(parent.getWidth(), parent.getHeight()), mSharedHqBm);
			pageView.getPageView().setLinksColor(readerDataHolder.getLinksColor());
		} else {
			// A reused layout keeps the bitmap and links color it got when first built.
			pageView = (ReaderPageLayout) convertView;
		}

		PointF pageSize = mPageSizes.get(position);
		final PDFViewerPageView pv = pageView.getPageView();
		if (pageSize != null) {
			// We already know the page size. Set it up
			// immediately
			pv.setPage(position, pageSize);
			setReaderPagesSizesForIndex(position, pageView);
		} else {
			// Page size as yet unknown. Blank it for now, and
			// start a background task to find the size
			final int index = position;
			final ReaderPageLayout readerPageLayout = pageView;

			AsyncTask<Void,Void,PointF> sizingTask = new AsyncTask<Void,Void,PointF>() {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					// Runs on the UI thread before the lookup, so the view shows a blank page and
					// thumbnail while the size loads.
					pv.blank(index);
					pv.showThumbnailAtIndex(index);
				}

				@Override
				protected PointF doInBackground(Void... arg0) {
					if (mCore == null) {
						// Without a core, a 1-by-1 size is returned so the post step still caches
						// a non-null value.
						return new PointF(1f, 1f);
					}
					return mCore.getPageSize(index);
				}

				@Override
				protected void onPostExecute(PointF result) {
					super.onPostExecute(result);
					// We now know the page size
					mPageSizes.put(index, result);
					// Check that this view hasn't been reused for
					// another page since we started
					if (pv.getPage() == index) {
						pv.setPage(index, result);
						setReaderPagesSizesForIndex(index, readerPageLayout);
					}
				}
			};
			sizingTask.execute((Void)null);
		}

		return pageView;
	}

	private void setReaderPagesSizesForIndex(int index, ReaderPageLayout readerPageLayout) {
		// Only two-page spreads get ratios; any other index list is ignored. Each ratio is height
		// over width, so a 600-by-800 page gives about 1.33.
		List<Integer> indexes = readerDataHolder.convertViewIndexToPageIndex(index);
		if (indexes.size() == 2) {
			int leftIndex = indexes.get(0);
			int rightIndex = indexes.get(1);

			if (getPageSizeAtIndex(leftIndex) != null) {
				float leftSideRatio = getPageSizeAtIndex(leftIndex).y / getPageSizeAtIndex(leftIndex).x;
				readerPageLayout.setLeftEnrichmentLayoutSideRatio(leftSideRatio);
			}

			if (getPageSizeAtIndex(rightIndex) != null) {
				float rightSideRatio = getPageSizeAtIndex(rightIndex).y / getPageSizeAtIndex(rightIndex).x;
				readerPageLayout.setRightEnrichmentLayoutSideRatio(rightSideRatio);
			}
		}
	}

	private PointF getPageSizeAtIndex(int pageIndex) {
		// Reads the size of one document page, unlike the view-position sizes cached in
		// mPageSizes.
		return mCore.getSinglePageSize(pageIndex);
	}
}
