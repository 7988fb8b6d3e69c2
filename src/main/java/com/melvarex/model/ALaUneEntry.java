/*
 * Overview entry carrying one extra public field, a content identifier.
 */
package com.melvarex.model;

public class ALaUneEntry extends OverviewEntry {
	public String contentId;
}
