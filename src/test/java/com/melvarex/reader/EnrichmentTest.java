package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvarex.vanlife.AppRun;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.view.AudioView;
import com.melvarex.viewer.view.BaseEnrichmentView;
import com.melvarex.viewer.view.ButtonView;
import com.melvarex.viewer.view.EnrichmentLayout;
import com.melvarex.viewer.view.FileVideoView;
import com.melvarex.viewer.view.HTMLView;
import com.melvarex.viewer.view.MaskView;
import com.melvarex.viewer.view.ReaderPageLayout;
import com.melvarex.viewer.view.SlideshowView;
import com.melvarex.viewer.view.WebMediaView;
import com.melvarex.viewer.view.fullscreen.FullScreenDiapoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenFileVideoActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenHTMLActivity;
import com.melvarex.viewer.view.fullscreen.FullScreenWebMediaActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stub.backend.StubBackend;

/** The enrichment jobs on the free issue's pages 1 and 2, as the stub's published_v1.json places them. */
@RunWith(RobolectricTestRunner.class)
public class EnrichmentTest {

    @Rule
    public final TestRule backend = AppRun.stubBackend();


    private static EnrichmentLayout enrichments(ReaderActivity reader) {
        return ((ReaderPageLayout) ReaderRun.docView(reader).getSelectedView()).getLeftEnrichmentLayout();
    }

    private static BaseEnrichmentView enrichment(ReaderActivity reader, String id) {
        return (BaseEnrichmentView) enrichments(reader).findViewWithTag(id);
    }

    /** The free issue opened on its first page, once its enrichments are shown. */
    private static ReaderActivity openWithEnrichments() {
        ReaderActivity reader = ReaderRun.openFreeIssue();
        assertTrue(AppRun.idleUntil(() -> enrichment(reader, "e-mask") != null && enrichment(reader, "e-mask").isViewActivated(), 10));
        return reader;
    }

    /** The centre of an enrichment in the reader's coordinates, where a finger would touch it. */
    private static float[] centre(ReaderActivity reader, View view) {
        int[] at = new int[2];
        int[] docAt = new int[2];
        view.getLocationOnScreen(at);
        ReaderRun.docView(reader).getLocationOnScreen(docAt);
        return new float[] {at[0] - docAt[0] + view.getWidth() / 2f, at[1] - docAt[1] + view.getHeight() / 2f};
    }

    private static void tap(ReaderActivity reader, String id) {
        float[] c = centre(reader, enrichment(reader, id));
        ReaderRun.tap(ReaderRun.docView(reader), c[0], c[1]);
    }

    private static Intent doubleTap(ReaderActivity reader, String id) {
        float[] c = centre(reader, enrichment(reader, id));
        ReaderRun.doubleTap(ReaderRun.docView(reader), c[0], c[1]);
        return Shadows.shadowOf(reader).getNextStartedActivity();
    }

    @Test
    public void pageShowsEachKindAtItsZone() {
        ReaderActivity reader = openWithEnrichments();
        EnrichmentLayout layout = enrichments(reader);
        Object[][] placed = {
                {"e-button", ButtonView.class, 0.70, 0.05}, {"e-embed", WebMediaView.class, 0.10, 0.15},
                {"e-video", FileVideoView.class, 0.55, 0.15}, {"e-web", HTMLView.class, 0.10, 0.78},
                {"e-audio", AudioView.class, 0.65, 0.80}, {"e-mask", MaskView.class, 0.78, 0.80}};
        for (Object[] zone : placed) {
            BaseEnrichmentView view = enrichment(reader, (String) zone[0]);
            assertTrue(zone[0] + " kind", ((Class<?>) zone[1]).isInstance(view));
            assertTrue(zone[0] + " shown", view.isViewActivated() && view.getWidth() > 0);
            assertEquals(zone[0] + " x", Math.round(layout.getWidth() * (double) zone[2]), view.getLeft(), 1);
            assertEquals(zone[0] + " y", Math.round(layout.getHeight() * (double) zone[3]), view.getTop(), 1);
        }
        // The slideshow waits for its button
        assertTrue(enrichment(reader, "e-slideshow") instanceof SlideshowView);
        assertFalse(enrichment(reader, "e-slideshow").isViewActivated());
    }

    @Test
    public void buttonsShowAndHideGoToAPageOpenAUrlAndWriteAMail() {
        ReaderActivity reader = openWithEnrichments();
        tap(reader, "e-button");
        assertTrue(AppRun.idleUntil(() -> enrichment(reader, "e-slideshow").isViewActivated(), 5));
        tap(reader, "e-button");
        assertTrue(AppRun.idleUntil(() -> !enrichment(reader, "e-slideshow").isViewActivated(), 5));

        WebView web = AppRun.find(enrichment(reader, "e-web"), WebView.class);
        WebView embed = AppRun.find(enrichment(reader, "e-embed"), WebView.class);
        DocumentReaderView docView = ReaderRun.docView(reader);
        ReaderRun.swipe(docView, true);
        assertTrue(AppRun.idleUntil(() -> enrichment(reader, "e-goto") != null && enrichment(reader, "e-goto").isViewActivated(), 10));
        // the web views left on the first page are destroyed
        assertTrue(Shadows.shadowOf(web).wasDestroyCalled() && Shadows.shadowOf(embed).wasDestroyCalled());
        tap(reader, "e-goto");
        assertTrue(AppRun.idleUntil(() -> docView.getDisplayedViewIndex() == 2, 5));
        // the last started first: the mail's chooser, then the browser
        Intent mail = Shadows.shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("editors@vanlife.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(StubBackend.BASE_URL + "/web/winter-campsites.html", Shadows.shadowOf(reader).getNextStartedActivity().getDataString());
    }

    @Test
    public void eachFullscreenActivityOpensFromItsEnrichmentAndCloses() {
        ReaderActivity reader = openWithEnrichments();
        tap(reader, "e-button");
        assertTrue(AppRun.idleUntil(() -> enrichment(reader, "e-slideshow").isViewActivated(), 5));
        Object[][] fullscreens = {
                {"e-slideshow", FullScreenDiapoActivity.class}, {"e-embed", FullScreenWebMediaActivity.class},
                {"e-web", FullScreenHTMLActivity.class}, {"e-video", FullScreenFileVideoActivity.class}};
        for (Object[] fullscreen : fullscreens) {
            Intent intent = doubleTap(reader, (String) fullscreen[0]);
            assertEquals(((Class<?>) fullscreen[1]).getName(), intent.getComponent().getClassName());
            Activity opened = AppRun.start(intent);
            ViewGroup template = (ViewGroup) ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0);
            template.getChildAt(0).performClick();
            assertTrue(fullscreen[0] + " closes", opened.isFinishing());
        }
    }
}
