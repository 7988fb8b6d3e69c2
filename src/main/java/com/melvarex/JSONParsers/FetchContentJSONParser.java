package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.vanlife.GenericMagDataHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchContentJSONParser {
    public static boolean parseIssuesList(JSONObject json) throws JSONException {
        List<String> visitedRubrics = new ArrayList<>();
        boolean newIssueHasBeePublished = false;
        if (json.length() == 0) {
            return false;
        }
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
        for (int i = 0; i < json.names().length(); i++) {
            String key = json.names().getString(i);
            // The "unavailable" key lists content ids to remove; every other key is a rubric id
            if (TextUtils.equals(key, "unavailable")) {
                cleanLocalIssueList(json);
            } else {
                IssueRubric rubric = dataHolder.getRubricById(key);
                if (!rubric.isNil() && !visitedRubrics.contains(rubric.getRubricId())) {
                    visitedRubrics.add(rubric.getRubricId());
                }
                JSONArray issuesList = json.getJSONArray(key);
                for (int j = 0; j < issuesList.length(); j++) {
                    try {
                        JSONObject issueJSONObject = issuesList.getJSONObject(j);
                        Issue newIssue = new Issue();
                        newIssue.fillObjectFromJSON(issueJSONObject);
                        boolean isNewIssue = false;
                        boolean isUpdatedIssue = false;
                        if (!dataHolder.getIssueByContentId(newIssue.contentId).isNil()) {
                            isNewIssue = true;
                        }
                        List<Issue> localIssueList = LocalStorageManager.getLocalStorageManagerSharedInstance().getOnStorageIssuesList();
                        if (localIssueList.contains(newIssue)) {
                            newIssue.isLiberated = localIssueList.get(localIssueList.indexOf(newIssue)).isLiberated;
                        }
                        if (isNewIssue && newIssue.issueTimestamp > dataHolder.getIssueByContentId(newIssue.contentId).issueTimestamp) {
                            isUpdatedIssue = true;
                        }
                        if (!isNewIssue || isUpdatedIssue) {
                            dataHolder.addIssue(newIssue);
                            newIssueHasBeePublished = true;
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            }
        }
        return newIssueHasBeePublished;
    }

    private static void cleanLocalIssueList(JSONObject json) throws JSONException {
        JSONArray contentIdsToClean = json.getJSONArray("unavailable");
        for (int i = 0; i < contentIdsToClean.length(); i++) {
            GenericMagDataHolder.getSharedInstance().removeIssueByContentId(contentIdsToClean.getString(i));
        }
    }
}
