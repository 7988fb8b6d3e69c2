/*
 * Draws an image or a shaped fill over an enrichment area: an image file is loaded into a
 * ShapedImageView, and on activate any zone shape other than RECTANGLE is painted with the
 * adapter's background color while this view's own background turns transparent, so the color
 * shows only inside the shape.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.viewer.model.PlacementZone.ZoneShape;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.io.File;

public class MaskView extends BaseEnrichmentView {

    private ShapedImageView shapedImageView;
    private ZoneShape zoneShape;

    public MaskView(Context context) {
        super(context);
    }

    @Override
    void initView() {
        super.initView();
        setEnabled(false);
        shapedImageView = new ShapedImageView(getContext());
        addView(shapedImageView);
    }

    @Override
    public void activate() {
        super.activate();
        if (zoneShape != ZoneShape.RECTANGLE) {
            shapedImageView.drawShapeWithBackgroundColor(enrichmentViewAdapter.backgroundColor);
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public ShapedImageView getShapedImageView() {
        return shapedImageView;
    }

    public void setImagePath(String imagePath) {
        // Posted so the load runs on the UI thread after work already queued; both memory and disk
        // caches are skipped, so rewriting the file at the same path shows the new content.
        post(() -> Glide.with(getContext().getApplicationContext())
                .load(new File(imagePath))
                .apply(RequestOptions.skipMemoryCacheOf(true))
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(shapedImageView));
    }

    /**
     * Needs shapedImageView, so call only after initView has created it.
     */
    public void setZoneShape(ZoneShape zoneShape) {
        this.zoneShape = zoneShape;
        shapedImageView.setZoneShape(zoneShape);
    }

    @Override
    public boolean isLayoutMaskable() {
        return false;
    }
}
