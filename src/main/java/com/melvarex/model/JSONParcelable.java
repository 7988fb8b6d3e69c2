package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classes implementing this interface are modeled after the Android {@link android.os.Parcelable}
 */
public interface JSONParcelable {
    void fillObjectFromJSON(final JSONObject jsonObject) throws JSONException;

    /**
     * The implementations here return null on a JSONException instead of throwing.
     */
    JSONObject parseToJSON();
}
