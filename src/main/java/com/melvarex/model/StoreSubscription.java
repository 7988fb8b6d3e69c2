/*
 * Describes store subscriptions: the outer object holds a list of offers and a list of rubric ids,
 * and isRubricIncluded checks only that outer list. Each StoreSubscriptionOffer reads its product
 * id, visibility, billing period and own rubric ids from JSON and writes them back under the same
 * keys, translating the period between the codes d7, m1, m3, m6 and y1 and the Periodicity
 * constants.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSubscription
{
    public final List<StoreSubscriptionOffer> storeSubscriptionOfferList;
    public final List<String> associatedRubricIds;

    public StoreSubscription()
    {
        storeSubscriptionOfferList = new ArrayList<>();
        associatedRubricIds = new ArrayList<>();
    }

    /**
     * Uses List.contains, so the match is by String.equals, and an id present in an offer's own
     * list but not here returns false.
     */
    public boolean isRubricIncluded(String rubricId)
    {
        return associatedRubricIds.contains(rubricId);
    }

    public enum Periodicity
    {
        WEEKLY,
        MONTHLY,
        QUARTERLY,
        SEMI_ANNUALLY,
        ANNUALLY
    }

    public static class StoreSubscriptionOffer implements JSONParcelable, NullObject
    {
        public String productId;
        public Periodicity periodicity;
        public boolean visible;
        public final List<String> associatedRubricIds;

        public StoreSubscriptionOffer()
        {
            associatedRubricIds = new ArrayList<>();
        }

        /**
         * productId and rubrics are required: getString and getJSONArray throw when they are
         * missing, while a missing visible key counts as 0.
         */
        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException
        {
            productId = jsonObject.getString("productId");
            int isOfferVisible = jsonObject.optInt("visible");
            // Only 1 makes the offer visible; any other number leaves it hidden.
            visible = (isOfferVisible == 1);

            // A code outside the five handled ones leaves periodicity unchanged, which is null on
            // a fresh offer.
            if (jsonObject.has("periodicity"))
            {
                if (TextUtils.equals(jsonObject.getString("periodicity"), "d7"))
                    periodicity = Periodicity.WEEKLY;
                else if (TextUtils.equals(jsonObject.getString("periodicity"), "m1"))
                    periodicity = Periodicity.MONTHLY;
                else if (TextUtils.equals(jsonObject.getString("periodicity"), "m3"))
                    periodicity = Periodicity.QUARTERLY;
                else if (TextUtils.equals(jsonObject.getString("periodicity"), "m6"))
                    periodicity = Periodicity.SEMI_ANNUALLY;
                else if (TextUtils.equals(jsonObject.getString("periodicity"), "y1"))
                    periodicity = Periodicity.ANNUALLY;
            }

            JSONArray rubricsArray = jsonObject.getJSONArray("rubrics");
            // Ids are appended without clearing, so reading into the same offer twice repeats
            // them.
            for (int i = 0; i < rubricsArray.length(); i++)
            {
                associatedRubricIds.add(rubricsArray.getString(i));
            }
        }

        @Override
        public JSONObject parseToJSON()
        {
            JSONObject jsonObject = new JSONObject();
            try
            {
                jsonObject.put("productId", productId);
                jsonObject.put("visible", visible ? 1 : 0);

                // A null periodicity writes no periodicity key, and reading such JSON back leaves
                // periodicity as it was.
                if (periodicity == Periodicity.WEEKLY)
                    jsonObject.put("periodicity", "d7");
                else if (periodicity == Periodicity.MONTHLY)
                    jsonObject.put("periodicity", "m1");
                else if (periodicity == Periodicity.QUARTERLY)
                    jsonObject.put("periodicity", "m3");
                else if (periodicity == Periodicity.SEMI_ANNUALLY)
                    jsonObject.put("periodicity", "m6");
                else if (periodicity == Periodicity.ANNUALLY)
                    jsonObject.put("periodicity", "y1");

                // On a JSON error this method logs and still returns the object built so far,
                // where the other models here return null.
                jsonObject.put("rubrics", new JSONArray(associatedRubricIds));
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            return jsonObject;
        }

        @Override
        public boolean equals(Object obj)
        {
            StoreSubscriptionOffer offer = (StoreSubscriptionOffer) obj;
            // Visibility is not compared; two offers with the same product, period and rubric
            // lists are equal even if only one is visible.
            return (getClass() == obj.getClass()
                    && TextUtils.equals(offer.productId, productId)
                    && offer.periodicity == periodicity
                    && Utils.compareTwoStringLists(offer.associatedRubricIds, associatedRubricIds));
        }

        @Override
        public boolean isNil()
        {
            return Utils.isEmptyString(productId);
        }
    }
}
