/*
 * Overview entry collecting linked applications in insertion order.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

public class AssociatedApplicationsEntry extends OverviewEntry {

	private final List<AssociatedApplication> associatedApplicationList;
	
	public AssociatedApplicationsEntry() {
		associatedApplicationList = new ArrayList<AssociatedApplication>();
	}
	
	public void addAssociatedApplication(AssociatedApplication application) {
		associatedApplicationList.add(application);
	}
	
	/**
	 * Returns the live list, not a copy, so changes a caller makes show up in this entry.
	 */
	public List<AssociatedApplication> getAssociatedApplicationList() {
		return associatedApplicationList;
	}
}
