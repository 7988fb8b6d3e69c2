/*
 * Contract for kind-specific enrichment settings filled from JSON, plus shared scale modes.
 */
package com.melvarex.viewer.model;

import org.json.JSONObject;

public interface SpecificProperties {

    void fillObjectFromJSON(JSONObject enrichmentSpecificPropertiesJson);
    enum ScaleType{
        ASPECT_FIT,
        ASPECT_FILL
    }

}
