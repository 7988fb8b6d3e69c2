package com.melvarex.viewer.core;

import android.graphics.RectF;

/**
 * A link of a displayed page; the rect is in page units (points, origin top-left).
 */
public abstract class LinkInfo {
    public final RectF rect;

    protected LinkInfo(RectF rect) {
        this.rect = rect;
    }
}
