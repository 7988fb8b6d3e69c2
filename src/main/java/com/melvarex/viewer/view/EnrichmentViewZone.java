package com.melvarex.viewer.view;

/**
 * Zone of an enrichment view, as fractions (0..1) of the page it is placed on.
 */
public class EnrichmentViewZone {

    private float originXFactor;
    private float originYFactor;
    private float widthFactor;
    private float heightFactor;

    public float getOriginXFactor() {
        return originXFactor;
    }

    public void setOriginXFactor(float originXFactor) {
        this.originXFactor = originXFactor;
    }

    public float getOriginYFactor() {
        return originYFactor;
    }

    public void setOriginYFactor(float originYFactor) {
        this.originYFactor = originYFactor;
    }

    public float getWidthFactor() {
        return widthFactor;
    }

    public void setWidthFactor(float widthFactor) {
        this.widthFactor = widthFactor;
    }

    public float getHeightFactor() {
        return heightFactor;
    }

    public void setHeightFactor(float heightFactor) {
        this.heightFactor = heightFactor;
    }
}
