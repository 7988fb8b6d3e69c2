package com.melvarex.viewer.model;

import org.json.JSONObject;

/**
 * An interface that allows objects to be instantiated from JSONObjects and to be translated into JSONObjects
 */
public interface JSONParcelable {

    /**
     * Fills an object from a Json Object
     */
    void fillObjectFromJSON(JSONObject jsonObject);

    /**
     * Returns a JSONObject, parsed from the class's object.
     * @return a JSONObject
     */
    JSONObject parseToJSON();
}
