/*
 * Describes one article in reflowed form: an id, title and subtitle, the page numbers it belongs
 * to and its images with captions. fillObjectFromJSON reads these from a JSON object, building an
 * AssociatedImage for each image entry, and parseToJSON writes them back under the same keys, so
 * the two methods round-trip an article apart from whitespace trimmed from the title and subtitle.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowArticle implements JSONParcelable
{
    public String id;
    public String title;
    public String subtitle;
    /**
     * Both lists are created once and only ever appended to; the getters return them directly, so
     * callers see and can change the same lists.
     */
    private final List<Integer> associatedPagesNumbers;
    private final List<AssociatedImage> associatedImagesList;

    public ReflowArticle()
    {
        associatedPagesNumbers = new ArrayList<>();
        associatedImagesList = new ArrayList<>();
    }

    public List<Integer> getAssociatedPagesNumbers()
    {
        return associatedPagesNumbers;
    }

    public List<AssociatedImage> getAssociatedImages()
    {
        return associatedImagesList;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject)
    {
        // optString yields an empty string for a missing key, so id, title and subtitle are never
        // null after this call and trim() is always safe to chain.
        id = jsonObject.optString("id");
        title = jsonObject.optString("title").trim();
        subtitle = jsonObject.optString("subtitle").trim();

        // Filling the associated pages numbers
        if (jsonObject.has("pages") && !jsonObject.isNull("pages"))
        {
            // Entries are appended to the existing lists without clearing them, so calling this
            // twice on one object duplicates pages and images; a non-numeric page entry is stored
            // as 0 by optInt.
            JSONArray entriesReferenceArray = jsonObject.optJSONArray("pages");
            for (int i = 0; i < entriesReferenceArray.length(); i++)
                associatedPagesNumbers.add(entriesReferenceArray.optInt(i));
        }

        if (jsonObject.has("images") && !jsonObject.isNull("images"))
        {
            JSONArray arrayItems = jsonObject.optJSONArray("images");
            JSONObject jsonItem;
            AssociatedImage associatedImage;
            for (int i = 0; i < arrayItems.length(); i++)
            {
                jsonItem = arrayItems.optJSONObject(i);
                associatedImage = new AssociatedImage();
                associatedImage.fillObjectFromJSON(jsonItem);
                associatedImagesList.add(associatedImage);
            }
        }
    }

    @Override
    public JSONObject parseToJSON()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.putOpt("id", id);
            jsonObject.putOpt("title", title);
            jsonObject.putOpt("subtitle", subtitle);

            // Empty lists are left out of the output entirely; reading that JSON back leaves the
            // lists empty, so nothing is lost.
            if (!associatedPagesNumbers.isEmpty())
            {
                JSONArray pagesArray = new JSONArray();
                for (Integer page : associatedPagesNumbers)
                    pagesArray.put(page.intValue());
                jsonObject.putOpt("pages", pagesArray);
            }

            if (!associatedImagesList.isEmpty())
            {
                JSONArray imagesArray = new JSONArray();
                for (AssociatedImage associatedImage : associatedImagesList)
                    imagesArray.put(associatedImage.parseToJSON());
                jsonObject.putOpt("images", imagesArray);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }

    public static class AssociatedImage implements JSONParcelable
    {
        public String imageName;
        public String imageCaption;

        /**
         * Missing keys become empty strings, so both fields are non-null after parsing.
         */
        @Override
        public void fillObjectFromJSON(JSONObject jsonObject)
        {
            imageName = jsonObject.optString("name");
            imageCaption = jsonObject.optString("caption");
        }

        @Override
        public JSONObject parseToJSON()
        {
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.putOpt("name", imageName);
                jsonObject.putOpt("caption", imageCaption);
            } catch (JSONException e)
            {
                e.printStackTrace();
                return null;
            }

            return jsonObject;
        }
    }
}
