/*
 * Holds one matching page of a search result with its score, converts to and from JSON, and sorts
 * by descending score.
 */
package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultPage implements JSONParcelable, Comparable<SearchResultPage>
{
    private int pageNumber;
    private long score;

    public int getPageNumber()
    {
        return pageNumber;
    }

    @Override
    public void fillObjectFromJSON(JSONObject jsonObject)
    {
        // optInt and optLong yield 0 when a key is missing, so such a page reads as page 0 with
        // score 0.
        pageNumber = jsonObject.optInt("page");
        score = jsonObject.optLong("score");
    }

    @Override
    public JSONObject parseToJSON()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("page", pageNumber);
            jsonObject.put("score", score);

        } catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }

        return jsonObject;
    }

    /**
     * Passing the other page's score first reverses the natural order, so higher scores sort
     * first.
     */
    @Override
    public int compareTo(SearchResultPage searchResultPage)
    {
        //we want from highest to lowest score
        return Long.compare(searchResultPage.score, score);
    }
}
