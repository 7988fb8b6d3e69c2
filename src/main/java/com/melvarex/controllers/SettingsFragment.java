/*
 * Builds the app settings screen from an XML preference resource and reacts both to preference
 * clicks and to changes in the default shared preferences. The push, Wi-Fi-only and external
 * storage toggles are copied into static AppParameters fields or trigger a recomputation of
 * storage paths. Clicking the push switch while notifications are blocked by the system opens a
 * dialog leading to the system notification settings. Transfer progress arrives as WorkerEvent
 * posts on the EventBus: these disable the storage options while a transfer runs and re-enable
 * them when it completes. The bus registration made in onCreatePreferences is undone in onDestroy.
 */
package com.melvarex.controllers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.StorageOptionHelper;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * These keys must match the keys of the preferences in the XML resource, or the click and
     * change handlers below will not recognise them.
     */
    private static final String ACTIVATE_PUSH = "activate_push";
    private static final String WIFI_ONLY = "wifi_only";
    private static final String EXTERNAL_STORAGE = "external_storage";
    private static final String TRANSFER_CONTENT = "transfer_content";
    private static final String APPLICATION_UUID = "application_uuid";

    /**
     * Matched against WorkerEvent.getTaskId() in onWorkerEventReceived: the started id locks the
     * storage options and the completed id unlocks them.
     */
    public static final String TRANSFER_STARTED_TASK_ID = "transfer_started_task";
    public static final String TRANSFER_COMPLETED_TASK_ID = "transfer_completed_task";

    private SharedPreferences userPrefs;

    private SwitchPreferenceCompat externalStoragePref;
    private Preference transferContentPref;
    private SwitchPreferenceCompat activatePushPref;
    /**
     * Refreshed by setTransferContentActionMessage and read on a transfer click to choose the
     * dialog message.
     */
    private boolean externalStorageActivated;

    private WorkerFragment workerFragment;
    private StorageOptionHelper storageOptionHelper;
    private View parentView;

    /**
     * One listener is shared by the push, transfer and UUID preferences and dispatches on the
     * clicked preference's key.
     */
    private final Preference.OnPreferenceClickListener onPreferenceClickListener = preference -> {
        if (TextUtils.equals(preference.getKey(), ACTIVATE_PUSH)) {
            // The dialog appears only when notifications are blocked at system level. Otherwise
            // the toggle is left to onSharedPreferenceChanged.
            if (isNotificationDisabledFromSystem()) {
                displayAuthoriseNotificationDialog();
            }

        } else if (TextUtils.equals(preference.getKey(), TRANSFER_CONTENT)) {
            int messageId = externalStorageActivated ? R.string.move_to_external_storage_message : R.string.move_to_internal_storage_message;
            storageOptionHelper.showContentTransferDialog(messageId, parentView);

        } else if (TextUtils.equals(preference.getKey(), APPLICATION_UUID)) {
            ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(getString(R.string.uuid), getUUID());
            clipboard.setPrimaryClip(clip);

            Toast.makeText(requireContext(), getString(R.string.saved_to_clip_board), Toast.LENGTH_SHORT).show();
        }

        // Returning false reports the click as not consumed, so the preference framework's own
        // click handling still proceeds.
        return false;
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Paired with the unregister call in onDestroy.
        EventBus.getDefault().register(this);

        workerFragment = WorkerFragment.getWorkerFragment();

        addPreferencesFromResource(R.xml.app_preferences);

        userPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // The fragment itself is the listener, so every write to the default shared preferences,
        // including those the switches make, goes through onSharedPreferenceChanged.
        userPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        parentView = view;

        storageOptionHelper = new StorageOptionHelper(requireContext());

        activatePushPref = findPreference(ACTIVATE_PUSH);
        // requireNonNull fails fast if the XML resource has no push preference.
        Objects.requireNonNull(activatePushPref).setOnPreferenceClickListener(onPreferenceClickListener);

        // Has to run after parentView and storageOptionHelper are assigned above, because the
        // transfer-in-progress message uses both.
        configureExternalStorageOption();

        configureAppUUIDInfo();
    }

    private void configureExternalStorageOption() {
        externalStoragePref = findPreference(EXTERNAL_STORAGE);

        transferContentPref = findPreference(getString(R.string.transfer_content_key_name));
        setTransferContentActionMessage();

        transferContentPref.setOnPreferenceClickListener(onPreferenceClickListener);

        // With fewer than two root directories, the external storage switch is forced off and both
        // storage preferences are disabled. For example, a size of 1 takes this branch.
        if (GenericMagDataHolder.getSharedInstance().getAllRootDirectories().size() < 2) {
            externalStoragePref.setChecked(false);
            setExternalStorageEnabled(false);
        } else {
            // If the screen opens while a transfer is running, the options stay locked until the
            // completed event re-enables them.
            if (workerFragment.isTransferringAppFiles()) {
                setExternalStorageEnabled(false);
                storageOptionHelper.showTransferInProgressMessage(parentView);
            }
        }
    }

    private void setExternalStorageEnabled(boolean enabled) {
        externalStoragePref.setEnabled(enabled);
        transferContentPref.setEnabled(enabled);
    }

    private void configureAppUUIDInfo() {
        Preference applicationUUIDPref = findPreference(getString(R.string.application_uuid_key_name));
        SpannableString processedUUID = new SpannableString(getUUID());
        // The span covers the whole identifier, from 0 to its length.
        processedUUID.setSpan(new UnderlineSpan(), 0, processedUUID.length(), 0);

        Objects.requireNonNull(applicationUUIDPref).setSummary(processedUUID);
        applicationUUIDPref.setOnPreferenceClickListener(onPreferenceClickListener);
    }

    private String getUUID() {
        // Reads ANDROID_ID from Settings.Secure. The same value is shown underlined as the summary
        // and copied to the clipboard on click.
        return Settings.Secure.getString(requireContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The check runs on every start, so a change the user made to system notification
        // permission while the screen was hidden is reflected in the switch.
        configureActivatePushOption();
    }

    private void configureActivatePushOption() {
        if (isNotificationDisabledFromSystem()) {
            activatePushPref.setChecked(false);
        }
    }

    private boolean isNotificationDisabledFromSystem() {
        // Reports notifications as enabled when the fragment is detached, so callers then take no
        // action.
        if (getContext() != null) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(requireContext());
            return !notificationManagerCompat.areNotificationsEnabled();
        } else {
            return false;
        }
    }

    private void displayAuthoriseNotificationDialog() {
        MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(requireContext()).withTitle(getString(R.string.app_name))
                .withMessage(getString(R.string.authorise_notification));

        // The positive button opens the system notification settings page for this package. The
        // package is passed as EXTRA_APP_PACKAGE from API 26, and as app_package plus app_uid
        // below that.
        dialogBuilder.setPositiveButton(R.string.activate, () -> {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {  // for 26 api and above
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireActivity().getPackageName());
            } else {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", requireActivity().getPackageName());
                intent.putExtra("app_uid", requireActivity().getApplicationInfo().uid);
            }

            startActivity(intent);
        });

        dialogBuilder.setNegativeButton(R.string.cancel);

        dialogBuilder.build().showDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWorkerEventReceived(WorkerEvent workerEvent) {
        if (TextUtils.equals(workerEvent.getTaskId(), TRANSFER_STARTED_TASK_ID)) {
            setExternalStorageEnabled(false);

        } else if (TextUtils.equals(workerEvent.getTaskId(), TRANSFER_COMPLETED_TASK_ID)) {
            setExternalStorageEnabled(true);
            storageOptionHelper.handleContentTransferCompletion(parentView);
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (TextUtils.equals(key, ACTIVATE_PUSH)) {
            // Forcing the switch off writes the preference again and re-enters this handler once.
            // On that second entry setChecked(false) changes nothing, so there is no loop.
            if (isNotificationDisabledFromSystem()) {
                activatePushPref.setChecked(false);
            } else {
                // The default of true means a missing value counts as push enabled. PUSH_DISABLED
                // holds the inverse of the stored switch.
                AppParameters.PUSH_DISABLED = !sharedPreferences.getBoolean(key, true);

                AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("état_activation_push", AppParameters.PUSH_DISABLED ? "desactivé" : "activé");

                EventBus.getDefault().post(new PushActivationEvent());
            }

        } else if (TextUtils.equals(key, WIFI_ONLY)) {
            // A missing value counts as Wi-Fi-only being off.
            AppParameters.DOWNLOAD_ON_WIFI_ONLY = sharedPreferences.getBoolean(key, false);

        } else if (TextUtils.equals(key, EXTERNAL_STORAGE)) {
            updateExternalStorageOption();
        }
    }

    /**
     * The order matters: the file paths are recomputed, the worker then resolves the issue path
     * against them, the library map is refreshed in the background, and finally the transfer
     * summary is updated for the new switch state.
     */
    private void updateExternalStorageOption() {
        GenericMagDataHolder.getSharedInstance().setupFilePaths();
        workerFragment.resolveIssueFilePath();
        workerFragment.launchBackgroundTask("refresh_library_task", () -> LocalStorageManager.getLocalStorageManagerSharedInstance().refreshStoredIssuesMap());
        setTransferContentActionMessage();
    }

    private void setTransferContentActionMessage() {
        // The value is read from the stored preference rather than from the switch widget, so it
        // reflects what onSharedPreferenceChanged just saw.
        externalStorageActivated = userPrefs.getBoolean(EXTERNAL_STORAGE, false);
        transferContentPref.setSummary(externalStorageActivated ? R.string.move_to_external_storage : R.string.move_to_internal_storage);
    }
}
