/*
 * Reads a video enrichment's source, source kind, player visibility and loop flag with opt lookups
 * only, so missing keys give defaults instead of exceptions.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class VideoProperties implements SpecificProperties {

    public SourceType sourceType;
    public String source;
    public boolean playerVisible;
    public boolean loop;

    @Override
    public void fillObjectFromJSON(JSONObject enrichmentSpecificPropertiesJson) {
        // Only the exact string "Stream" gives ONLINE; any other or missing Type gives LOCAL.
        this.sourceType = TextUtils.equals(enrichmentSpecificPropertiesJson.optString("Type"), "Stream") ? SourceType.ONLINE : SourceType.LOCAL;
        this.source = enrichmentSpecificPropertiesJson.optString("VideoSource");
        // ShowPlayer and Loop count as true only when exactly 1; a missing key reads as 0.
        this.playerVisible = (enrichmentSpecificPropertiesJson.optInt("ShowPlayer") == 1);
        this.loop = (enrichmentSpecificPropertiesJson.optInt("Loop") == 1);
    }

    public enum SourceType {
        ONLINE,
        LOCAL
    }

}
