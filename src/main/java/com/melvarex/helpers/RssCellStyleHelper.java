/*
 * Picks a big or small cell layout for a list position. Tablets always get big cells and phones in
 * landscape always get small ones. Phones in portrait follow the pattern string given at
 * construction.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.text.TextUtils;

import com.melvarex.vanlife.R;

public class RssCellStyleHelper extends ContextWrapper {

	public final static int TYPE_BIG = 1;
	public final static int TYPE_SMALL = 2;

	private final String cellAspectForPhone;

	public RssCellStyleHelper(Context context, String cellAspectForPhone) {
		super(context);
		this.cellAspectForPhone = cellAspectForPhone;
	}

	public int resolveCellTypeForPosition(int position) {
		final boolean cellIsTablet = getResources().getBoolean(R.bool.deviceIsATablet);

		boolean cellIsPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		if(cellIsTablet) {
			return TYPE_BIG;
		} else if(!cellIsPortrait) {
			return TYPE_SMALL;
		} else {

			if(TextUtils.equals(cellAspectForPhone, "b")) {
				return TYPE_BIG;
			} else if(TextUtils.equals(cellAspectForPhone, "s")) {
				return TYPE_SMALL;
			} else {
				// The pattern is read as a count before "b" and a count between "b" and "s", so
				// "2b1s" gives bigCells 2 and smallCells 1.
				final int startIndexBigCells = 0;
				final int endIndexBigCells = cellAspectForPhone.indexOf("b");
				final int bigCells = Integer.parseInt(cellAspectForPhone.substring(startIndexBigCells, endIndexBigCells));
				final int startIndexSmallCells = endIndexBigCells + 1;
				final int endIndexSmallCells = cellAspectForPhone.indexOf("s");
				final int smallCells = Integer.parseInt(this.cellAspectForPhone.substring(startIndexSmallCells, endIndexSmallCells));
				// Positions repeat in blocks of bigCells + smallCells. With 2 and 1, positions 0,
				// 1, 3 and 4 are big, and 2 and 5 are small.
				if(position % (bigCells + smallCells) < bigCells) {
					return TYPE_BIG;
				} else {
					return TYPE_SMALL;
				}
			}
		}
	}
}
