/*
 * Renders one page of a PDFCore document for the inherited PageView, supplying its bitmap patches,
 * link areas and text blocks for the current pageNumber. Each hook falls back to a minimal result,
 * a 1-by-1 bitmap or an empty array or list, when no core was given.
 */
package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class PDFViewerPageView extends PageView {
	private final PDFCore mCore;

	public PDFViewerPageView(Context c, PDFCore core, Point parentSize, Bitmap sharedHqBm) {
		super(c, parentSize, sharedHqBm);
		mCore = core;
	}

	@Override
	protected Bitmap drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight) {
		if (mCore == null) {
			return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		// Asks the core for the patch rectangle of the page scaled to sizeX by sizeY.
		return mCore.drawPage(pageNumber, sizeX, sizeY, patchX, patchY, patchWidth, patchHeight);
	}

	@Override
	public void setPage(int page, PointF size) {
		super.setPage(page, size);
	}

	@Override
	protected LinkInfo[] getLinkInfo() {
		if (mCore == null) {
			return new LinkInfo[0];
		}
		return mCore.getPageLinks(pageNumber);
	}

	@Override
	protected List<RectF> getTextBlocks() {
		if (mCore == null) {
			return new ArrayList<RectF>();
		}

		return mCore.getTextBlocks(pageNumber);
	}
}
