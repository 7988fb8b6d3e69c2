/*
 * Models one table-of-contents theme: a title read from the JSON key "category" and an ordered
 * list of article entries from "articles", each with a title, a description and a page number.
 * Both levels read and write the same keys, so parseToJSON output can be parsed back. A theme
 * titled "default" is reported by isDefaultTheme. Themes compare by title, and articles by title
 * and description.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueTableOfContentsTheme implements JSONParcelable {
    private static final String ARTICLES = "articles";
    private static final String DESCRIPTION = "description";
    private static final String CATEGORY = "category";
    private static final String PAGE = "page";

    public String themeTitle;
    private final List<ArticleEntry> articlesList = new ArrayList<>();

    public List<ArticleEntry> getArticlesList() {
        return this.articlesList;
    }

    public boolean isDefaultTheme() {
        return TextUtils.equals(themeTitle, "default");
    }

    @Override
    public void fillObjectFromJSON(final JSONObject jsonObject) throws JSONException {
        // A missing category gives "", which isDefaultTheme treats as a non-default theme.
        this.themeTitle = jsonObject.optString(CATEGORY);
        // The list is cleared and refilled only when "articles" is present and not null; otherwise
        // entries from an earlier parse stay.
        if ((jsonObject.has(ARTICLES)) && (!jsonObject.isNull(ARTICLES))) {
            final JSONArray jsonArray = jsonObject.getJSONArray(ARTICLES);
            if (!this.articlesList.isEmpty()) {
                this.articlesList.clear();
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                ArticleEntry entry = new ArticleEntry();
                // getJSONObject throws JSONException for a non-object element, ending the parse
                // with the entries read so far already added.
                entry.fillObjectFromJSON(jsonArray.getJSONObject(i));
                this.articlesList.add(entry);
            }
        }
    }

    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(CATEGORY, this.themeTitle);
            // An empty list is left out of the output, which the parser then treats as no articles
            // key.
            if (!articlesList.isEmpty()) {
                final JSONArray jsonArray = new JSONArray();
                for (ArticleEntry article : articlesList) {
                    jsonArray.put(article.parseToJSON());
                }
                jsonObject.put(ARTICLES, jsonArray);
            }
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (getClass() != o.getClass()) {
            return false;
        }
        return TextUtils.equals(((IssueTableOfContentsTheme) o).themeTitle, themeTitle);
    }

    /**
     * Missing keys give an empty title or description and page 0.
     */
    public static class ArticleEntry implements JSONParcelable {
        public String title;
        public String description;
        public int page;

        @Override
        public void fillObjectFromJSON(final JSONObject jsonObject) {
            this.title = jsonObject.optString("title");
            this.description = jsonObject.optString(DESCRIPTION);
            this.page = jsonObject.optInt(PAGE);
        }

        @Override
        public JSONObject parseToJSON() {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("title", this.title);
                jsonObject.put(DESCRIPTION, this.description);
                jsonObject.put(PAGE, this.page);
                return jsonObject;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public boolean equals(Object o) {
            // The page is not compared: entries with the same title and description on pages 3 and
            // 7 are equal.
            if (getClass() != o.getClass()) {
                return false;
            }
            ArticleEntry entry = (ArticleEntry) o;
            return (TextUtils.equals(entry.title, title)) && (TextUtils.equals(entry.description, description));
        }
    }
}
