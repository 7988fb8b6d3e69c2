/*
 * Builds the enrichment views of one document page inside an EnrichmentLayout and keeps track of
 * them so they can be paused, hidden and cleared. placeEnrichmentOnPageAtIndex loads the page from
 * ReaderDataHolder and creates a fresh EnrichmentBehaviourHandler for it. It then creates,
 * positions and configures one view for each enrichment that is not fullscreen-only. Each view is
 * tagged with its enrichment id, which is how the handler and hideNonPermanentViews find it again.
 * Placement does not remove earlier views; clearAllEnrichment empties both the layout and the
 * media list.
 */
package com.melvarex.viewer.controller;

import android.content.ContextWrapper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.events.EnrichmentTagEvent;
import com.melvarex.viewer.model.AudioProperties;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.MaskProperties;
import com.melvarex.viewer.model.PlacementZone;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.BitmapExtractor;
import com.melvarex.viewer.view.AudioView;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.MaskView;
import com.melvarex.viewer.view.PausableMedia;
import com.melvarex.viewer.view.PlaceableView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.widget.ShapedImageView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Controller for the EnrichmentLayout
 */
public class EnrichmentLayoutController extends ContextWrapper {

    private final EnrichmentLayout enrichmentLayout;
    /**
     * Views that can pause playback, namely video, embedded web media and audio. They are added as
     * they are created, and the list is emptied only by clearAllEnrichment.
     */
    private final List<PausableMedia> pausableMediasList;

    /**
     * Set by placeEnrichmentOnPageAtIndex. Until the first call that finds a page, documentPage is
     * null and hideNonPermanentViews returns at once.
     */
    private DocumentPage documentPage;
    private EnrichmentBehaviourHandler enrichmentBehaviourHandler;
    private String enrichmentPath;
    /**
     * The index passed to each BitmapExtractor, so that mask and cover images are extracted for
     * this page.
     */
    private int pageNumber;

    /**
     * Constructor of the controller
     *
     * @param enrichmentLayout  The EnrichmentLayout to control
     */
    public EnrichmentLayoutController(EnrichmentLayout enrichmentLayout) {
        super(enrichmentLayout.getContext());

        this.enrichmentLayout = enrichmentLayout;
        pausableMediasList = new ArrayList<>();
    }

    /* ---------------- PUBLIC METHODS ----------------*/

    /**
     * Place the enrichments of a page corresponding to this pageIndex
     *
     * @param pageIndex     The page contained in the ReaderDataHolder to place the enrichments for
     */
    public void placeEnrichmentOnPageAtIndex(int pageIndex) {
        // When no page is found, the fields from any earlier placement are left unchanged.
        documentPage = ReaderDataHolder.getReaderDataHolder().getDocumentPageAtIndex(pageIndex);
        if (documentPage == null) {
            // We didn't find the corresponding page so we return
            return;
        }

        pageNumber = pageIndex;
        enrichmentPath = ReaderDataHolder.getReaderDataHolder().getEnrichmentPath();

        // A new handler is made for each placement so that its listeners resolve ids against this
        // page. It must be assigned before the loop, because every create method reads one of its
        // listener fields.
        enrichmentBehaviourHandler = new EnrichmentBehaviourHandler(documentPage, enrichmentLayout, enrichmentPath);
        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            placeOneEnrichment(enrichment);
        }

