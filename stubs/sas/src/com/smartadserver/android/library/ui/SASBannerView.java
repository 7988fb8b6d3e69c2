/*
 * Stand-in for the Smart AdServer SDK (test classpath only, see the README): the banner that SASBannerLayout
 * drives by reflection. loadAd fails unless SASConfiguration was configured with the placement's site id;
 * otherwise it shows the placement as a 50 dp text ad.
 */
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.util.SASConfiguration;

public class SASBannerView extends FrameLayout {

    public interface BannerListener {
        void onBannerAdFailedToLoad(SASBannerView bannerView, Exception exception);
    }

    private BannerListener bannerListener;
    private int refreshInterval;
    private int optimalHeight = -1;

    public SASBannerView(Context context) {
        super(context);
    }

    public void setLoaderView(View loaderView) {
        removeAllViews();
        addView(loaderView);
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public void loadAd(SASAdPlacement adPlacement) {
        if (!SASConfiguration.isConfigured(adPlacement.getSiteId())) {
            if (bannerListener != null) {
                bannerListener.onBannerAdFailedToLoad(this, new IllegalStateException("SASConfiguration not configured for " + adPlacement));
            }
            return;
        }
        TextView adView = new TextView(getContext());
        adView.setText(adPlacement.toString());
        removeAllViews();
        addView(adView);
        optimalHeight = (int) (50 * getResources().getDisplayMetrics().density);
    }

    public int getOptimalHeight() {
        return optimalHeight;
    }

    public void onDestroy() {
        removeAllViews();
    }
}
