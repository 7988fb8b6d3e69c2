package com.melvarex.fcframework.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.fcframework.helpers.FCAdManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The Parameters object for an Ad request in FCAdManager
 */
public class FCAdParams {
    private final String adId;
    private final String serverUrl;
    private final String filePath;
    private final Map<String, String> parameters;
    private final FCAdManager.FCAdListener listener;

    /**
     * Copies the builder's references; the parameters map is shared, not copied, so later changes
     * to it show through getParameters().
     */
    public FCAdParams(Builder builder) {
        adId = builder.adId;
        serverUrl = builder.serverUrl;
        filePath = builder.filePath;
        parameters = builder.parameters;
        listener = builder.listener;
    }

    /**
     * Accessor method to the adId parameter used by FCAdParams object
     * @return The adId parameter
     */
    public String getAdId() {
        return adId;
    }

    /**
     * Accessor method to the serverUrl parameter used by FCAdParams object
     * @return The serverUrl parameter
     */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Accessor method to the filePath parameter used by FCAdParams object
     * @return The filePath parameter
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * Accessor method to the parameters parameter used by FCAdParams object
     * @return The parameters parameter
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    /**
     * Accessor method to the listener parameter used by FCAdParams object
     * @return The listener parameter
     */
    public FCAdManager.FCAdListener getListener() {
        return listener;
    }

    public static class Builder {
        private FCAdManager.FCAdListener listener;
        private final String adId;
        private final String serverUrl;
        private final String filePath;
        private Map<String, String> parameters;

        /**
         * @param adId A unique string identifier for the Ad Campaign.
         * @param serverUrl The URL of the server handling the requests.
         * @param filePath The absolute file path to the folder on internal storage where Ad-related
         *                 media should be stored.
         */
        public Builder(@NonNull String adId, @NonNull String serverUrl, @NonNull String filePath) {
            // The @NonNull marks are not checked at runtime; null arguments are stored as given.
            this.adId = adId;
            this.serverUrl = serverUrl;
            this.filePath = filePath;
            // Default is an empty map, so getParameters() is non-null unless withParameters(null)
            // is called.
            this.parameters = new HashMap<>();
        }

        /**
         * Optional parameters to be sent to the server with the Ad request.
         * @param parameters Key-value String pairs to send to the server.
         * @return The current instance of the Builder
         */
        @NonNull
        public Builder withParameters(@Nullable Map<String, String> parameters) {
            // Replaces the default map rather than merging into it; null is stored as is.
            this.parameters = parameters;
            return this;
        }

        /**
         * An optional listener to trigger callbacks once Ad is loaded, failed to load or an error is
         * thrown.
         * @param listener An instance of the FCAdListener interface.
         * @return The current instance of the Builder
         */
        @NonNull
        public Builder listener(@Nullable FCAdManager.FCAdListener listener) {
            // Left null when never called, so getListener() may return null.
            this.listener = listener;
            return this;
        }

        @NonNull
        public FCAdParams build() {
            // Each call makes a new instance, but all of them share the builder's current
            // parameters map.
            return new FCAdParams(this);
        }
    }
}
