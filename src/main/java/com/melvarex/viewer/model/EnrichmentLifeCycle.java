/*
 * Holds when an enrichment is added and removed and which animations it uses, read from a
 * LifeCycle JSON object. Both delays start at -1 and change only when AddAfterDelay or
 * RemoveAfterDelay is present; animation names map to entry and exit kinds, with fades as the
 * fallback for unmatched names.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EnrichmentLifeCycle {

    public static final int ANIMATION_DURATION = 1000;
    public EntryAnimationType onShowEnrichmentAnimation;
    public ExitAnimationType onHideEnrichmentAnimation;
    public int activationDelay;
    public int deactivationDelay;

    /**
     * Package-private, so only code in the model package, such as Enrichment, creates instances;
     * -1 remains whenever the JSON gives no delay.
     */
    EnrichmentLifeCycle() {
        this.activationDelay = -1;
        this.deactivationDelay = -1;
    }

    public void fillObjectFromJSON(JSONObject enrichmentLifeCycleJsonObject) {
        try {
            if (enrichmentLifeCycleJsonObject.has("AddAfterDelay")) {
                this.activationDelay = enrichmentLifeCycleJsonObject.getInt("AddAfterDelay");
            }
            if (enrichmentLifeCycleJsonObject.has("DisplayAnimation")) {
                String entryAnimationName = enrichmentLifeCycleJsonObject.getString("DisplayAnimation");
                // Animation fields stay null when their key is absent; present but unmatched names
                // give FADE_IN or FADE_OUT.
                onShowEnrichmentAnimation = getEntryAnimationTypeFromJson(entryAnimationName);
            }
            if (enrichmentLifeCycleJsonObject.has("HideAnimation")) {
                String exitAnimationName = enrichmentLifeCycleJsonObject.getString("HideAnimation");
                onHideEnrichmentAnimation = getExitAnimationTypeFromJson(exitAnimationName);
            }
            if (enrichmentLifeCycleJsonObject.has("RemoveAfterDelay")) {
                this.deactivationDelay = enrichmentLifeCycleJsonObject.getInt("RemoveAfterDelay");
            }
        } catch (JSONException e) {
            // A non-integer delay or other failing read ends parsing, so later keys in the order
            // above are skipped; e.g. a bad AddAfterDelay leaves both animations null and
            // deactivationDelay at -1.
            e.printStackTrace();
        }
    }

    /**
     * Matches are exact and case-sensitive, so "fromleft" falls through to FADE_IN.
     */
    private EntryAnimationType getEntryAnimationTypeFromJson(String entryAnimationName) {
        if (TextUtils.equals(entryAnimationName, "FromLeft"))
            return EntryAnimationType.FROM_LEFT;
        else if (TextUtils.equals(entryAnimationName, "FromTop"))
            return EntryAnimationType.FROM_TOP;
        else if (TextUtils.equals(entryAnimationName, "FromRight"))
            return EntryAnimationType.FROM_RIGHT;
        else if (TextUtils.equals(entryAnimationName, "FromBottom"))
            return EntryAnimationType.FROM_BOTTOM;

        return EntryAnimationType.FADE_IN;
    }

    /**
     * Names other than ToLeft, ToTop, ToRight and ToBottom give FADE_OUT.
     */
    private ExitAnimationType getExitAnimationTypeFromJson(String exitAnimationName) {
        if (TextUtils.equals(exitAnimationName, "ToLeft"))
            return ExitAnimationType.TO_LEFT;
        else if (TextUtils.equals(exitAnimationName, "ToTop"))
            return ExitAnimationType.TO_TOP;
        else if (TextUtils.equals(exitAnimationName, "ToRight"))
            return ExitAnimationType.TO_RIGHT;
        else if (TextUtils.equals(exitAnimationName, "ToBottom"))
            return ExitAnimationType.TO_BOTTOM;

        return ExitAnimationType.FADE_OUT;
    }

    public enum EntryAnimationType {
        FROM_LEFT,
        FROM_TOP,
        FROM_RIGHT,
        FROM_BOTTOM,
        FADE_IN
    }

    public enum ExitAnimationType {
        TO_LEFT,
        TO_TOP,
        TO_RIGHT,
        TO_BOTTOM,
        FADE_OUT
    }
}
