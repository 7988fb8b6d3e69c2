package com.melvarex.viewer.utils;

import android.graphics.Bitmap;

/**
 * Receives the result of CachedThumbnailFetcher.loadBitmapForPageAtIndex.
 */
public interface CachedThumbnailCallback {

    /***
     * This callback is called with a retrieved thumbnail from the cache. **NOTE** that the thumbnail could be null.
     * @param cachedThumbnail Bitmap of thumbnail or null
     */
    void onBitmapLoaded(Bitmap cachedThumbnail);

}
