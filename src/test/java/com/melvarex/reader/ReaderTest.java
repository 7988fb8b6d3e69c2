package com.melvarex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
}
