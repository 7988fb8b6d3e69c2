package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.Checkable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.io.File;

/**
 * View used as button enrichment. Looks like ImageView.
 * <p>
 * Can be checkable, in that case it swaps his background depending of his state.
 */

public class ButtonView extends BaseEnrichmentView implements Checkable {

    /**
     * The path to the default background image.
     */
    private String defaultStateImagePath;

    /**
     * The path to the clicked background image.
     */
    private String clickedStateImagePath;

    /**
     * Tells if the checkable toggle button is checked.
     */
    private boolean checked;

    /**
     * Tells if the image background should stay the same after clicked or not.
     * True = the image state should change
     * False = the image state stays the same with every click
     */
    private boolean isCheckable;

    /**
     * Holds the buttonview event listener.
     */
    private OnButtonViewEventListener onButtonViewEventListener;

    /**
     * Holds the image view which seamlessly replaces the wrapped view for button enrichment purpose.
     */
    private final ShapedImageView shapedImageView;

    /**
     * Holds zone shape for displaying buttons correctly.
     */
    private PlacementZone.ZoneShape zoneShape;


    /**
     * The image view is a child from construction, so the base onLayout keeps it in front.
     */
    public ButtonView(Context context) {
        super(context);
        this.shapedImageView = new ShapedImageView(this.getContext());
        this.addView(this.shapedImageView);
    }

    /**
     * Gets the button event listener when it's clicked / checked.
     *
     * @param onButtonViewEventListener listener
     */
    public void setOnButtonViewEventListener(OnButtonViewEventListener onButtonViewEventListener) {
        this.onButtonViewEventListener = onButtonViewEventListener;
    }

    /**
     * Fired by the parent class (BaseEnrichmentView) when the buttonview is clicked.
     * We check if it's checkable or not.
     */
    @Override
    void onSingleTapOccurred() {

        // A checkable button toggles through setChecked. Otherwise a listener and a tag must
        // already be set, because both are dereferenced here.
        if (this.isCheckable) {
            this.setChecked(!this.checked);
        } else {
            this.onButtonViewEventListener.onButtonClicked(this.getTag().toString());
        }
    }

    public ShapedImageView getShapedImageView() {
        return this.shapedImageView;
    }

    public void setDefaultStateImagePath(String defaultStateImagePath) {
        this.defaultStateImagePath = defaultStateImagePath;
        this.loadImageAtFilepath(defaultStateImagePath);
    }

    private void loadImageAtFilepath(String filepath) {

        // Loading is posted to run on the UI thread. Memory and disk caching are both off, so each
        // load reads the file as it currently is.
        this.post(() -> {
            RequestOptions requestOptions = RequestOptions.skipMemoryCacheOf(true);
            requestOptions = requestOptions.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE));

            Glide.with(getContext().getApplicationContext()).
                    load(new File(filepath)).
                    apply(requestOptions).
                    into(shapedImageView);
        });
    }

    public void setZoneShape(PlacementZone.ZoneShape zoneShape) {
        this.zoneShape = zoneShape;
        // The image view needs the shape too, since it draws the shaped background.
        this.shapedImageView.setZoneShape(zoneShape);
    }

    public void setClickedStateImagePath(String clickedStateImagePath) {
        // The clicked image is only stored here; it is loaded when setChecked(true) runs.
        this.clickedStateImagePath = clickedStateImagePath;
    }

    /**
     * Triggered when the buttonview is shown. We check if the zone shape isn't rectangle :
     * If it isn't, we draw the fetched shape on the shapedimageview and affect the background
     * color to the dedicated image view.
     */
    @Override
    public void activate() {
        super.activate();

        // Draw the shape if needed.
        if (this.zoneShape != PlacementZone.ZoneShape.RECTANGLE) {
            this.shapedImageView.drawShapeWithBackgroundColor(this.enrichmentViewAdapter.backgroundColor);
            this.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void setCheckable(boolean checkable) {
        this.isCheckable = checkable;
    }

    /**
     * Getter returns checked.
     *
     * @return checked
     */
    @Override
    public boolean isChecked() {
        return this.checked;
    }

    /**
     * Fired when checked state changes.
     * If checked, the image background is changed.
     *
     * @param checked checked
     */
    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;

        // Change the image depending of the checked state
        if (checked) {
            // With no clicked image path set, a null path is handed to the loader.
            this.loadImageAtFilepath(this.clickedStateImagePath);
        } else {
            this.loadImageAtFilepath(this.defaultStateImagePath);
        }

        // Check if a listener has been set for buttonView events.
        if (this.onButtonViewEventListener != null) {
            OnButtonViewEventListener onButtonViewEventListener = this.onButtonViewEventListener;
            onButtonViewEventListener.onButtonChecked(this.getTag().toString(), checked);
        }
    }

    @Override
    public void toggle() {

    }

    @Override
    public void setRotation(float rotation) {
        // Only the image view rotates; super is not called, so the container keeps its rotation.
        shapedImageView.setRotation(rotation);
    }

    /**
     * Reports a click without changing the checked state or the image, and does nothing without a
     * listener.
     */
    public void activateAsSlave() {
        if (this.onButtonViewEventListener != null) {
            this.onButtonViewEventListener.onButtonClicked(this.getTag().toString());
        }
    }

    @Override
    public boolean isLayoutMaskable() {
        return false;
    }

    public interface OnButtonViewEventListener {

        void onButtonChecked(String anchorId, boolean isChecked);

        void onButtonClicked(String anchorId);
    }
}
