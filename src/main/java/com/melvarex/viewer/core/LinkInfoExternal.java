package com.melvarex.viewer.core;

import android.graphics.RectF;

public class LinkInfoExternal extends LinkInfo {
    public final String url;

    public LinkInfoExternal(RectF rect, String url) {
        super(rect);
        this.url = url;
    }
}
