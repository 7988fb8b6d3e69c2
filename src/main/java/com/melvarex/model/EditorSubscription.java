package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rights given by the editor's own subscription service: the account credentials and profile, the
 * subscription periods of each rubric (dates as "yyyy-MM-dd") and the content ids delivered one by one.
 */
public class EditorSubscription implements JSONParcelable {
    private boolean connectedToEditor;
    private String editorSubscriptionLogin = "";
    private String editorSubscriptionPassword = "";
    private String profile = "";
    private final List<SubscriptionPeriod> availablePeriodsList = new ArrayList<>();
    private final List<String> availableContentIdList = new ArrayList<>();

    @Override
    public void fillObjectFromJSON(JSONObject jsonObj) throws JSONException {
        connectedToEditor = jsonObj.optBoolean("connectedToEditor");
        editorSubscriptionLogin = jsonObj.optString("login");
        editorSubscriptionPassword = jsonObj.optString("password");
        profile = jsonObj.optString("profile");

        availablePeriodsList.clear();
        JSONArray periods = jsonObj.optJSONArray("periods");
        for (int i = 0; periods != null && i < periods.length(); i++) {
            JSONObject period = periods.getJSONObject(i);
            JSONArray rubrics = period.getJSONArray("rubrics");
            for (int j = 0; j < rubrics.length(); j++) {
                addSubscriptionPeriod(period.getString("startDate"), period.getString("endDate"), rubrics.getString(j));
            }
        }

        availableContentIdList.clear();
        JSONArray contentIds = jsonObj.optJSONArray("contentIds");
        for (int i = 0; contentIds != null && i < contentIds.length(); i++) {
            availableContentIdList.add(contentIds.getString(i));
        }
    }

    @Override
    public JSONObject parseToJSON() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("connectedToEditor", connectedToEditor);
            jsonObj.put("login", editorSubscriptionLogin);
            jsonObj.put("password", editorSubscriptionPassword);
            jsonObj.put("profile", profile);

            JSONArray periods = new JSONArray();
            for (SubscriptionPeriod period : availablePeriodsList) {
                periods.put(new JSONObject()
                        .put("startDate", period.startDate)
                        .put("endDate", period.endDate)
                        .put("rubrics", new JSONArray(period.relatedRubricsList)));
            }
            jsonObj.put("periods", periods);
            jsonObj.put("contentIds", new JSONArray(availableContentIdList));
            return jsonObj;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public boolean isConnectedToEditor() {
        return connectedToEditor;
    }

    /**
     * A disconnection drops the periods and delivered contents of the account
     */
    public void setConnectedToEditor(boolean connectedToEditor) {
        this.connectedToEditor = connectedToEditor;
        if (!connectedToEditor) {
            availablePeriodsList.clear();
            availableContentIdList.clear();
        }
    }

    public String getEditorSubscriptionLogin() {
        return editorSubscriptionLogin;
    }

    public String getEditorSubscriptionPassword() {
        return editorSubscriptionPassword;
    }

    public void setEditorSubscriptionCredentials(String login, String password) {
        editorSubscriptionLogin = login == null ? "" : login;
        editorSubscriptionPassword = password == null ? "" : password;
    }

    public String getProfile() {
        return profile;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /**
     * Adds the rubric to the period [startDate, endDate]
     *
     * @return true if the rubric was not yet subscribed on that period
     */
    public boolean addSubscriptionPeriod(String startDate, String endDate, String rubricId) {
        for (SubscriptionPeriod period : availablePeriodsList) {
            if (TextUtils.equals(period.startDate, startDate) && TextUtils.equals(period.endDate, endDate)) {
                if (period.relatedRubricsList.contains(rubricId)) {
                    return false;
                }
                period.relatedRubricsList.add(rubricId);
                return true;
            }
        }

        SubscriptionPeriod period = new SubscriptionPeriod(startDate, endDate);
        period.relatedRubricsList.add(rubricId);
        availablePeriodsList.add(period);
        return true;
    }

    public List<SubscriptionPeriod> getAvailablePeriodsList() {
        return availablePeriodsList;
    }

    public List<String> getAvailableContentIdList() {
        return availableContentIdList;
    }

    public void addDeliveredContentIds(List<String> contentIds) {
        for (String contentId : contentIds) {
            if (!availableContentIdList.contains(contentId)) {
                availableContentIdList.add(contentId);
            }
        }
    }

    /**
     * @param publicationDate "yyyy-MM-dd"
     * @return true if a period of the rubric includes the date, both ends included
     */
    public boolean isDateWithinEditorSubscriptionPeriod(String rubricId, String publicationDate) {
        if (TextUtils.isEmpty(rubricId) || TextUtils.isEmpty(publicationDate)) {
            return false;
        }

        for (SubscriptionPeriod period : availablePeriodsList) {
            if (period.relatedRubricsList.contains(rubricId)
                    && publicationDate.compareTo(period.startDate) >= 0
                    && publicationDate.compareTo(period.endDate) <= 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isContentDeliveredByEditorSubscription(String contentId) {
        return availableContentIdList.contains(contentId);
    }

    public static class SubscriptionPeriod {
        private final String startDate;
        private final String endDate;
        private final List<String> relatedRubricsList = new ArrayList<>();

        SubscriptionPeriod(String startDate, String endDate) {
            this.startDate = startDate == null ? "" : startDate;
            this.endDate = endDate == null ? "" : endDate;
        }

        public String getStartDate() {
            return startDate;
        }

        public String getEndDate() {
            return endDate;
        }

        public List<String> getRelatedRubricsList() {
            return relatedRubricsList;
        }
    }
}
