/*
 * Reads a slideshow enrichment's settings from JSON: slide marks, navigation mode, automatic slide
 * time, looping, a frame image, the id of a slideshow it is synchronised with, and its ordered
 * child slides. Navigation values come from a nested Navigation object, and each Container entry
 * is parsed by SlideshowChild into a type, resource, scale mode and legend. A JSONException is
 * caught and printed, stopping the rest of that parse.
 */
package com.melvarex.viewer.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideshowProperties implements SpecificProperties {

    public SlideActionType slideType;
    public boolean slideMarksShown;
    public Orientation orientation;
    public boolean loop;

    /**
     * Starts at Enrichment.DEFAULT_TIME_INTERVAL, which is -1, and changes only when Navigation
     * carries AutomaticSlideTime.
     */
    public int durationBeforeAutomaticSlide = Enrichment.DEFAULT_TIME_INTERVAL;
    public String imageFrameName;
    public String idOfSynchronisedSlideShow;
    public List<SlideshowChild> slideshowChildrenList;


    @Override
    public void fillObjectFromJSON(JSONObject enrichmentSpecificPropertiesJson) {
        try {
            int slideMarks = enrichmentSpecificPropertiesJson.optInt("ShowSlideMarks");
            this.slideMarksShown = (slideMarks == 1);

            // Without a Navigation object, slideType and orientation stay null and loop stays
            // false.
            if (enrichmentSpecificPropertiesJson.has("Navigation")) {
                JSONObject navigationJsonObject = enrichmentSpecificPropertiesJson.getJSONObject("Navigation");
                String slideShowActionName = navigationJsonObject.optString("Type");
                // Only "Continue" gives CONTINUE; a missing or other Type gives SLIDE_BY_SLIDE.
                slideType = TextUtils.equals(slideShowActionName, "Continue") ? SlideActionType.CONTINUE : SlideActionType.SLIDE_BY_SLIDE;

                if (navigationJsonObject.has("AutomaticSlideTime"))
                    durationBeforeAutomaticSlide = navigationJsonObject.optInt("AutomaticSlideTime");

                // The orientation is always horizontal, whatever the JSON says
                orientation = Orientation.HORIZONTAL;
                loop = (navigationJsonObject.optInt("Loop") == 1);
            }
            // The children list stays null when Container is absent or JSON null.
            if (enrichmentSpecificPropertiesJson.has("Container") && !enrichmentSpecificPropertiesJson.isNull("Container")) {
                JSONArray container = enrichmentSpecificPropertiesJson.getJSONArray("Container");
                slideshowChildrenList = new ArrayList<>();

                for (int i = 0; i < container.length(); i++) {
                    JSONObject slideshowChildJsonObject = container.getJSONObject(i);
                    SlideshowChild slideshowChild = new SlideshowChild();
                    // A child catches its own JSONException, so a child with a bad field is still
                    // added and the loop goes on; a non-object entry throws from getJSONObject
                    // instead, ending the whole parse and skipping ImageFrame and
                    // SynchronisedWith.
                    slideshowChild.fillObjectFromJSON(slideshowChildJsonObject);
                    slideshowChildrenList.add(slideshowChild);
                }

            }
            // Both become empty strings when their keys are missing.
            imageFrameName = enrichmentSpecificPropertiesJson.optString("ImageFrame");
            idOfSynchronisedSlideShow = enrichmentSpecificPropertiesJson.optString("SynchronisedWith");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    }

    public enum SlideActionType {
        CONTINUE,
        SLIDE_BY_SLIDE
    }

    public enum ChildType {
        IMAGE, WEB_VIEW, VIDEO
    }

    public static class SlideshowChild{

        public ChildType childType;
        public String resource;
        public ScaleType scaleType;
        public String legend;

        public void fillObjectFromJSON(JSONObject slideshowChildJsonObject) {
            try {
                if (slideshowChildJsonObject.has("Type")) {
                    String childTypeName = slideshowChildJsonObject.getString("Type");
                    childType = getChildTypeFromJson(childTypeName);
                }
                resource = slideshowChildJsonObject.optString("Resource");
                String scaleTypeName = slideshowChildJsonObject.optString("ScaleType");
                // A missing ScaleType reads as an empty string and so gives ASPECT_FILL.
                scaleType = TextUtils.equals(scaleTypeName, "AspectFit") ? ScaleType.ASPECT_FIT : ScaleType.ASPECT_FILL;
                legend = slideshowChildJsonObject.optString("Legend");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private ChildType getChildTypeFromJson(String childTypeName) {
            if (TextUtils.equals(childTypeName, "Video"))
                return ChildType.VIDEO;
            else if (TextUtils.equals(childTypeName, "WebView"))
                return ChildType.WEB_VIEW;

            // Present names other than Video and WebView give IMAGE; childType stays null when
            // Type is absent.
            return ChildType.IMAGE;
        }

    }
}
