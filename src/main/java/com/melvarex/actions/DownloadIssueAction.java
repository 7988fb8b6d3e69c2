/*
 * Starts the download of one issue. If downloads are limited to Wi-Fi and Wi-Fi is not connected,
 * it shows a dialog instead, and the dialog's OK button opens the settings view through
 * UIActionManager.
 */
package com.melvarex.actions;

import android.content.Context;

import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

public class DownloadIssueAction {

    public static void execute(Context context, Issue issue) {
        // A nil issue is ignored, so nothing is downloaded and no dialog is shown.
        if(issue.isNil()){
            return;
        }

        if(AppParameters.DOWNLOAD_ON_WIFI_ONLY && !Utils.isWifiConnected(context)){
            new MaterialDialog.MaterialDialogBuilder(context)
                    .withTitle(context.getString(R.string.wifi_only_popup_title))
                    .withMessage(context.getString(R.string.wifi_only_popup_message))
                    .setPositiveButton(R.string.ok, () -> UIActionManager.performUIAction(context, new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW)))
                    .setNegativeButton(R.string.cancel)
                    .build()
                    .showDialog();
        }else {
            // The download is handed to the shared instance returned by getDownloadManager.
            DownloadManager downloadManager = DownloadManager.getDownloadManager();
            downloadManager.downloadIssue(issue);
        }
    }
}
