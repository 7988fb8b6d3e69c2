/*
 * Reads a mask enrichment's image name, scale mode and content source from JSON. ScaleType and
 * Type are read only when present, so their fields stay null otherwise, while a missing Image
 * becomes an empty string.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MaskProperties implements SpecificProperties {

    public MaskContent maskContent;
    public ScaleType scaleType;
    public String imageName;

    @Override
    public void fillObjectFromJSON(JSONObject enrichmentSpecificPropertiesJson) {
        try {
            if (enrichmentSpecificPropertiesJson.has("ScaleType")) {
                String scaleTypeName = enrichmentSpecificPropertiesJson.getString("ScaleType");
                scaleType = getScaleTypeFromJson(scaleTypeName);
            }
            imageName = enrichmentSpecificPropertiesJson.optString("Image");
            if (enrichmentSpecificPropertiesJson.has("Type")) {
                String type = enrichmentSpecificPropertiesJson.getString("Type");
                maskContent = getMaskContentFromName(type);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ScaleType getScaleTypeFromJson(String scaleTypeName) {
        // Only "AspectFit" gives ASPECT_FIT; every other name gives ASPECT_FILL.
        return TextUtils.equals(scaleTypeName, "AspectFit") ? ScaleType.ASPECT_FIT : ScaleType.ASPECT_FILL;
    }

    private MaskContent getMaskContentFromName(String maskContentName) {
        if (TextUtils.equals(maskContentName, "FromMag"))
            return MaskContent.FROM_MAG;
        else if(TextUtils.equals(maskContentName, "FromPicture"))
            return MaskContent.FROM_PICTURE;

        // Names other than FromMag and FromPicture give EMPTY.
        return MaskContent.EMPTY;
    }

    public enum MaskContent {
        FROM_MAG,
         FROM_PICTURE,
        EMPTY
    }

}
