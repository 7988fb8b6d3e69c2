/*
 * Stand-in for the Smart AdServer SDK (test classpath only, see the README): the interstitial that
 * SASInterstitialHelper drives by reflection. loadAd is READY (and tells the listener) only when
 * SASConfiguration was configured with the placement's site id; show() displays the placement in a dialog.
 */
package com.smartadserver.android.library.ui;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.model.SASAdStatus;
import com.smartadserver.android.library.util.SASConfiguration;

public class SASInterstitialManager {

    public interface InterstitialListener {
        void onInterstitialAdLoaded(SASInterstitialManager interstitialManager);
    }

    private final Context context;
    private final SASAdPlacement adPlacement;
    private InterstitialListener interstitialListener;
    private SASAdStatus adStatus = SASAdStatus.NOT_AVAILABLE;
    private Dialog dialog;

    public SASInterstitialManager(Context context, SASAdPlacement adPlacement) {
        this.context = context;
        this.adPlacement = adPlacement;
    }

    public void setInterstitialListener(InterstitialListener interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    public void loadAd() {
        if (!SASConfiguration.isConfigured(adPlacement.getSiteId())) {
            adStatus = SASAdStatus.NOT_AVAILABLE;
            return;
        }
        adStatus = SASAdStatus.READY;
        if (interstitialListener != null) {
            interstitialListener.onInterstitialAdLoaded(this);
        }
    }

    public SASAdStatus getAdStatus() {
        return adStatus;
    }

    public void show() {
        TextView adView = new TextView(context);
        adView.setText(adPlacement.toString());
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(adView);
        dialog.show();
        adStatus = SASAdStatus.SHOWING;
    }

    public void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        adStatus = SASAdStatus.NOT_AVAILABLE;
    }
}
