/*
 * Tracks how much of a content item's preview has been used, keyed by its content id, and converts
 * to and from JSON. Only contentId and spentPreviewDuration are read and written;
 * initialPreviewDuration is set only through the two-argument constructor, and an empty contentId
 * marks the object as nil.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Preview implements JSONParcelable, NullObject
{
    public String contentId;
    public long spentPreviewDuration;
    public long initialPreviewDuration;

    public Preview()
    {
    }

    public Preview(String contentId, long initialPreviewDuration)
    {
        this.contentId = contentId;
        this.initialPreviewDuration = initialPreviewDuration;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject)
    {
        // A missing or mistyped key is logged and ignored; if contentId is present but
        // spentPreviewDuration is not, the id is already updated while the duration keeps its old
        // value.
        try {
            contentId = jsonObject.getString("contentId");
            spentPreviewDuration = jsonObject.getLong("spentPreviewDuration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject parseToJSON()
    {
        final JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("contentId", contentId);
            jsonObject.put("spentPreviewDuration", spentPreviewDuration);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality depends on contentId alone, so two previews with different durations still
        // compare equal.
        return (getClass() == obj.getClass() && TextUtils.equals(((Preview) obj).contentId, this.contentId));
    }

    @Override
    public boolean isNil()
    {
        return Utils.isEmptyString(contentId);
    }
}
