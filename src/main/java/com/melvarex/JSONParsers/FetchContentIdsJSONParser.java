package com.melvarex.JSONParsers;

import com.melvarex.model.IssueRubric;
import com.melvarex.vanlife.GenericMagDataHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchContentIdsJSONParser {
    public static void parseJson(JSONObject json) throws JSONException {
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
        if (json.names() == null) {
            return;
        }
        for (int i = 0; i < json.names().length(); i++) {
            String key = json.names().getString(i);
            IssueRubric rubric = dataHolder.getRubricById(key);
            JSONArray contentIdsList = json.getJSONArray(key);
            for (int j = 0; j < contentIdsList.length(); j++) {
                String contentId = contentIdsList.getString(j);
                rubric.addRelatedContentId(contentId);
            }
        }
    }
}
