package com.melvarex.model;

import android.text.TextUtils;

public enum CoverBandPlacement {
	LEFT, RIGHT, NONE;
	
	/**
	 * Only exact lowercase matches count. Null or any other text yields NONE.
	 */
	public static CoverBandPlacement fromString(String strValue) {
		if (TextUtils.equals(strValue, "left")) {
			return LEFT;
		} else if (TextUtils.equals(strValue, "right")) {
			return RIGHT;
		} else {
			return NONE;
		}
	}
}
