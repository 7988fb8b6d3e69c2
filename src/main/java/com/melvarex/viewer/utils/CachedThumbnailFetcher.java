package com.melvarex.viewer.utils;

/**
 * Thumbnail source whose results arrive through CachedThumbnailCallback and may be null.
 */
public interface CachedThumbnailFetcher {

    /**
     * Load a bitmap for the thumbnail for a page. **NOTE** that the thumbnail could be null.
     * @param requestedPageIndex index of the page in the document
     * @param desiredThumbnailIndex index of the page of the thumbnail in the document
     * @param callback callback to call when the thumbnail is cached
     */
    void loadBitmapForPageAtIndex(int requestedPageIndex, int desiredThumbnailIndex, CachedThumbnailCallback callback);

}
