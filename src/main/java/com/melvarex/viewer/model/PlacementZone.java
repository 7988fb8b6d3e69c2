/*
 * Describes where and how an enrichment zone is drawn: its shape, origin and size factors, ARGB
 * color and a list of curve points with optional control points. fillObjectFromJSON overwrites
 * shape, factors and color from the Zone object and appends one CurvePoint per Points entry in
 * JSON order. A JSONException stops parsing and is printed, leaving values already read in place.
 */
package com.melvarex.viewer.model;

import android.graphics.Color;
import android.graphics.PointF;
import android.text.TextUtils;

import com.melvarex.viewer.view.widget.CurvePoint;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacementZone {

    public ZoneShape zoneShape;
    public float originXFactor;
    public float originYFactor;
    public float heightFactor;
    public float widthFactor;
    public final List<CurvePoint> pointsList;
    public int color;

    public PlacementZone() {
        this.zoneShape = ZoneShape.RECTANGLE;
        pointsList = new ArrayList<>();
        // 0 stays as the color when the JSON has no Color object; as a packed ARGB int it has zero
        // alpha.
        color = 0;
    }

    public void fillObjectFromJSON(JSONObject placementZoneJsonObject) {
        try {
            if (placementZoneJsonObject.has("Type")) {
                String zoneShapeName = placementZoneJsonObject.getString("Type");
                this.zoneShape = getZoneShapeFromName(zoneShapeName);
            }
            // optDouble returns NaN for a missing key, so an absent X, Y, Width or Height becomes
            // Float.NaN rather than 0.
            this.originXFactor = (float) placementZoneJsonObject.optDouble("X");
            this.originYFactor = (float) placementZoneJsonObject.optDouble("Y");
            this.widthFactor = (float) placementZoneJsonObject.optDouble("Width");
            this.heightFactor = (float) placementZoneJsonObject.optDouble("Height");

            if (placementZoneJsonObject.has("Color")) {
                JSONObject colorJsonObject = placementZoneJsonObject.getJSONObject("Color");
                // Color.argb packs the four channels into one int, e.g. A=255, R=255, G=0, B=0
                // gives 0xFFFF0000; all four keys are required, or getInt throws and ends parsing.
                this.color = Color.argb(colorJsonObject.getInt("A"), colorJsonObject.getInt("R"), colorJsonObject.getInt("G"), colorJsonObject.getInt("B"));
            }

            if (placementZoneJsonObject.has("Points") && !placementZoneJsonObject.isNull("Points")) {
                JSONArray pointsJSONArray = placementZoneJsonObject.getJSONArray("Points");
                // Points are appended and the list is never cleared, so repeated calls add to the
                // points already held.
                for (int i = 0; i < pointsJSONArray.length(); i++) {
                    JSONObject pointJsonObject = pointsJSONArray.getJSONObject(i);
                    PointF currentPoint = new PointF((float) pointJsonObject.getDouble("X"), (float) pointJsonObject.getDouble("Y"));
                    PointF p1 = null;
                    PointF p2 = null;
                    // The first control point fills p1 and the second p2; extra entries are
                    // ignored and missing ones stay null, e.g. a one-element array gives p1 only.
                    if (pointJsonObject.has("ControlsPoints") && !pointJsonObject.isNull("ControlsPoints")) {
                        // Get controls points
                        JSONArray controlsPointsJSONArray = pointJsonObject.getJSONArray("ControlsPoints");
                        if (controlsPointsJSONArray.length() >= 1) {
                            JSONObject controlsPointJSONObject = controlsPointsJSONArray.getJSONObject(0);
                            if (controlsPointJSONObject != null) {
                                p1 = new PointF((float) controlsPointJSONObject.getDouble("X"), (float) controlsPointJSONObject.getDouble("Y"));
                            }
                        }
                        if (controlsPointsJSONArray.length() >= 2) {
                            JSONObject controlsPointJSONObject = controlsPointsJSONArray.getJSONObject(1);
                            if (controlsPointJSONObject != null) {
                                p2 = new PointF((float) controlsPointJSONObject.getDouble("X"), (float) controlsPointJSONObject.getDouble("Y"));
                            }
                        }
                    }
                    CurvePoint curvePoint = new CurvePoint(currentPoint, p1, p2);
                    this.pointsList.add(curvePoint);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private ZoneShape getZoneShapeFromName(String zoneShapeName) {
        // Matching is case-sensitive on lowercase names, so "Oval" falls back to RECTANGLE.
        if (TextUtils.equals(zoneShapeName, "oval"))
            return ZoneShape.OVAL;
        else if (TextUtils.equals(zoneShapeName, "custom"))
            return ZoneShape.CUSTOM;

        return ZoneShape.RECTANGLE;
    }

    public enum ZoneShape {
        RECTANGLE,
        OVAL,
        CUSTOM
    }

}
