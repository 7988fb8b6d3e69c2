/*
 * Tracks how much of each issue's timed preview has been used, keyed by content id, and stores
 * this in an encrypted private file. `loadData` reads the file asynchronously and rebuilds the
 * in-memory list, taking each preview's total length from the matching issue.
 * `startPreviewForContentId` runs a one-second `CountDownTimer` that advances the spent time.
 * `pausePreview` and `removePreviewForContentId` write the list back through `savePreviewsData`. A
 * single lazily created instance holds this state.
 */
package com.melvarex.helpers;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melvarex.model.Preview;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.vanlife.GenericMagDataHolder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewManager {
    public static final String PREVIEWS_FILE_NAME = "previews";
    public static final String PREVIEWS_LIST = "previewsList";
    private static final long UPDATE_PERIOD = 1000;
    private static PreviewManager previewManager;

    private final GenericMagDataHolder genericMagDataHolder;
    private final List<Preview> previewsList = new ArrayList<>();
    private CountDownTimer countDownTimer;
    /**
     * Keeps the whole JSON object read from disk, so saving rewrites only the previews list and
     * keeps any other top-level keys from the file.
     */
    private JSONObject rootJSONObject = new JSONObject();

    public static PreviewManager getPreviewManager() {
        if (previewManager == null) {
            previewManager = new PreviewManager();
        }
        return previewManager;
    }

    private PreviewManager() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    /**
     * `onFinished` runs after both a successful load and a JSON parse failure. In the failure case
     * the list keeps its previous contents.
     */
    public void loadData(Runnable onFinished) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(genericMagDataHolder, PreviewManager.PREVIEWS_FILE_NAME, encryptedString -> {
            try {
                rootJSONObject = new JSONObject(encryptedString);
                fillPreviewsMapFromJSON(rootJSONObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            onFinished.run();
        });
    }

    private void fillPreviewsMapFromJSON(JSONObject jsonObject) {
        // Rebuilds from scratch so reloading never duplicates entries.
        if (!previewsList.isEmpty()) {
            previewsList.clear();
        }
        try {
            JSONArray previewsJSONArray = jsonObject.getJSONArray(PREVIEWS_LIST);
            for (int i = 0; i < previewsJSONArray.length(); i++) {
                JSONObject obj = previewsJSONArray.getJSONObject(i);

                Preview preview = new Preview();
                preview.fillObjectFromJSON(obj);
                // The total length always comes from the issue, not the file, so a changed issue
                // duration applies on the next load.
                preview.initialPreviewDuration = genericMagDataHolder.getIssueByContentId(preview.contentId).getPreviewDurationInSeconds();
                previewsList.add(preview);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean previewSessionNotStartedYetForContentId(String contentId) {
        // Issues with a zero preview duration count as having no preview session to start.
        if (genericMagDataHolder.getIssueByContentId(contentId).getPreviewDurationInSeconds() == 0) {
            // No preview for this issue.
            return false;
        }
        Preview preview = getPreviewForContentId(contentId);
        // A content id with no stored preview gets a fresh `Preview`, so the result depends on
        // that object's default spent duration.
        return preview.spentPreviewDuration <= 0;
    }

    /**
     * Splits seconds into whole minutes and remaining seconds. For example, 125 gives {2, 5}.
     */
    public int[] getDurationInMinutesAndSeconds(int totalSeconds) {
        return new int[]{totalSeconds / 60, totalSeconds % 60};
    }

    public Preview getPreviewForContentId(String contentId) {
        for (Preview p : previewsList) {
            if (TextUtils.equals(p.contentId, contentId)) {
                return p;
            }
        }
        // The returned object is not added to the list, so changes made to it are not saved.
        return new Preview();
    }

    public void addPreviewForContentId(String contentId, int durationInSeconds) {
        Preview preview = new Preview(contentId, durationInSeconds);
        // Duplicates are judged by `Preview.equals`, so an existing matching entry is kept and the
        // new duration is ignored.
        if (!previewsList.contains(preview)) {
            previewsList.add(preview);
        }
    }

    public void startPreviewForContentId(String contentId, Runnable onTimerFinished) {
        final Preview preview = previewManager.getPreviewForContentId(contentId);
        // The timer only covers what is left. For example, an initial 300 s with 120 s spent gives
        // a 180 000 ms countdown.
        final long delta = preview.initialPreviewDuration - preview.spentPreviewDuration;

        countDownTimer = new CountDownTimer(delta * 1000, UPDATE_PERIOD) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Spent time is derived from the remaining time, not incremented. For example, 179
                // 500 ms left gives 300 - 179 = 121 s spent with an initial 300 s.
                preview.spentPreviewDuration = preview.initialPreviewDuration - millisUntilFinished / 1000;
            }

            @Override
            public void onFinish() {
                // Sets spent to the full length so later starts compute a delta of zero.
                preview.spentPreviewDuration = preview.initialPreviewDuration;
                if (onTimerFinished != null) {
                    onTimerFinished.run();
                }
            }
        };
        countDownTimer.start();
    }

    public void pausePreview() {
        // Saves before cancelling, so the file gets the spent time from the last tick.
        previewManager.savePreviewsData();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void removePreviewForContentId(String contentId) {
        Iterator<Preview> itr = previewsList.iterator();
        while (itr.hasNext()) {
            Preview p = itr.next();
            if (TextUtils.equals(p.contentId, contentId)) {
                // Only the first matching entry is removed, and the file is rewritten right away.
                itr.remove();
                savePreviewsData();
                break;
            }
        }
    }

    public void savePreviewsData() {
        String keysData = storePreviewsListToJSONObject().toString();
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(
                genericMagDataHolder, PREVIEWS_FILE_NAME, keysData, null);
    }

    private JSONObject storePreviewsListToJSONObject() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (Preview p : previewsList) {
                jsonArray.put(p.parseToJSON());
            }
            rootJSONObject.put(PREVIEWS_LIST, jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return rootJSONObject;
    }
}
