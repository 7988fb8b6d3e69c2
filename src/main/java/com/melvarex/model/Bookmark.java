/*
 * Stores a page bookmark for a content item, converts it to and from JSON, and compares bookmarks
 * by label alone.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark implements JSONParcelable {

	public String contentId;
	public String label;
	public int pageNumber; 
	
	public Bookmark() {
	}
	
	public Bookmark(String contentId, String label, int pageNumber) {
		super();
		this.contentId = contentId;
		this.label = label;
		this.pageNumber = pageNumber;
	}

	@Override
	public void fillObjectFromJSON(JSONObject jsonObj) {
		// The exception is caught here, so fields read before the failing key keep their new
		// values: with label missing, contentId updates while label and pageNumber keep their old
		// ones.
		try {
			contentId = jsonObj.getString("contentId");
			label = jsonObj.getString("label");
			pageNumber = jsonObj.getInt("pageNumber");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public JSONObject parseToJSON() {
		JSONObject jsonObj = new JSONObject();
		try {

			jsonObj.put("contentId", contentId);
			jsonObj.put("label", label);
			jsonObj.put("pageNumber", pageNumber);
			
			return jsonObj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * 
	 * Override Equals method to enforce object equality based on label
	 */
	@Override
	public boolean equals(Object o) {
		// Exact class comparison means a subclass instance never equals a Bookmark; since only
		// label counts, Bookmark("a","Intro",3) equals Bookmark("b","Intro",9).
		if (getClass() != o.getClass()) {
			return false;
		}
		
		Bookmark bookmark = (Bookmark) o;
		return TextUtils.equals(bookmark.label, label);
	}
}
