/*
 * Shows a list of images full screen as a slideshow, with a close bar above it. onCreate reads the
 * slide strings and display options from the intent extras and turns each slide into a page
 * adapter. It then configures the SlideshowView and wraps it in a FullScreenTemplateLayout.
 * onPause stops any auto-sliding that onCreate started.
 */
package com.melvarex.viewer.view.fullscreen;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.viewer.model.SlideshowProperties;
import com.melvarex.viewer.model.SpecificProperties;
import com.melvarex.viewer.view.SlideshowView;

import java.util.ArrayList;
import java.util.List;

public class FullScreenDiapoActivity extends AppCompatActivity {

    private SlideshowView slideshowView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before content is added, which happens in
        // setContentView at the end of onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Bundle intentExtras = getIntent().getExtras();

        slideshowView = new SlideshowView(this);

        slideshowView.setVisibility(View.VISIBLE);

        slideshowView.setupForFullscreen();

        List<String> slideActivityList;
        // Missing extras and a missing list both end as an empty list, so the loop below runs zero
        // times.
        if (intentExtras != null) {
            slideActivityList = intentExtras.getStringArrayList("diapo_slide_list_key");
        } else {
            slideActivityList = null;
        }
        if (slideActivityList == null) {
            slideActivityList = new ArrayList<>();
        }
        List<SlideshowView.SlideshowPageAdapter> pages = new ArrayList<>();
        // Transform all slides to page adapters ("path#...#legend")
        for (String slide : slideActivityList) {
            // Part 0 is always the path, and a legend is taken only when there are exactly three
            // parts. For example, "a.jpg#x#Sea" gives the legend "Sea", while "a.jpg" or "a.jpg#x"
            // give none; split also drops trailing empty parts.
            String[] resourcePathSlideComponents = slide.split("#");

            SlideshowView.SlideshowPageAdapter adapter = new SlideshowView.SlideshowPageAdapter();
            adapter.resourcePath = resourcePathSlideComponents[0];

            // Every slide is shown as an image, fitted inside the view with its aspect ratio kept.
            adapter.childType = SlideshowProperties.ChildType.IMAGE;
            adapter.scaleType = SpecificProperties.ScaleType.ASPECT_FIT;
            if (resourcePathSlideComponents.length == 3)
                adapter.legend = resourcePathSlideComponents[2];

            pages.add(adapter);
        }
        // These defaults apply when there are no extras. A present bundle with a missing key reads
        // 0 or false, except the position, which reads -1.
        int backgroundColor = 0, currentItem = -1, period = 0;
        boolean showPageIndicator = false, scroll = false;
        if (intentExtras != null) {
            backgroundColor = intentExtras.getInt("background_color_key");
            scroll = intentExtras.getBoolean("diapo_is_repeated_key");
            showPageIndicator = intentExtras.getBoolean("diapo_show_marks_key");
            period = intentExtras.getInt("diapo_auto_slide_key");
            currentItem = intentExtras.getInt("diapo_position_key", -1);
        }

        slideshowView.setBackgroundColor(backgroundColor);
        slideshowView.initSlideshowView(pages, scroll);
        slideshowView.setShowPageIndicator(showPageIndicator);
        // A period of 0 or less leaves the slideshow manual; a positive period is set and the
        // animation starts at once.
        if (period > 0) {
            slideshowView.setAutoSlideWithPeriod(period);
            slideshowView.startAutomaticAnimation();
        }
        // The view only jumps to a page when a position of 0 or more was passed; -1 keeps the
        // slideshow's own first page.
        if (currentItem > -1) {
            slideshowView.setCurrentItem(currentItem);
        }

        FullScreenTemplateLayout rootLayout = new FullScreenTemplateLayout(this);
        rootLayout.setContentView(slideshowView);

        setContentView(rootLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Auto-sliding is started only in onCreate, so once stopped here it does not restart when
        // the activity resumes.
        slideshowView.stopAutomaticAnimation();
    }

}
