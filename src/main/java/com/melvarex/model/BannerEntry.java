/*
 * Overview entry holding front and back image URLs plus an action.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

public class BannerEntry extends OverviewEntry {
	public String frontImageURL;
	public String backImageUrl;
	public UIAction action;
}
