/*
 * Reads a button enrichment's settings from JSON: its push or switch type, off and on image names,
 * a rotation angle kept at zero or above, and an ordered list of actions. Each Actions entry is
 * parsed by ButtonAction, which maps its type name to an Action and reads a target page, URL and
 * slave id. A JSONException is caught and printed, so parsing stops at the failing step and later
 * fields keep their defaults.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ButtonProperties implements SpecificProperties {

    public List<ButtonAction> buttonActionsList;
    public ButtonType buttonType;
    public float angle;
    public String imageOffName;
    public String imageOnName;

    @Override
    public void fillObjectFromJSON(JSONObject enrichmentSpecificPropertiesJson) {
        try {
            if (enrichmentSpecificPropertiesJson.has("Type")) {
                String buttonTypeName = enrichmentSpecificPropertiesJson.getString("Type");
                // Only the exact string "Push" gives PUSH; every other value gives SWITCH.
                buttonType = getButtonTypeFromJson(buttonTypeName);
            }
            imageOffName = enrichmentSpecificPropertiesJson.optString("ImageOff");
            imageOnName = enrichmentSpecificPropertiesJson.optString("ImageOn");
            if (enrichmentSpecificPropertiesJson.has("Angle")) {
                this.angle = (float) enrichmentSpecificPropertiesJson.getDouble("Angle");
                // Negative angles are clamped, e.g. -30 becomes 0, while 0 and positive values
                // pass unchanged; without an Angle key the field stays 0.
                if (this.angle < 0) {
                    this.angle = 0;
                }
            }
            if (enrichmentSpecificPropertiesJson.has("Actions") && !enrichmentSpecificPropertiesJson.isNull("Actions")) {
                JSONArray actions = enrichmentSpecificPropertiesJson.getJSONArray("Actions");
                // The list stays null when Actions is absent or JSON null; an empty array gives an
                // empty list.
                buttonActionsList = new ArrayList<>();
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject action = actions.getJSONObject(i);
                    ButtonAction buttonAction = new ButtonAction();
                    buttonAction.fillObjectFromJSON(action);
                    buttonActionsList.add(buttonAction);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private ButtonType getButtonTypeFromJson(String buttonTypeName) {
        return TextUtils.equals(buttonTypeName, "Push") ? ButtonType.PUSH : ButtonType.SWITCH;
    }

    public enum ButtonType {
        PUSH,
        SWITCH,
    }

    public enum Action {
        ACTIVATION,
        GO_TO_PAGE,
        OPEN_URL,
        OPEN_EMAIL
    }

    public static class ButtonAction {
        public Action buttonAction;
        public int destinationPageNumber;
        public String destinationURL;
        public String slaveId;

        public void fillObjectFromJSON(JSONObject buttonActionJsonObject) {
            int pageNumber;
            String actionName = buttonActionJsonObject.optString("Type");
            buttonAction = getButtonActionFromJson(actionName);

            pageNumber = buttonActionJsonObject.optInt("Page");
            // The stored page is one less than the JSON value, e.g. Page 3 becomes 2; a missing
            // Page reads as 0 through optInt and becomes -1.
            destinationPageNumber = pageNumber - 1;
            // Url and SlaveId become empty strings when their keys are missing.
            destinationURL = buttonActionJsonObject.optString("Url");
            slaveId = buttonActionJsonObject.optString("SlaveId");
        }

        private Action getButtonActionFromJson(String actionName) {
            if (TextUtils.equals(actionName, "Activation"))
                return Action.ACTIVATION;
            else if (TextUtils.equals(actionName, "GoToPage"))
                return Action.GO_TO_PAGE;
            else if (TextUtils.equals(actionName, "URL"))
                return Action.OPEN_URL;

            // Any unmatched name, including a missing Type read as an empty string, falls through
            // to OPEN_EMAIL.
            return Action.OPEN_EMAIL;
        }

    }

}
