/*
 * Turns user events from the enrichment views of one document page into actions. It finds the
 * enrichment model by id in the page's enrichment list, and finds the placed view by tag among the
 * layout's children. It then either drives other views on the page or starts a full-screen
 * activity. The layout controller hands its listener fields to the views, so every callback
 * resolves ids against the page and layout given at construction. Local resources are resolved by
 * putting the stored enrichment path in front of the relative name.
 */
package com.melvarex.viewer.controller;

import android.content.ContextWrapper;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.viewer.core.R;
import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.VideoProperties;
import com.melvarex.viewer.model.WebProperties;
import com.melvarex.viewer.utils.ReaderUtils;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenWebMediaActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Wraps the layout's context so that the listeners can call startActivity, getString and
 * getBaseContext directly.
 */
public class EnrichmentBehaviourHandler extends ContextWrapper {

    private final EnrichmentLayout enrichmentLayout;
    private final DocumentPage documentPage;
    /**
     * A directory prefix joined to relative resource names by plain string concatenation with no
     * separator added, so "/mag/" and "a.png" give "/mag/a.png".
     */
    private final String enrichmentPath;

    public EnrichmentBehaviourHandler(DocumentPage documentPage, EnrichmentLayout layout, String enrichmentPath) {
        super(layout.getContext());

        this.documentPage = documentPage;
        this.enrichmentLayout = layout;
        this.enrichmentPath = enrichmentPath;

    }

    /**
     * Searches the page's enrichment list in order, comparing ids with TextUtils.equals, which
     * treats two nulls as equal. Returns the first match, or null when no enrichment has that id.
     */
    private Enrichment getEnrichmentPropertiesFromId(String enrichmentId) {
        Enrichment enrichmentProperties = null;
        for (Enrichment enrichment : documentPage.getEnrichmentList()) {
            if (TextUtils.equals(enrichment.id, enrichmentId)){
                // Return this enrichment to show
                enrichmentProperties = enrichment;
                break;
            }
        }

        return enrichmentProperties;
    }

    /**
     * Scans the layout children in index order and returns the first child whose tag string equals
     * slaveId, cast to BaseEnrichmentView, or null when there is none. Every child must carry a
     * non-null tag, because getTag().toString() is called on each child before it is compared.
     */
    private BaseEnrichmentView getBaseEnrichmentViewById(String slaveId) {
        BaseEnrichmentView resultView = null;

        int viewsCount = enrichmentLayout.getChildCount();
        for (int index = 0 ; index < viewsCount ; ++index) {
            String enrichmentId = enrichmentLayout.getChildAt(index).getTag().toString();
            if (TextUtils.equals(enrichmentId, slaveId)){
                // We found the good view
                resultView = (BaseEnrichmentView) enrichmentLayout.getChildAt(index);
                break;
            }
        }

        return resultView;
    }

    /**
     * Tapping an embedded web media view reopens its source in the full-screen web media activity.
     */
    protected final WebMediaView.OnWebMediaViewEventListener onWebMediaViewEventListener = (masterEnrichmentId) -> {
        Enrichment enrichmentProperties = getEnrichmentPropertiesFromId(masterEnrichmentId);
        WebProperties webSpecificProperties = (WebProperties) enrichmentProperties.specificProperties;
        launchFullscreenWebMedia(webSpecificProperties);
    };

