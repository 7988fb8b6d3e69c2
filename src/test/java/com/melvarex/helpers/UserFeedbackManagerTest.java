package com.melvarex.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.melvarex.model.AppParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackManagerTest {

    @Test
    public void feedbackIsOfferedFromTheThresholdUntilSent() {
        AppParameters.FEEDBACK_POPUP_ENABLED = true;
        AppParameters.READER_USAGE_COUNT_THRESHOLD = 2;
        AppParameters.READER_USAGE_MIN_TIME_INTERVAL = 0;
        UserFeedbackManager manager = new UserFeedbackManager(RuntimeEnvironment.getApplication());

        manager.incrementReadCount();
        assertFalse(manager.isUserFeedbackAvailable());

        manager.incrementReadCount();
        assertTrue(manager.isUserFeedbackAvailable());

        manager.resetReadCount();
        assertFalse(manager.isUserFeedbackAvailable());

        manager.incrementReadCount();
        manager.incrementReadCount();
        manager.setUserFeedbackSent();
        assertFalse(manager.isUserFeedbackAvailable());
    }

    @Test
    public void feedbackWaitsForTheMinimumInterval() {
        AppParameters.FEEDBACK_POPUP_ENABLED = true;
        AppParameters.READER_USAGE_COUNT_THRESHOLD = 1;
        AppParameters.READER_USAGE_MIN_TIME_INTERVAL = 86400000;
        UserFeedbackManager manager = new UserFeedbackManager(RuntimeEnvironment.getApplication());

        manager.incrementReadCount();

        assertFalse(manager.isUserFeedbackAvailable());
    }
}
