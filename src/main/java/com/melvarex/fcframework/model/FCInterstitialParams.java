package com.melvarex.fcframework.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Immutable snapshot of an interstitial's settings; values are copied from the Builder when
 * build() runs, so later Builder changes do not affect a built instance.
 */
public class FCInterstitialParams {
    private final AdOrientation adOrientation;
    private final int durationInSeconds;
    private final String portraitImagePath;
    private final String landscapeImagePath;
    private final String redirectionURL;
    private final FCInterstitialListener listener;

    public FCInterstitialParams(Builder builder) {
        adOrientation = builder.adOrientation;
        durationInSeconds = builder.durationInSeconds;
        portraitImagePath = builder.portraitImagePath;
        landscapeImagePath = builder.landscapeImagePath;
        redirectionURL = builder.redirectionURL;
        listener = builder.fcInterstitialListener;
    }

    public AdOrientation getAdOrientation() {
        return adOrientation;
    }

    public int getDurationInSeconds() {
        return durationInSeconds;
    }

    public String getPortraitImagePath() {
        return portraitImagePath;
    }

    public String getLandscapeImagePath() {
        return landscapeImagePath;
    }

    public String getRedirectionURL() {
        return redirectionURL;
    }

    /**
     * Returns the value set through withListener, or null when none was set.
     */
    public FCInterstitialListener getFcInterstitialListener() {
        return listener;
    }

    /**
     * Instanciates a Builder object to create FCInterstitialParams objects
     */
    public static class Builder {
        /**
         * Fields never set keep Java defaults: adOrientation, both paths, the URL and the listener
         * are null, and durationInSeconds is 0.
         */
        private AdOrientation adOrientation;
        private int durationInSeconds;
        private String portraitImagePath;
        private String landscapeImagePath;
        private String redirectionURL;
        private FCInterstitialListener fcInterstitialListener;

        /**
         * Sets the supported Orientation for the Interstitial
         * @param adOrientation Supported Orientation for the Interstitial
         * @return The current instance of the Builder
         */
        @NonNull
        public Builder withAdOrientation(@NonNull AdOrientation adOrientation) {
            // Null is not rejected here despite @NonNull; never calling this also leaves the
            // orientation null.
            this.adOrientation = adOrientation;
            return this;
        }

        /**
         * Sets the Time of display of the Interstitial
         * @param durationInSeconds Time of display of the Interstitial
         * @return The current instance of the Builder
         */
        @NonNull
        public Builder withDurationInSeconds(int durationInSeconds) {
            // No range check is made: zero or negative values are stored unchanged.
            this.durationInSeconds = durationInSeconds;
            return this;
        }

        /**
         * Sets the path of the background image file for the Portrait orientation of the
         * Interstitial
         * @param portraitImagePath path to background image for the portrait orientation of the
         *                          Interstitial
         * @return The current instance of the Builder
         */
        @NonNull
        public Builder withPortraitImagePath(@Nullable String portraitImagePath) {
            this.portraitImagePath = portraitImagePath;
            return this;
        }

        /**
         * Sets the path of the background image file for the Landscape orientation of the
         * Interstitial
         * @param landscapeImagePath path to background image for the landscape orientation of the
         *                          Interstitial
         * @return The current instance of the Builder
         */
        @NonNull
        public Builder withLandscapeImagePath(@Nullable String landscapeImagePath) {
            this.landscapeImagePath = landscapeImagePath;
            return this;
        }

        /**
         * Stores the redirection URL as given; null is allowed and no format check is made.
         */
        @NonNull
        public Builder withRedirectionURL(@Nullable String redirectionURL) {
            this.redirectionURL = redirectionURL;
            return this;
        }

        /**
         * Sets the FCInterstitialListener for the Interstitial
         * @param fcInterstitialListener Listener notified of the Interstitial's events
         * @return The current instance of the Builder
         */
        @NonNull
        public Builder withListener(@Nullable FCInterstitialListener fcInterstitialListener) {
            this.fcInterstitialListener = fcInterstitialListener;
            return this;
        }

        /**
         * Builds an instance of FCInterstitialParams containing the data as set on the Builder object
         * @return An FCInterstitialParam object
         */
        @NonNull
        public FCInterstitialParams build() {
            // Each call returns a new instance from the Builder's current values, so one Builder
            // can produce several variants.
            return new FCInterstitialParams(this);
        }
    }
}
