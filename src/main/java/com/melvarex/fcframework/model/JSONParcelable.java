/*
 * A contract for converting an object to a JSONObject and back.
 */
package com.melvarex.fcframework.model;

import org.json.JSONObject;

public interface JSONParcelable {
    public JSONObject parseToJSON();
    public void fillObjectFromJSON(JSONObject jsonObject);
}
