/*
 * Enumerates preview modes, decodable from a stored ordinal.
 */
package com.melvarex.model;

public enum PreviewMode
{
    NONE, PREVIEW_BY_DURATION, PREVIEW_BY_DURATION_FROM_CONTENT_ONLY, PREVIEW_BY_PAGE, PREVIEW_BY_PAGE_FROM_CONTENT_ONLY;

    /**
     * Ordinals 1 and 2 map to NONE; 0, 3 and 4 map to their own constant.
     */
    public static PreviewMode byOrdinal(int i)
    {
        if (i == 1 || i == 2)
            return NONE;
        return values()[i];
    }
}
