/*
 * Holds one linked application's label, description, icon URL and action, read from and written to
 * JSON. Reading fills the strings leniently but requires an action object; writing returns null if
 * building the JSON throws.
 */
package com.melvarex.model;

import com.melvarex.actions.UIAction;

import org.json.JSONException;
import org.json.JSONObject;

public class AssociatedApplication implements JSONParcelable {

	public String label;
	public String description;
	public String iconURL;
	public UIAction action;
	
	@Override
	public void fillObjectFromJSON(JSONObject jsonObj) throws JSONException {
		label = jsonObj.optString("label");
		description = jsonObj.optString("description");
		iconURL = jsonObj.optString("iconURL");
		
		action = new UIAction();
		// getJSONObject throws JSONException when action is missing or not an object, after the
		// three strings are already set.
		action.fillObjectFromJSON(jsonObj.getJSONObject("action"));
	}
	
	@Override
	public JSONObject parseToJSON() {
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.putOpt("label", label);
			jsonObj.putOpt("description", description);
			jsonObj.putOpt("iconURL", iconURL);
			jsonObj.putOpt("action", action.parseToJSON());
			
			return jsonObj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
}