        // Children are added one at a time, so one layout pass and one redraw are requested after
        // all of them are added.
        enrichmentLayout.requestLayout();
        enrichmentLayout.invalidate();
    }

    /**
     * Pause every media view placed on the page
     */
    public void pauseMediaViews() {
        for (PausableMedia pausableMedia : pausableMediasList) {
            pausableMedia.pauseMedia();
        }
    }

    /**
     * Tell the non permanent views to hide
     */
    public void hideNonPermanentViews() {
        if (documentPage == null)
            return;

        // The child count is read once. For each non-permanent enrichment every child is scanned,
        // so all views carrying that id are deactivated. Every child must be a BaseEnrichmentView
        // with a non-null tag.
        int viewsCount = enrichmentLayout.getChildCount();
        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            if (enrichment.isPermanent)
                continue;

            for (int index = 0 ; index < viewsCount ; ++index) {
                BaseEnrichmentView currentEnrichment = (BaseEnrichmentView) enrichmentLayout.getChildAt(index);

                if (TextUtils.equals(currentEnrichment.getTag().toString(), enrichment.id)) {
                    // We found the good enrichment to hide
                    currentEnrichment.deactivate();
                }
            }
        }
    }

    /**
     * Remove all the views from the layout
     */
    public void clearAllEnrichment() {
        // Both are cleared together so that pauseMediaViews no longer reaches views that have left
        // the layout.
        enrichmentLayout.removeAllViews();
        pausableMediasList.clear();
    }

    /* ---------------- PRIVATE METHODS ----------------*/

    private void placeOneEnrichment(Enrichment enrichment) {
        // These enrichments are opened on demand by EnrichmentBehaviourHandler when a button
        // action targets them.
        if (enrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
            // Need to open view in a fullscreen activity on demand, not inside the layout
            return;
        }

        PlaceableView view = null;
        // Only slideshow, web and video views post an EnrichmentTagEvent when placed. Every
        // enrichment reaching this point must have one of the six listed types, because view is
        // dereferenced below.
        switch (enrichment.enrichmentType) {
            case BUTTON:
                view = createButtonView(enrichment);
                break;

            case SLIDESHOW:
                view = createSlideshowView(enrichment);
                postEnrichmentEvent(enrichment);
                break;

            case WEB:
                WebProperties tempWebProperties = (WebProperties) enrichment.specificProperties;
                // If it's a web embed
                if (tempWebProperties.sourceType == WebProperties.SourceType.EMBED)
                    view = createMediaWebView(enrichment);
                else
                    view = createWebView(enrichment);

                postEnrichmentEvent(enrichment);
                break;

            case VIDEO:
                view = createVideoView(enrichment);
                postEnrichmentEvent(enrichment);
                break;

            case AUDIO:
                view = createAudioView(enrichment);
                break;

            case MASK:
                view = createMaskView(enrichment);
                break;
        }

        // For zone-only enrichments double tap is turned off on the view itself, and
        // configureEnrichmentLayoutProperties also sets handlesDoubleTap to false for them.
        if (enrichment.displayType == Enrichment.DisplayType.ZONE_ONLY) {
            ((BaseEnrichmentView) view).disableDoubleTap();
        }

        // And add the view to the layout
        view.getEnrichmentLayoutZone().setOriginXFactor(enrichment.placementZone.originXFactor);
        // Origin and size are stored as factors rather than pixels, copied from the placement zone
        // into the view's layout zone before the view is added.
        view.getEnrichmentLayoutZone().setOriginYFactor(enrichment.placementZone.originYFactor);
        view.getEnrichmentLayoutZone().setWidthFactor(enrichment.placementZone.widthFactor);
        view.getEnrichmentLayoutZone().setHeightFactor(enrichment.placementZone.heightFactor);
        enrichmentLayout.addView((View) view);
        configureEnrichmentLayoutProperties((BaseEnrichmentView) view, enrichment);
    }

    private void postEnrichmentEvent(Enrichment enrichment) {
        // Posts the enrichment type's string form and the enrichment name on the default EventBus.
        EnrichmentTagEvent tagEvent = new EnrichmentTagEvent(enrichment.enrichmentType.toString(), enrichment.name);
        EventBus.getDefault().post(tagEvent);
    }

    /**
     * The button image files are resolved under the enrichment path: imageOffName gives the
     * default state and imageOnName the pressed state. Only a SWITCH button is made checkable, and
     * the view is rotated by angle.
     */
    private PlaceableView createButtonView(Enrichment enrichment) {
        ButtonProperties buttonEnrichmentProperties = (ButtonProperties) enrichment.specificProperties;

        ButtonView buttonViewEnrichment = new ButtonView(getBaseContext());
        buttonViewEnrichment.setTag(enrichment.id);
        buttonViewEnrichment.getShapedImageView().setDrawShapeDirection(ShapedImageView.DrawDirection.INSIDE);
        buttonViewEnrichment.setZoneShape(enrichment.placementZone.zoneShape);
        // An empty points list adds nothing, so only the zone shape set above applies.
        if (!enrichment.placementZone.pointsList.isEmpty()) {
            buttonViewEnrichment.getShapedImageView().addPointFactorsList(enrichment.placementZone.pointsList);
        }
        buttonViewEnrichment.setDefaultStateImagePath(enrichmentPath + buttonEnrichmentProperties.imageOffName);
        buttonViewEnrichment.setClickedStateImagePath(enrichmentPath + buttonEnrichmentProperties.imageOnName);
        buttonViewEnrichment.setCheckable(buttonEnrichmentProperties.buttonType == ButtonProperties.ButtonType.SWITCH);
        buttonViewEnrichment.setRotation(buttonEnrichmentProperties.angle);

        buttonViewEnrichment.setOnButtonViewEventListener(enrichmentBehaviourHandler.onButtonViewEventListener);

        return buttonViewEnrichment;
    }

    private PlaceableView createSlideshowView(Enrichment enrichment) {
        SlideshowProperties diaporamaEnrichmentProperties = (SlideshowProperties) enrichment.specificProperties;

        SlideshowView diaporamaViewEnrichment = new SlideshowView(getBaseContext());
        diaporamaViewEnrichment.setTag(enrichment.id);
        diaporamaViewEnrichment.setOnSlideshowViewEventListener(enrichmentBehaviourHandler.onDiapoViewEventListener);

        // Adapt slideshow to SlideshowView
        ArrayList<SlideshowView.SlideshowPageAdapter> slideshowPageAdapters = new ArrayList<>();
        // Copies each slide child into an adapter, joining its resource to the enrichment path.
        for (SlideshowProperties.SlideshowChild child : diaporamaEnrichmentProperties.slideshowChildrenList) {
            SlideshowView.SlideshowPageAdapter adapter =  new SlideshowView.SlideshowPageAdapter();
            adapter.resourcePath = enrichmentPath + child.resource;
            adapter.childType = child.childType;
            adapter.scaleType = child.scaleType;
            adapter.legend = child.legend;
            slideshowPageAdapters.add(adapter);
        }

        diaporamaViewEnrichment.initSlideshowView(slideshowPageAdapters, diaporamaEnrichmentProperties.loop);
        diaporamaViewEnrichment.setShowPageIndicator(diaporamaEnrichmentProperties.slideMarksShown);
        // A duration of zero or less leaves automatic sliding off.
        if (diaporamaEnrichmentProperties.durationBeforeAutomaticSlide > 0) {
            diaporamaViewEnrichment.setAutoSlideWithPeriod(diaporamaEnrichmentProperties.durationBeforeAutomaticSlide);
        }

        return diaporamaViewEnrichment;
    }

    private PlaceableView createVideoView(Enrichment enrichment) {
        VideoProperties videoEnrichmentProperties = (VideoProperties) enrichment.specificProperties;

        FileVideoView fileVideoViewEnrichment = new FileVideoView(getBaseContext());
        fileVideoViewEnrichment.setTag(enrichment.id);
        fileVideoViewEnrichment.setOnFileVideoViewEventListener(enrichmentBehaviourHandler.onFileVideoViewEventListener);

        // Remote video URL, otherwise a local file under the enrichment path
        if (URLUtil.isValidUrl(videoEnrichmentProperties.source)) {
            fileVideoViewEnrichment.initMediaPlayerWithURL(videoEnrichmentProperties.source, videoEnrichmentProperties.loop, videoEnrichmentProperties.playerVisible);
        } else {
            fileVideoViewEnrichment.initMediaPlayerWithLocalPath(enrichmentPath + videoEnrichmentProperties.source, videoEnrichmentProperties.loop, videoEnrichmentProperties.playerVisible);
        }

        // Registered so that pauseMediaViews can pause it.
        pausableMediasList.add(fileVideoViewEnrichment);
        return fileVideoViewEnrichment;
    }

    private PlaceableView createMediaWebView(Enrichment enrichment) {
        WebProperties embedEnrichmentProperties = (WebProperties) enrichment.specificProperties;

        WebMediaView webMediaViewEnrichment = new WebMediaView(getBaseContext());
        webMediaViewEnrichment.setTag(enrichment.id);
        webMediaViewEnrichment.setOnWebMediaViewEventListener(enrichmentBehaviourHandler.onWebMediaViewEventListener);

        webMediaViewEnrichment.launchUrl(embedEnrichmentProperties.source);

        pausableMediasList.add(webMediaViewEnrichment);
        return webMediaViewEnrichment;
    }

    private PlaceableView createWebView(Enrichment enrichment) {
        WebProperties htmlEnrichmentProperties = (WebProperties) enrichment.specificProperties;

        HTMLView htmlViewEnrichment = new HTMLView(getBaseContext());
        htmlViewEnrichment.setTag(enrichment.id);
        if (htmlEnrichmentProperties.sourceType == WebProperties.SourceType.WEB)
            htmlViewEnrichment.setUrl(htmlEnrichmentProperties.source);
        else
            htmlViewEnrichment.setUrl("file:///" + enrichmentPath + htmlEnrichmentProperties.source);

        htmlViewEnrichment.setOnHTMLViewEventListener(enrichmentBehaviourHandler.onHTMLViewEventListener);

        return htmlViewEnrichment;
    }

    private PlaceableView createAudioView(Enrichment enrichment) {
        AudioProperties audioEnrichmentProperties = (AudioProperties) enrichment.specificProperties;

        AudioView audioViewEnrichment = new AudioView(getBaseContext());
        audioViewEnrichment.setTag(enrichment.id);
        // Remote audio URL, otherwise a local file under the enrichment path
        if (URLUtil.isValidUrl(audioEnrichmentProperties.source)) {
            // A remote audio view gets only the URL, so loop and playerVisible are passed only for
            // local files.
            audioViewEnrichment.initMediaPlayerWithURL(audioEnrichmentProperties.source);
        } else {
            audioViewEnrichment.initMediaPlayerWithLocalPath(enrichmentPath + audioEnrichmentProperties.source, audioEnrichmentProperties.loop, audioEnrichmentProperties.playerVisible);
        }

        pausableMediasList.add(audioViewEnrichment);
        return audioViewEnrichment;
    }

    private PlaceableView createMaskView(Enrichment enrichment) {
        MaskProperties maskEnrichmentProperties = (MaskProperties) enrichment.specificProperties;

        MaskView maskViewEnrichment = new MaskView(getBaseContext());
        maskViewEnrichment.setTag(enrichment.id);
        ShapedImageView shapedImageView = maskViewEnrichment.getShapedImageView();
        shapedImageView.setDrawShapeDirection(ShapedImageView.DrawDirection.INSIDE);
        maskViewEnrichment.setZoneShape(enrichment.placementZone.zoneShape);
        if (!enrichment.placementZone.pointsList.isEmpty()) {
            shapedImageView.addPointFactorsList(enrichment.placementZone.pointsList);
        }

        // FROM_MAG masks get their image from a BitmapExtractor task run on the thread pool with
        // the zone and page number. If imageName is not empty, that image path is set as well.
        if (maskEnrichmentProperties.maskContent == MaskProperties.MaskContent.FROM_MAG) {
            new BitmapExtractor(shapedImageView, enrichment.placementZone, pageNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        if (!TextUtils.isEmpty(maskEnrichmentProperties.imageName)) {
            maskViewEnrichment.setImagePath(enrichmentPath + maskEnrichmentProperties.imageName);
        }

        return maskViewEnrichment;
    }

    /**
     * Copies the zone color, activation and deactivation delays, permanence, entry and exit
     * animations and the effect list into an adapter that the view applies in fillViewFromAdapter.
     */
    private void configureEnrichmentLayoutProperties(BaseEnrichmentView baseEnrichmentView, Enrichment enrichment) {
        // Create an adapter in order to set the BaseEnrichmentView behavior
        BaseEnrichmentView.EnrichmentViewAdapter viewAdapter = new BaseEnrichmentView.EnrichmentViewAdapter();
        viewAdapter.backgroundColor = enrichment.placementZone.color;
        viewAdapter.activationDelay = enrichment.enrichmentLifeCycle.activationDelay;
        viewAdapter.deactivationDelay = enrichment.enrichmentLifeCycle.deactivationDelay;
        viewAdapter.permanent = enrichment.isPermanent;
        viewAdapter.entryAnimationType = enrichment.enrichmentLifeCycle.onShowEnrichmentAnimation;
        viewAdapter.exitAnimationType = enrichment.enrichmentLifeCycle.onHideEnrichmentAnimation;
        viewAdapter.animationEffectList = enrichment.animationEffectList;
        // Only the DEFAULT display type handles double tap, so ZONE_ONLY gets false here as well.
        viewAdapter.handlesDoubleTap = (enrichment.displayType == Enrichment.DisplayType.DEFAULT);

        baseEnrichmentView.fillViewFromAdapter(viewAdapter);
        // A maskable view with a non-rectangular zone gets an overlay drawn in the OUTSIDE
        // direction, the opposite of the INSIDE direction used for button and mask images.
        if (baseEnrichmentView.isLayoutMaskable() && enrichment.placementZone.zoneShape != PlacementZone.ZoneShape.RECTANGLE) {
            coverLayoutWithCustomShape(baseEnrichmentView, enrichment);
        }
    }

    /**
     * The cover becomes the view's last child and is brought to front so it draws over the
     * content. Its image is extracted from the page in the background, the same way FROM_MAG masks
     * are.
     */
    private void coverLayoutWithCustomShape(BaseEnrichmentView baseEnrichmentView, Enrichment enrichment) {
        ShapedImageView coverImageView = new ShapedImageView(getBaseContext());
        baseEnrichmentView.addView(coverImageView);
        coverImageView.bringToFront();

        coverImageView.setDrawShapeDirection(ShapedImageView.DrawDirection.OUTSIDE);
        coverImageView.setZoneShape(enrichment.placementZone.zoneShape);
        if (!enrichment.placementZone.pointsList.isEmpty()) {
            coverImageView.addPointFactorsList(enrichment.placementZone.pointsList);
        }

        new BitmapExtractor(coverImageView, enrichment.placementZone, pageNumber).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
