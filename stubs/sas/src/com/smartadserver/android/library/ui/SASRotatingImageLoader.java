/*
 * Stand-in for the Smart AdServer SDK (test classpath only, see the README): the loader view that
 * SASBannerLayout gives to the banner.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;

public class SASRotatingImageLoader extends View {

    public SASRotatingImageLoader(Context context) {
        super(context);
    }
}
