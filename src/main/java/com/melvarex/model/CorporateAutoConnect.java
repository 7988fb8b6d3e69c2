/*
 * Maps configuration text to one of three auto-connect modes.
 */
package com.melvarex.model;

import android.text.TextUtils;

public enum CorporateAutoConnect {
	ENABLED, DISABLED, USER_DEFINED;
	
	/**
	 * Matching is exact and case-sensitive; null, "Enabled" or any other text yields USER_DEFINED.
	 */
	public static CorporateAutoConnect fromString(String strValue) {
		if (TextUtils.equals(strValue, "enabled")) {
			return ENABLED;
		} else if (TextUtils.equals(strValue, "disabled")) {
			return DISABLED;
		} else {
			return USER_DEFINED;
		}
	}
}
