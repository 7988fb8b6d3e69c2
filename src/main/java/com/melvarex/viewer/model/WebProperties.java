/*
 * Reads a web enrichment's source kind and resource string from JSON, catching and printing any
 * JSONException.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebProperties implements SpecificProperties {

    public SourceType sourceType;
    public String source;

    @Override
    public void fillObjectFromJSON(JSONObject enrichmentSpecificPropertiesJson) {
        try {
            if (enrichmentSpecificPropertiesJson.has("Type")) {
                String sourceTypeName = enrichmentSpecificPropertiesJson.getString("Type");
                // sourceType stays null when Type is absent; present names other than Web and
                // Embed give LOCAL.
                sourceType = getTypeFromName(sourceTypeName);
            }
            // A missing Resource reads as an empty string.
            source = enrichmentSpecificPropertiesJson.optString("Resource");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private SourceType getTypeFromName(String typeName) {
        if (TextUtils.equals(typeName, "Web"))
            return SourceType.WEB;
        if (TextUtils.equals(typeName, "Embed"))
            return SourceType.EMBED;

        return SourceType.LOCAL;
    }

    public enum SourceType {
        WEB,
        EMBED,
        LOCAL
    }

}
