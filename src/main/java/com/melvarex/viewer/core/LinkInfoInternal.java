package com.melvarex.viewer.core;

import android.graphics.RectF;

public class LinkInfoInternal extends LinkInfo {
    /**
     * Real index of the target page.
     */
    public final int pageNumber;

    public LinkInfoInternal(RectF rect, int pageNumber) {
        super(rect);
        this.pageNumber = pageNumber;
    }
}
