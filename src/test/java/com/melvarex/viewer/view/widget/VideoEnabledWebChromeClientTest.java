package com.melvarex.viewer.view.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoEnabledWebChromeClientTest {

    @Test
    public void fullscreenVideoReplacesTheWebViewUntilBackIsPressed() {
        Context context = RuntimeEnvironment.getApplication();
        FrameLayout webViewLayout = new FrameLayout(context);
        FrameLayout videoLayout = new FrameLayout(context);
        VideoEnabledWebChromeClient client = new VideoEnabledWebChromeClient(webViewLayout, videoLayout, new View(context), new VideoEnabledWebView(context));
        List<Boolean> toggles = new ArrayList<>();
        client.setOnToggledFullscreen(toggles::add);
        boolean[] hidden = {false};
        WebChromeClient.CustomViewCallback callback = () -> hidden[0] = true;

        client.onShowCustomView(new View(context), callback);
        assertEquals(View.INVISIBLE, webViewLayout.getVisibility());
        assertEquals(1, videoLayout.getChildCount());

        assertTrue(client.onBackPressed());
        assertEquals(View.VISIBLE, webViewLayout.getVisibility());
        assertEquals(0, videoLayout.getChildCount());
        assertTrue(hidden[0]);
        assertEquals(2, toggles.size());
        assertFalse(toggles.get(1));
        // Nothing left to close: the activity handles the next back press
        assertFalse(client.onBackPressed());
    }
}
