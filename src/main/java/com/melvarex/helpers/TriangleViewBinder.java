/*
 * Builds the adapter for the rotated band drawn on an issue cover. The band is turned on only when
 * a placement strategy other than NONE is set and the band has non-empty text. The text is chosen
 * in order: a supplements plural, empty for a free app, "free", then "offered". Both the text and
 * the supplement count use the same rule, in areSupplementsConsidered, about whether supplements
 * count.
 */
package com.melvarex.helpers;

import android.content.ContextWrapper;

import com.melvarex.model.AppParameters;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.TriangleView;

public class TriangleViewBinder extends ContextWrapper {

    private final GenericMagDataHolder genericMagDataHolder;

    public TriangleViewBinder() {
        super(GenericMagDataHolder.getSharedInstance());
        // The base context is the shared GenericMagDataHolder passed to super, so this cast holds.
        this.genericMagDataHolder = (GenericMagDataHolder) getBaseContext();
    }

    public TriangleView.TriangleViewAdapter getTriangleViewAdapterForIssue(Issue issue) {
        TriangleView.TriangleViewAdapter triangleViewAdapter = new TriangleView.TriangleViewAdapter();

        boolean coverBandPlacementStrategyIsSet = AppParameters.COVER_BAND_PLACEMENT_STRATEGY != CoverBandPlacement.NONE;
        boolean rotatedTextExists = !Utils.isEmptyString(getRotatedText(issue));

        triangleViewAdapter.triangleViewEnabled = coverBandPlacementStrategyIsSet && rotatedTextExists;

        if (triangleViewAdapter.triangleViewEnabled) {
            // The band is enabled here, so the strategy is not NONE; any value other than LEFT
            // rotates it to the other side.
            triangleViewAdapter.rotatedToLeft = AppParameters.COVER_BAND_PLACEMENT_STRATEGY == CoverBandPlacement.LEFT;
            triangleViewAdapter.rotatedText = getRotatedText(issue);
            // Count supplements only when they are considered for this issue
            triangleViewAdapter.supplementCount = areSupplementsConsidered(issue) ? issue.getSupplementsList().size() : 0;
        }

        return triangleViewAdapter;
    }

    /**
     * Example: in a paid app, a free issue with 2 supplements does not consider supplements, so it
     * gets the "free" text. In a free app, an issue with no supplements gets "" and no band.
     */
    private String getRotatedText(Issue issue) {
        if (areSupplementsConsidered(issue) && issue.getSupplementsList().size() > 0) {
            // The plural form is picked by the supplement count.
            return getResources().getQuantityString(R.plurals.supplements_cap, issue.getSupplementsList().size());
        } else if (AppParameters.IS_APPLICATION_FREE) {
            return "";
        } else {
            if (issue.isFree) {
                return getString(R.string.free);
            } else if (genericMagDataHolder.isContentIdOffered(issue.contentId)) {
                return getString(R.string.offered);
            } else {
                return "";
            }
        }
    }

    /**
     * Supplements count when the app is free, or when the issue is neither free nor offered.
     */
    private boolean areSupplementsConsidered(Issue issue) {
        // Supplements are not considered if the issue is free or offered, unless the app is free
        return AppParameters.IS_APPLICATION_FREE || !(issue.isFree || genericMagDataHolder.isContentIdOffered(issue.contentId));
    }

}
