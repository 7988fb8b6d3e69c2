package com.melvarex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorSubscriptionTest {

    @Test
    public void periodCoversItsRubricsBetweenItsDates() {
        EditorSubscription subscription = new EditorSubscription();

        assertTrue(subscription.addSubscriptionPeriod("2020-01-01", "2020-12-31", "mag"));
        assertTrue(subscription.addSubscriptionPeriod("2020-01-01", "2020-12-31", "news"));
        assertFalse(subscription.addSubscriptionPeriod("2020-01-01", "2020-12-31", "mag"));

        assertEquals(1, subscription.getAvailablePeriodsList().size());
        assertTrue(subscription.isDateWithinEditorSubscriptionPeriod("mag", "2020-01-01"));
        assertTrue(subscription.isDateWithinEditorSubscriptionPeriod("news", "2020-12-31"));
        assertFalse(subscription.isDateWithinEditorSubscriptionPeriod("mag", "2021-01-01"));
        assertFalse(subscription.isDateWithinEditorSubscriptionPeriod("sport", "2020-06-01"));
        assertFalse(subscription.isDateWithinEditorSubscriptionPeriod(null, "2020-06-01"));
    }

    @Test
    public void deliveredContentsSurviveStorageAndGoAtDisconnection() throws Exception {
        EditorSubscription subscription = new EditorSubscription();
        subscription.addSubscriptionPeriod("2020-01-01", "2030-12-31", "mag");
        subscription.addDeliveredContentIds(Arrays.asList("002", "003"));
        subscription.setEditorSubscriptionCredentials("demo", "demo");
        subscription.setConnectedToEditor(true);

        EditorSubscription stored = new EditorSubscription();
        stored.fillObjectFromJSON(subscription.parseToJSON());

        assertTrue(stored.isConnectedToEditor());
        assertEquals("demo", stored.getEditorSubscriptionLogin());
        assertTrue(stored.isContentDeliveredByEditorSubscription("003"));
        assertFalse(stored.isContentDeliveredByEditorSubscription("001"));
        assertTrue(stored.isDateWithinEditorSubscriptionPeriod("mag", "2025-05-05"));

        stored.setConnectedToEditor(false);
        assertFalse(stored.isContentDeliveredByEditorSubscription("003"));
        assertFalse(stored.isDateWithinEditorSubscriptionPeriod("mag", "2025-05-05"));
    }
}
