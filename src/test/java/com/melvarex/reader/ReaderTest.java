package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melvarex.vanlife.AppRun;
import com.melvarex.vanlife.R;
import com.melvarex.viewer.core.DocumentReaderView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import stub.backend.StubBackend;

/** Issue 8's reader jobs, each from the app's start on the free issue downloaded from the stub. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Before
    public void startBackend() {
        StubBackend.start();
    }

    @AfterClass
    public static void stopBackend() {
        StubBackend.start().stop();
    }

    @Test
    public void openRendersTheFirstPageThenReopensAtTheSavedPage() {
        FragmentActivity main = ReaderRun.downloadFreeIssue();
        ActivityController<ReaderActivity> reader = ReaderRun.open(main);
        assertTrue(ReaderRun.inkedPixels(ReaderRun.page(reader.get())) > 100);
        ReaderRun.swipe(ReaderRun.docView(reader.get()), true);
        assertEquals(1, ReaderRun.docView(reader.get()).getDisplayedViewIndex());
        ReaderRun.close(reader);

        ActivityController<ReaderActivity> reopened = ReaderRun.open(main);
        assertEquals(1, ReaderRun.docView(reopened.get()).getDisplayedViewIndex());
    }

    @Test
    public void swipeForthAndBackThenDoublePagesInLandscape() {
        FragmentActivity main = ReaderRun.downloadFreeIssue();
        ActivityController<ReaderActivity> reader = ReaderRun.open(main);
        DocumentReaderView docView = ReaderRun.docView(reader.get());
        ReaderRun.swipe(docView, true);
        ReaderRun.swipe(docView, true);
        assertEquals(2, docView.getDisplayedViewIndex());
        ReaderRun.swipe(docView, false);
        assertEquals(Arrays.asList(1), ReaderRun.controller(reader.get()).getCurrentPageIndexList());
        ReaderRun.close(reader);

        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<ReaderActivity> landscape = ReaderRun.open(main);
        DocumentReaderView spreads = ReaderRun.docView(landscape.get());
        assertEquals(2, spreads.getAdapter().getCount());
        assertEquals(Arrays.asList(1, 2), ReaderRun.controller(landscape.get()).getCurrentPageIndexList());
        ReaderRun.swipe(spreads, false);
        assertEquals(Arrays.asList(0), ReaderRun.controller(landscape.get()).getCurrentPageIndexList());
    }

    @Test
    public void doubleTapZoomsInThenOut() {
        ReaderActivity reader = ReaderRun.openFreeIssue();
        DocumentReaderView docView = ReaderRun.docView(reader);
        int fitted = docView.getSelectedView().getWidth();
        ReaderRun.doubleTap(docView);
        assertTrue(docView.getSelectedView().getWidth() > fitted * 3 / 2);
        ReaderRun.doubleTap(docView);
        assertEquals(fitted, docView.getSelectedView().getWidth());
    }

    @Test
    public void railwayShowsThumbnailsAndJumpsToAPage() {
        ReaderActivity reader = ReaderRun.openFreeIssue();
        ReaderRun.menu(reader, R.id.railway_text_view);
        RecyclerView railway = ReaderRun.fragmentView(reader, "reader_railway_fragment").findViewById(R.id.recycler_view);
        assertEquals(3, railway.getAdapter().getItemCount());
        assertTrue(AppRun.idleUntil(() -> railway.getChildAt(1).findViewById(R.id.thumbLoader).getVisibility() == View.GONE, 20));
        ReaderRun.tap(railway, 2);
        assertEquals(2, ReaderRun.docView(reader).getDisplayedViewIndex());
    }

    @Test
    public void tableOfContentsGoesToTheArticlePage() {
        ReaderActivity reader = ReaderRun.openFreeIssue();
        ReaderRun.menu(reader, R.id.table_of_contents_text_view);
        RecyclerView contents = ReaderRun.fragmentView(reader, "reader_table_of_contents_fragment").findViewById(R.id.recycler_view);
        assertTrue(AppRun.idleUntil(() -> contents.getAdapter() != null && contents.getAdapter().getItemCount() > 2, 20));
        ReaderRun.tap(contents, contents.getAdapter().getItemCount() - 1);
        assertEquals(1, ReaderRun.docView(reader).getDisplayedViewIndex());
    }
}
