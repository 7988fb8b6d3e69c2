package com.melvarex.viewer.core;

import android.graphics.RectF;

public class SearchResult {
    private final int pageNumber;
    private final RectF[] searchBoxes;

    /**
     * @param pageNumber  adapter position of the page that holds the boxes
     * @param searchBoxes boxes in page units
     */
    public SearchResult(int pageNumber, RectF[] searchBoxes) {
        this.pageNumber = pageNumber;
        this.searchBoxes = searchBoxes;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public RectF[] getSearchBoxes() {
        return searchBoxes;
    }
}
