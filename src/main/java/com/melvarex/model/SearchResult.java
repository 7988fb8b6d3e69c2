/*
 * Represents one content item matching a search, with its score and its matching pages, each a
 * SearchResultPage. fillObjectFromJSON replaces the page list from a JSON object and parseToJSON
 * writes the same keys back. Results order from highest to lowest score through compareTo, while
 * equality and the nil check rest on contentId alone.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult implements JSONParcelable, Comparable<SearchResult>, NullObject
{
    private String contentId;
    private long score;
    private final List<SearchResultPage> resultPageList;


    public String getContentId()
    {
        return contentId;
    }

    public List<SearchResultPage> getResultPageList()
    {
        return resultPageList;
    }

    public SearchResult()
    {
        resultPageList = new ArrayList<>();
    }

    /**
     * Builds a new list on each call, one less than each stored page number, so pages 1 and 5 give
     * 0 and 4.
     */
    public List<Integer> getPagesNumberList()
    {
        List<Integer> pagesList = new ArrayList<>();
        for (SearchResultPage searchResultPage : resultPageList)
            pagesList.add(searchResultPage.getPageNumber() - 1);
        return pagesList;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject) throws JSONException
    {
        contentId = jsonObject.optString("contentId");
        score = jsonObject.optLong("score");

        // Clearing first makes a repeated call replace the pages instead of appending to them.
        if (!resultPageList.isEmpty())
            resultPageList.clear();


        if (jsonObject.has("pages") && !jsonObject.isNull("pages"))
        {
            SearchResultPage searchResultPage;
            // Unlike the optional keys above, getJSONArray and getJSONObject throw on a mistyped
            // entry, leaving the pages read so far in the list.
            JSONArray arrayPages = jsonObject.getJSONArray("pages");
            for (int i = 0; i < arrayPages.length(); i++)
            {
                searchResultPage = new SearchResultPage();
                searchResultPage.fillObjectFromJSON(arrayPages.getJSONObject(i));
                resultPageList.add(searchResultPage);
            }
        }
    }

    @Override
    public JSONObject parseToJSON()
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            jsonObject.put("contentId", contentId);
            jsonObject.put("score", score);


            // An empty page list is left out of the output rather than written as an empty array.
            if (!resultPageList.isEmpty())
            {
                JSONArray pagesList = new JSONArray();
                for (SearchResultPage searchResultPage : resultPageList)
                    pagesList.put(searchResultPage.parseToJSON());
                jsonObject.put("pages", pagesList);
            }

        } catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }

    @Override
    public boolean equals(Object obj)
    {
        return (getClass() == obj.getClass() && TextUtils.equals(((SearchResult) obj).contentId, this.contentId));
    }

    /**
     * Sorting with this puts a score of 10 before 5: comparing 10 to 5 evaluates Long.compare(5,
     * 10), which is negative.
     */
    @Override
    public int compareTo(SearchResult searchResult)
    {
        //we want from highest to lowest score
        return Long.compare(searchResult.score, score);
    }

    @Override
    public boolean isNil()
    {
        return Utils.isEmptyString(contentId);
    }
}
