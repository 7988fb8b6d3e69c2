/*
 * Describes a UI action as a type plus string parameters, and converts it to and from JSON with an
 * "actionType" name and an optional "parameters" object. Callers build one with a type, add
 * parameters and pass it to UIActionManager. The no-argument constructor leaves the type null
 * until fillObjectFromJSON sets it. getName maps each type to a fixed string.
 */
package com.melvarex.actions;

import com.melvarex.model.JSONParcelable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UIAction implements JSONParcelable {

    private UIActionType actionType;
    /**
     * The map is public and mutable, so callers can change parameters directly; a repeated name
     * keeps only its last value.
     */
    public final Map<String, String> parameters;

    public UIAction() {
        parameters = new HashMap<>();
    }

    public UIAction(UIActionType actionType) {
        this.actionType = actionType;
        parameters = new HashMap<>();
    }

    public UIActionType getActionType() {
        return actionType;
    }

    public void addParameter(String paramName, String paramValue) {
        parameters.put(paramName, paramValue);
    }

    public String getParameterValue(String paramName) {
        return parameters.get(paramName);
    }

    @Override
    public void fillObjectFromJSON(JSONObject json) throws JSONException {
        try {
            // The JSON name must match an enum constant exactly, case included. A missing
            // actionType reads as an empty string, which valueOf rejects, so both cases raise
            // JSONException.
            actionType = UIActionType.valueOf(json.optString("actionType"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown actionType: " + json.optString("actionType"));
        }

        // A missing or null "parameters" entry leaves the map unchanged. Entries are added to any
        // already present, so two calls merge their parameters.
        if(json.has("parameters") && !json.isNull("parameters")){
            JSONObject jsonParameters = json.getJSONObject("parameters");

            for (int i = 0; i < jsonParameters.length(); i++) {
                String path = jsonParameters.names().getString(i);
                parameters.put(path, jsonParameters.getString(path));
            }
        }
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject json = new JSONObject();

        try {
            // A non-null actionType is required here, since toString is called on it.
            json.putOpt("actionType", actionType.toString());

            // An empty map writes no parameters key at all, and fillObjectFromJSON reads that back
            // as no parameters.
            if(!parameters.isEmpty()){
                JSONObject jsonParameters = new JSONObject();

                for(Map.Entry<String, String> entry : parameters.entrySet()){
                    jsonParameters.put(entry.getKey(), entry.getValue());
                }

                json.putOpt("parameters", jsonParameters);
            }

            return json;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public enum UIActionType {
        OPEN_STORE_SUBSCRIPTION,
        OPEN_EDITOR_SUBSCRIPTION,
        OPEN_CORPORATE_SIGN_IN,
        OPEN_SEARCH_VIEW,
        OPEN_WEB_PAGE_EXTERNALLY,
        OPEN_WEB_PAGE_INTERNALLY,
        OPEN_SETTINGS_VIEW,
        CONTACT_SUPPORT,
        OPEN_CREDITS_VIEW,
        OPEN_ISSUE_VIEW,
        OPEN_RUBRIC_VIEW,
        OPEN_WEB_ARTICLE,
        OPEN_LIBRARY_VIEW,
        OPEN_BOOKMARKS_VIEW,
        OPEN_APPLICATION,
        RESTORE_PURCHASES,
        SEND_MAIL,
        RESET_DATA,
        PURCHASE_ARTICLE,
        OPEN_AUDIO_PLAYER,
        NONE;

        /**
         * Maps each type to a fixed string, and NONE or any type not listed to "none". These
         * strings differ from the enum names used in the JSON, so the two are not interchangeable.
         */
        public static String getName(UIActionType type){
            switch (type){
                case OPEN_STORE_SUBSCRIPTION:
                    return "open_store_subscriptions_view";
                case OPEN_EDITOR_SUBSCRIPTION:
                    return "open_editor_subscription_view";
                case OPEN_SEARCH_VIEW:
                    return "open_search_view";
                case OPEN_WEB_PAGE_EXTERNALLY:
                    return "open_webview_outside?";
                case OPEN_WEB_PAGE_INTERNALLY:
                    return "open_webview_inside?";
                case OPEN_SETTINGS_VIEW:
                    return "open_settings_view";
                case CONTACT_SUPPORT:
                    return "support_contact";
                case OPEN_CREDITS_VIEW:
                    return "open_credits_view";
                case OPEN_ISSUE_VIEW:
                    return "open_issue_details_view?";
                case OPEN_RUBRIC_VIEW:
                    return "open_rubric_view?";
                case OPEN_WEB_ARTICLE:
                    return "open_web_article?";
                case OPEN_LIBRARY_VIEW:
                    return "open_downloads_view";
                case OPEN_BOOKMARKS_VIEW:
                    return "open_bookmarks_view";
                case OPEN_APPLICATION:
                    return "open_store_app?";
                case OPEN_CORPORATE_SIGN_IN:
                    return "open_corporate_sign_in_view?";
                case SEND_MAIL:
                    return "send_mail?";
                case RESTORE_PURCHASES:
                    return "restore_purchases";
                case RESET_DATA:
                    return "clean_fetch_content";
                case PURCHASE_ARTICLE:
                    return "buy_article?";
                case OPEN_AUDIO_PLAYER:
                    return "open_audio_player?";
                case NONE:
                default:
                    return "none";
            }
        }
    }
}
