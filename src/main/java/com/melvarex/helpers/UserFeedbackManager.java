package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import com.melvarex.model.AppParameters;

/**
 * Decides when the user is invited to give a feedback: the popup must be enabled, no feedback sent yet,
 * enough issues read and enough time elapsed since the count started.
 */
public class UserFeedbackManager extends ContextWrapper {
    private static final String USER_FEEDBACK_PREFS = "user_feedback_prefs";
    private static final String READ_COUNT = "read_count";
    private static final String READ_COUNT_START_TIME = "read_count_start_time";
    private static final String USER_FEEDBACK_SENT = "user_feedback_sent";

    private final SharedPreferences preferences;

    public UserFeedbackManager(Context base) {
        super(base);
        preferences = getSharedPreferences(USER_FEEDBACK_PREFS, Context.MODE_PRIVATE);
    }

    public boolean isUserFeedbackAvailable() {
        long elapsedTime = System.currentTimeMillis() - preferences.getLong(READ_COUNT_START_TIME, System.currentTimeMillis());

        return AppParameters.FEEDBACK_POPUP_ENABLED
                && !preferences.getBoolean(USER_FEEDBACK_SENT, false)
                && preferences.getInt(READ_COUNT, 0) >= AppParameters.READER_USAGE_COUNT_THRESHOLD
                && elapsedTime >= AppParameters.READER_USAGE_MIN_TIME_INTERVAL;
    }

    public void incrementReadCount() {
        SharedPreferences.Editor editor = preferences.edit().putInt(READ_COUNT, preferences.getInt(READ_COUNT, 0) + 1);
        if (!preferences.contains(READ_COUNT_START_TIME)) {
            editor.putLong(READ_COUNT_START_TIME, System.currentTimeMillis());
        }
        editor.apply();
    }

    public void resetReadCount() {
        preferences.edit()
                   .putInt(READ_COUNT, 0)
                   .putLong(READ_COUNT_START_TIME, System.currentTimeMillis())
                   .apply();
    }

    public void setUserFeedbackSent() {
        preferences.edit().putBoolean(USER_FEEDBACK_SENT, true).apply();
    }
}
