/*
 * A lazily created singleton that sends each analytics event to both Firebase Analytics and
 * Flurry, and sends exception reports to Flurry alone. The Firebase instance is obtained once, in
 * the constructor, using the shared GenericMagDataHolder instance as its context.
 */
package com.melvarex.helpers;

import androidx.annotation.NonNull;

import com.flurry.android.FlurryAgent;
import com.melvarex.model.AnalyticTag;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

public class AnalyticsManager {
    private static AnalyticsManager analyticsManagerSharedInstance;
    private final FirebaseAnalytics firebaseAnalytics;

    public static AnalyticsManager getAnalyticsManagerInstance() {
        if (analyticsManagerSharedInstance == null) {
            analyticsManagerSharedInstance = new AnalyticsManager();
        }
        return analyticsManagerSharedInstance;
    }

    private AnalyticsManager() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(GenericMagDataHolder.getSharedInstance());
    }

    public void sendTag(@NonNull AnalyticTag tag) {
        firebaseAnalytics.logEvent(tag.getTagName(), tag.getTagParametersBundle());
        // Firebase always gets the parameter bundle, but Flurry gets the bare event name when the
        // tag has no parameters and the map otherwise.
        if(tag.getTagParametersMap().isEmpty()) {
            FlurryAgent.logEvent(tag.getTagName());
        } else {
            FlurryAgent.logEvent(tag.getTagName(), tag.getTagParametersMap());
        }
    }

    public void setUserProperty(final String propertyName, final String propertyValue) {
        firebaseAnalytics.setUserProperty(propertyName, propertyValue);
        // Besides setting the Firebase user property, the pair is logged to Flurry as an event
        // with a fixed name and a one-entry map.
        FlurryAgent.logEvent("propriétés_utilisateur", new HashMap<String, String>() {{put(propertyName, propertyValue);}});
    }

    public void reportException(Exception exception) {
        // A null exception message is replaced by an empty string; the exception's class name
        // serves as the error id.
        FlurryAgent.onError(exception.getClass().getName(), exception.getMessage() != null ? exception.getMessage() : "", exception);
    }
}
