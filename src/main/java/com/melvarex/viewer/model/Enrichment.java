/*
 * Parses one page enrichment from JSON into its id, name, kind, permanence flag, placement zone,
 * display mode, life cycle, animation effects and kind-specific properties. fillObjectFromJSON
 * reads the kind first, passes the Zone and LifeCycle objects to the PlacementZone and
 * EnrichmentLifeCycle instances built in the constructor, and then picks a SpecificProperties
 * class matching the kind before handing it the SpecificProperties object. Unknown type names fall
 * back to defaults rather than failing.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Enrichment {

    /**
     * Shared default of -1 for timing values; SlideshowProperties starts its automatic slide
     * duration from it.
     */
    static final int DEFAULT_TIME_INTERVAL = -1;
    public final PlacementZone placementZone;
    public final List<AnimationEffect> animationEffectList;
    public final EnrichmentLifeCycle enrichmentLifeCycle;
    public String id;
    public String name;
    public EnrichmentType enrichmentType;
    public SpecificProperties specificProperties;
    public DisplayType displayType;
    public boolean isPermanent;

    public Enrichment() {
        this.enrichmentLifeCycle = new EnrichmentLifeCycle();
        this.placementZone = new PlacementZone();
        this.animationEffectList = new ArrayList<>();
        // MASK is the starting kind, so an enrichment without a Type key gets MaskProperties.
        this.enrichmentType = EnrichmentType.MASK;
    }

    public void fillObjectFromJSON(JSONObject enrichmentJsonObject) {
        try {
            this.id = enrichmentJsonObject.optString("Id");
            this.name = enrichmentJsonObject.optString("Name");
            if (enrichmentJsonObject.has("Type")) {
                String enrichmentTypeName = enrichmentJsonObject.getString("Type");
                enrichmentType = getEnrichmentTypeFromJson(enrichmentTypeName);
            }
            // Only a Permanent value of 1 counts as true; a missing key reads as 0.
            this.isPermanent= (enrichmentJsonObject.optInt("Permanent") == 1);

            if (enrichmentJsonObject.has("Zone")) {
                JSONObject placementZoneJsonObject = enrichmentJsonObject.getJSONObject("Zone");
                placementZone.fillObjectFromJSON(placementZoneJsonObject);
            }
            if (enrichmentJsonObject.has("DisplayType")) {
                String displayType = enrichmentJsonObject.getString("DisplayType");
                // displayType stays null when DisplayType is absent, while present but unmatched
                // names map to DEFAULT.
                this.displayType = getDisplayTypeFromName(displayType);
            }
            if (enrichmentJsonObject.has("LifeCycle")) {
                JSONObject lifeCycleJsonObject = enrichmentJsonObject.getJSONObject("LifeCycle");
                enrichmentLifeCycle.fillObjectFromJSON(lifeCycleJsonObject);
            }

            // Effects are appended and the list is never cleared, so each call adds its effects
            // after those from earlier calls.
            if (enrichmentJsonObject.has("Effects") && !enrichmentJsonObject.isNull("Effects")) {
                JSONArray animationEffectArray = enrichmentJsonObject.getJSONArray("Effects");

                for (int i = 0; i < animationEffectArray.length(); i++) {
                    JSONObject animationEffectJsonObject = animationEffectArray.getJSONObject(i);
                    // Each effect entry needs a Type string, since getString throws on a missing
                    // key and ends parsing; unmatched names map to ALPHA.
                    this.animationEffectList.add(getAnimationEffectFromJson(animationEffectJsonObject.getString("Type")));
                }
            }
            // Must come after the Type parsing above because the class is chosen from
            // enrichmentType; it is created even when SpecificProperties is absent, leaving its
            // fields at their defaults.
            this.specificProperties = getSpecificPropertyByEnrichmentType(enrichmentType);
            if (enrichmentJsonObject.has("SpecificProperties")) {
                JSONObject specificPropertiesJsonObject = enrichmentJsonObject.getJSONObject("SpecificProperties");
                this.specificProperties.fillObjectFromJSON(specificPropertiesJsonObject);
            }
        } catch (JSONException e) {
            // A JSONException ends parsing at the failing step; values set earlier remain, and
            // specificProperties stays null if the failure comes before it is created.
            e.printStackTrace();
        }

    }

    /**
     * Matches names exactly and case-sensitively; "Diaporama" maps to SLIDESHOW and any unmatched
     * name to MASK.
     */
    private EnrichmentType getEnrichmentTypeFromJson(String enrichmentTypeName) {
        if (TextUtils.equals(enrichmentTypeName, "Button")) {
            return EnrichmentType.BUTTON;
        } else if (TextUtils.equals(enrichmentTypeName, "Diaporama")) {
            return EnrichmentType.SLIDESHOW;
        } else if (TextUtils.equals(enrichmentTypeName, "Web")) {
            return EnrichmentType.WEB;
        } else if (TextUtils.equals(enrichmentTypeName, "Audio")) {
            return EnrichmentType.AUDIO;
        } else if (TextUtils.equals(enrichmentTypeName, "Video")) {
            return EnrichmentType.VIDEO;
        } else {
            return EnrichmentType.MASK;
        }
    }

    private AnimationEffect getAnimationEffectFromJson(String animationName) {
        if (TextUtils.equals(animationName, "Bump"))
            return AnimationEffect.BUMP;
        else if (TextUtils.equals(animationName, "Rotate"))
            return AnimationEffect.ROTATE;

        return AnimationEffect.ALPHA;
    }

    public enum AnimationEffect {
        ALPHA,
        BUMP,
        ROTATE,
    }

    public enum EnrichmentType {
        BUTTON,
        SLIDESHOW,
        WEB,
        AUDIO,
        VIDEO,
        MASK,
    }

    /**
     * Each kind other than MASK has its own properties class; MASK and the default branch both
     * give MaskProperties.
     */
    private SpecificProperties getSpecificPropertyByEnrichmentType(EnrichmentType enrichmentType) {
        switch (enrichmentType) {
            case BUTTON:
                return new ButtonProperties();
            case SLIDESHOW:
                return new SlideshowProperties();
            case WEB:
                return new WebProperties();
            case AUDIO:
                return new AudioProperties();
            case VIDEO:
                return new VideoProperties();
            default:
                return new MaskProperties();
        }
    }

    private DisplayType getDisplayTypeFromName(String displayTypeName) {
        if (TextUtils.equals(displayTypeName, "OnlyFullscreen"))
            return DisplayType.FULLSCREEN_ONLY;
        else if (TextUtils.equals(displayTypeName, "OnlyZone"))
            return DisplayType.ZONE_ONLY;

        // Names other than OnlyFullscreen and OnlyZone give DEFAULT.
        return DisplayType.DEFAULT;
    }

    public enum DisplayType {
        DEFAULT,
        ZONE_ONLY,
        FULLSCREEN_ONLY
    }
}
