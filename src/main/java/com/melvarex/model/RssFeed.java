/*
 * Configures one RSS source from JSON: its title, protection algorithm, whether a free article
 * preview is offered, the feed URLs, the tag name to read categories from and a phone cell layout
 * code. A feed counts as nil when its title is empty, which fillObjectFromJSON forces when the
 * JSON has no xmlFiles array.
 */
package com.melvarex.model;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RssFeed implements JSONParcelable, NullObject
{
    private String title;
    private ProtectionAlgoType protectionAlgoType;
    private boolean articleFreePreviewAvailable;
    private final List<String> feedUrls;
    private String tagName;
    private String rssCellAspectForPhone;

    public RssFeed()
    {
        protectionAlgoType = ProtectionAlgoType.NONE;
        feedUrls = new ArrayList<>();
    }

    public String getTitle()
    {
        return title;
    }

    public ProtectionAlgoType getProtectionAlgoType()
    {
        return protectionAlgoType;
    }

    public boolean isArticleFreePreviewAvailable()
    {
        return articleFreePreviewAvailable;
    }

    public List<String> getFeedUrls()
    {
        return feedUrls;
    }

    public String getTagName()
    {
        return tagName;
    }

    public String getRssCellAspectForPhone()
    {
        return rssCellAspectForPhone;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject)
    {
        title = jsonObject.optString("title");
        protectionAlgoType = ProtectionAlgoType.parseName(jsonObject.optString("protectionAlgorithm"));
        // Only the value 1 enables the preview; 0, a missing key or any other number such as 2
        // leaves it false.
        int freePreview = jsonObject.optInt("articleFreePreviewAvailable");
        articleFreePreviewAvailable = (freePreview == 1);

        if (!feedUrls.isEmpty())
            feedUrls.clear();

        JSONArray filesArray = jsonObject.optJSONArray("xmlFiles");

        // Returning here also skips the tag name and cell aspect, which keep whatever values they
        // had before this call.
        if (filesArray == null)
        {
            title = null;
            return; // A feed without URL is considered invalid
        }

        String temp;
        // Empty entries are dropped; an xmlFiles array that is present but empty still leaves the
        // feed valid, with no URLs.
        for (int i = 0; i < filesArray.length(); i++)
        {
            temp = filesArray.optString(i);
            if (!Utils.isEmptyString(temp))
                feedUrls.add(temp);
        }


        // Setting the tag name
        tagName = jsonObject.optString("overrideCategoryWithName");
        // if empty, default to "category"
        if (Utils.isEmptyString(tagName))
            tagName = "category";

        rssCellAspectForPhone = jsonObject.optString("rssCellAspectForPhone");
        // Falls back to a fixed default code when the key is missing or empty.
        if (Utils.isEmptyString(rssCellAspectForPhone))
            rssCellAspectForPhone = "1b6s";

    }

    @Override
    public boolean isNil()
    {
        return Utils.isEmptyString(title);
    }

    @Override
    public JSONObject parseToJSON()
    {
        return null;
    }
}