    /**
     * Shared by every ButtonView on the page. Each callback receives the id of the button that
     * fired and replays that button's action list against the page and its other enrichments.
     */
    protected final ButtonView.OnButtonViewEventListener onButtonViewEventListener = new ButtonView.OnButtonViewEventListener() {

        @Override
        public void onButtonClicked(String masterEnrichmentId) {
            final Enrichment enrichmentProperties = getEnrichmentPropertiesFromId(masterEnrichmentId);
            final ButtonProperties buttonSpecificProperties = (ButtonProperties) enrichmentProperties.specificProperties;

            // Actions run one after another in list order, so one click can activate several
            // views, change page and open a URL or an email chooser.
            for (ButtonProperties.ButtonAction buttonAction : buttonSpecificProperties.buttonActionsList) {
                switch (buttonAction.buttonAction) {
                    case ACTIVATION: {
                        Enrichment slaveEnrichment = getEnrichmentPropertiesFromId(buttonAction.slaveId);
                        // This break leaves only the switch, so the loop goes on with the next
                        // action.
                        if (slaveEnrichment == null) {
                            // End this iteration
                            break;
                        }

                        // Fullscreen-only slaves have no view in the layout, because the
                        // controller skips placing them, so activating one opens the matching
                        // full-screen activity instead. Slideshows are passed start slide 1 and
                        // videos playback position 0.
                        if (slaveEnrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
                            if (slaveEnrichment.specificProperties instanceof SlideshowProperties) {
                                launchFullscreenSlideshow(1, slaveEnrichment);
                            }

                            if (slaveEnrichment.specificProperties instanceof VideoProperties) {
                                VideoProperties videoSpecificProperties = (VideoProperties) slaveEnrichment.specificProperties;
                                launchFullscreenVideoFile(0, videoSpecificProperties);
                            }

                            if (slaveEnrichment.specificProperties instanceof WebProperties) {
                                WebProperties webSpecificProperties = (WebProperties) slaveEnrichment.specificProperties;
                                // If it's a web embed
                                if (webSpecificProperties.sourceType == WebProperties.SourceType.EMBED) {
                                    launchFullscreenWebMedia(webSpecificProperties);
                                } else {
                                    launchFullscreenHTML(webSpecificProperties);
                                }
                            }
                        } else {
                            // Otherwise the slave is found among the placed views by its tag. A
                            // button slave is fired through activateAsSlave, and any other view is
                            // activated.
                            BaseEnrichmentView slaveView = getBaseEnrichmentViewById(buttonAction.slaveId);

                            if (slaveEnrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
                                ((ButtonView) slaveView).activateAsSlave();
                            } else {
                                slaveView.activate();
                            }
                        }
                    }
                    break;

                    case GO_TO_PAGE:
                        // Page changes go through the reader controller singleton, using the
                        // action's destination page number.
                        ReaderViewController.getReaderViewControllerInstance().goToPage(buttonAction.destinationPageNumber);
                        break;

                    case OPEN_URL:
                        ReaderUtils.openWebPageInBrowser(getBaseContext(), buttonAction.destinationURL);
                        break;

                    case OPEN_EMAIL:
                        // Sends an ACTION_SEND intent typed message/rfc822 with destinationURL as
                        // the only recipient. The chooser is titled from the choose_email_client
                        // string.
                        Intent email = new Intent(Intent.ACTION_SEND);
                        email.setType("message/rfc822");
                        String email_recipient = buttonAction.destinationURL;
                        email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email_recipient});
                        startActivity(Intent.createChooser(email, EnrichmentBehaviourHandler.this.getString(R.string.choose_email_client)));
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onButtonChecked(String masterEnrichmentId, boolean isChecked) {
            // Passes a switch button's new checked state on to each slave. Unlike onButtonClicked,
            // this does not look at the action type: every action whose slave id is found is
            // applied.
            final Enrichment enrichmentProperties = getEnrichmentPropertiesFromId(masterEnrichmentId);

            for (ButtonProperties.ButtonAction buttonAction : ((ButtonProperties) enrichmentProperties.specificProperties).buttonActionsList) {
                Enrichment slaveEnrichment = getEnrichmentPropertiesFromId(buttonAction.slaveId);
                // An unknown slave id skips only this action, and the remaining actions still run.
                if (slaveEnrichment == null) {
                    // End this iteration
                    continue;
                }

                // Fullscreen-only slaves open exactly as they do on a click, whatever the checked
                // state is.
                if (slaveEnrichment.displayType == Enrichment.DisplayType.FULLSCREEN_ONLY) {
                    if (slaveEnrichment.specificProperties instanceof SlideshowProperties) {
                        launchFullscreenSlideshow(1, slaveEnrichment);
                    }
                    if (slaveEnrichment.specificProperties instanceof VideoProperties) {
                        VideoProperties videoSpecificProperties = (VideoProperties) slaveEnrichment.specificProperties;
                        launchFullscreenVideoFile(0, videoSpecificProperties);
                    }
                    if (slaveEnrichment.specificProperties instanceof WebProperties) {
                        WebProperties webSpecificProperties = (WebProperties) slaveEnrichment.specificProperties;
                        // If it's a web embed
                        if (webSpecificProperties.sourceType == WebProperties.SourceType.EMBED) {
                            launchFullscreenWebMedia(webSpecificProperties);
                        } else
                            launchFullscreenHTML(webSpecificProperties);
                    }
                } else {
                    BaseEnrichmentView slaveView = getBaseEnrichmentViewById(buttonAction.slaveId);

                    // A push-button slave fires once. A switch slave copies the master's checked
                    // state, so linked switches stay in step.
                    if (slaveEnrichment.enrichmentType == Enrichment.EnrichmentType.BUTTON) {
                        ButtonProperties slaveProperties = (ButtonProperties) slaveEnrichment.specificProperties;
                        if (slaveProperties.buttonType == ButtonProperties.ButtonType.PUSH) {
                            ((ButtonView) slaveView).activateAsSlave();
                        } else if (slaveProperties.buttonType == ButtonProperties.ButtonType.SWITCH) {
                            ((ButtonView) slaveView).setChecked(isChecked);
                        }
                    } else {
                        // Other views follow the checked state: checking activates an inactive
                        // view and unchecking deactivates an active one. A view already in the
                        // wanted state is left alone, so checked with the view already active does
                        // nothing.
                        if (slaveView.isViewActivated() && !isChecked) {
                            slaveView.deactivate();
                        } else if (!slaveView.isViewActivated() && isChecked) {
                            slaveView.activate();
                        }
                    }
                }
            }
        }
    };

    /**
     * Tapping an HTML view reopens its page full screen through launchFullscreenHTML.
     */
    protected final HTMLView.OnHTMLViewEventListener onHTMLViewEventListener = (enrichmentId) -> {
        Enrichment enrichmentProperties = getEnrichmentPropertiesFromId(enrichmentId);
        WebProperties properties = (WebProperties) enrichmentProperties.specificProperties;
        launchFullscreenHTML(properties);
    };

    /**
     * The slideshow reports the slide index it is on, so the full-screen slideshow opens at that
     * same slide.
     */
    protected final SlideshowView.OnSlideshowViewEventListener onDiapoViewEventListener = (enrichmentId, slideIndex) -> {
        Enrichment enrichmentProperties = getEnrichmentPropertiesFromId(enrichmentId);
        launchFullscreenSlideshow(slideIndex, enrichmentProperties);
    };

    /**
     * The value named slideIndex is passed to the full-screen player as its playback start
     * position.
     */
    protected final FileVideoView.OnFileVideoViewEventListener onFileVideoViewEventListener = (enrichmentId, slideIndex) -> {
        Enrichment enrichmentProperties = getEnrichmentPropertiesFromId(enrichmentId);
        VideoProperties videoSpecificProperties = (VideoProperties) enrichmentProperties.specificProperties;
        launchFullscreenVideoFile(slideIndex, videoSpecificProperties);
    };

    /**
     * Packs each slide into one string made of resource path, scale type and legend, joined by
     * '#'. For example, path "/mag/" with resource "s1.jpg" and legend "Sea" gives
     * "/mag/s1.jpg#<scale type>#Sea".
     */
    private void launchFullscreenSlideshow(int startPosition, Enrichment enrichmentProperties) {
        SlideshowProperties diapoProperties = (SlideshowProperties) enrichmentProperties.specificProperties;
        ArrayList<String> slideshowImageList = new ArrayList<>();
        for (SlideshowProperties.SlideshowChild child : diapoProperties.slideshowChildrenList) {
            // Any legend that ReaderUtils.isEmptyString rejects becomes "". This keeps
            // String.format from writing "null" into the last field.
            String legend = ReaderUtils.isEmptyString(child.legend) ? "" : child.legend;
            String slideToAdd = String.format(Locale.getDefault(), "%s#%s#%s",
                    enrichmentPath + child.resource,
                    child.scaleType,
                    legend);
            slideshowImageList.add(slideToAdd);
        }
        // The full-screen activity reads the slide list, loop flag, start slide, mark visibility,
        // auto-slide duration and zone background color back under these exact key strings.
        Intent openFullscreenDiapoIntent = new Intent(getBaseContext(), FullScreenDiapoActivity.class);
        openFullscreenDiapoIntent.putStringArrayListExtra("diapo_slide_list_key", slideshowImageList);
        openFullscreenDiapoIntent.putExtra("diapo_is_repeated_key", diapoProperties.loop);
        openFullscreenDiapoIntent.putExtra("diapo_position_key", startPosition);
        openFullscreenDiapoIntent.putExtra("diapo_show_marks_key", diapoProperties.slideMarksShown);
        openFullscreenDiapoIntent.putExtra("diapo_auto_slide_key", diapoProperties.durationBeforeAutomaticSlide);
        openFullscreenDiapoIntent.putExtra("background_color_key", enrichmentProperties.placementZone.color);

        startActivity(openFullscreenDiapoIntent);
    }

    private void launchFullscreenWebMedia(WebProperties webSpecificProperties) {
        Intent openFullscreenWebMedia = new Intent(getBaseContext(), FullScreenWebMediaActivity.class);
        openFullscreenWebMedia.putExtra("web_media_link_key", webSpecificProperties.source);

        startActivity(openFullscreenWebMedia);
    }

    private void launchFullscreenHTML(WebProperties webSpecificProperties) {
        Intent openFullscreenHTML = new Intent(getBaseContext(), FullScreenHTMLActivity.class);

        if (webSpecificProperties.sourceType == WebProperties.SourceType.WEB)
            openFullscreenHTML.putExtra("url_link_key", webSpecificProperties.source);
        else
            openFullscreenHTML.putExtra("url_link_key", "file:///" + enrichmentPath + webSpecificProperties.source);

        startActivity(openFullscreenHTML);
    }

    private void launchFullscreenVideoFile(int startPosition, VideoProperties videoSpecificProperties) {
        Intent openFullscreenVideoFile = new Intent(getBaseContext(), FullScreenFileVideoActivity.class);

        // Remote video URL, otherwise a local file under the enrichment path
        if (URLUtil.isValidUrl(videoSpecificProperties.source)) {
            openFullscreenVideoFile.putExtra("video_url_path_key", videoSpecificProperties.source);
        } else {
            // Remote and local videos use different extra keys, so only one of the two keys is
            // set.
            openFullscreenVideoFile.putExtra("file_video_path_key", enrichmentPath + videoSpecificProperties.source);
        }

        // The playback position and loop flag are sent for both remote and local sources.
        openFullscreenVideoFile.putExtra("playback_position_key", startPosition);
        openFullscreenVideoFile.putExtra("video_is_repeated_key", videoSpecificProperties.loop);

        startActivity(openFullscreenVideoFile);
    }
}
