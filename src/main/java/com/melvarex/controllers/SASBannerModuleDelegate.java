package com.melvarex.controllers;

import android.view.View;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.views.overview.SASBannerLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the Smart ad banners of the overview, and hides them for subscribers.
 */
public class SASBannerModuleDelegate {

    private final List<SASBannerLayout> sasBannerLayoutList = new ArrayList<>();

    public boolean isSASHiddenForSubscribers() {
        final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        final boolean isDeviceLinked = secureDataHandler.hasActiveStoreSubscription() || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
        return AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS && isDeviceLinked;
    }

    public void addSASBanner(SASBannerLayout sasBannerLayout) {
        sasBannerLayoutList.add(sasBannerLayout);
    }

    /**
     * Callback after having received contentunlocked event
     */
    public void handleUnlockContentEvent() {
        if (!isSASHiddenForSubscribers()) {
            return;
        }
        for (SASBannerLayout sasBannerLayout : sasBannerLayoutList) {
            sasBannerLayout.setVisibility(View.GONE);
        }
    }
}
