/*
 * Keeps the bookmark list in memory in a lazily created singleton and stores it in internal
 * storage as an encrypted JSON array. loadBookmarksFromStorage reads the file asynchronously and
 * replaces the list with the parsed entries, sorted by content id. It then runs the optional
 * callback. The add and remove methods change only the in-memory list, so changes reach storage
 * only when saveBookmarksData is called. The file name is chosen on each load and save from the
 * corporate session state, so a signed-in protected account reads and writes its own file.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvarex.model.Bookmark;
import com.melvarex.model.CorporateData;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksManager {
    private static BookmarksManager bookmarksManager;
    private final List<Bookmark> bookmarksList;

    private BookmarksManager() {
        bookmarksList = new ArrayList<>();
    }

    public static BookmarksManager getBookmarksManager() {
        if (bookmarksManager == null) {
            bookmarksManager = new BookmarksManager();
        }
        return bookmarksManager;
    }

    public void loadBookmarksFromStorage(@NonNull Context context,
                                         @Nullable final Runnable callback) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(context, getBookmarksFileName(), result -> {
            try {
                // When the read result counts as empty, the list stays as it was and the callback
                // is not run. The same holds if the text is not a JSON array.
                if (Utils.isEmptyString(result)) { return; }
                JSONArray bookmarksJSONArray = new JSONArray(result);
                fillBookmarksListFromJSON(bookmarksJSONArray);
                if (callback != null) {
                    callback.run();
                }
            } catch (JSONException e) {
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        });
    }

    private String getBookmarksFileName() {
        CorporateData corporateData = SecureDataHandler.getSecureDataHandler().getCorporateData();
        CorporateData.CorporateAccount signedInCorporateAccount = corporateData.getSignedInCorporateAccount();
        // The account file is "bookmarks_" followed by the MD5 of the lower-cased login, so the
        // logins "User" and "user" share one file; every other case uses "bookmarks".
        if (corporateData.isSessionProtectionEnabled() && signedInCorporateAccount.isAccountSignedIn()) {
            return String.format("bookmarks_%s", Utils.md5(signedInCorporateAccount.getCorporateLogin().toLowerCase()));
        }
        return "bookmarks";
    }

    /**
     * Returns a new list, so changes to it do not affect the stored bookmarks. TextUtils.equals
     * treats two nulls as equal, so a null id matches bookmarks whose contentId is null.
     */
    public List<Bookmark> getBookmarksListForContentId(String contentId) {
        List<Bookmark> selectedBookmarksList = new ArrayList<>();
        for (Bookmark bookmark : bookmarksList) {
            if (TextUtils.equals(contentId, bookmark.contentId)) {
                selectedBookmarksList.add(bookmark);
            }
        }

        return selectedBookmarksList;
    }

    /**
     * Removes every bookmark with a matching id, not just the first, and returns true if at least
     * one was removed.
     */
    public boolean removeBookmarksForContentId(String contentId) {
        boolean isFragmentPresent = false;
        Iterator<Bookmark> iterator = bookmarksList.iterator();
        while (iterator.hasNext()) {
            Bookmark bookmark = iterator.next();
            if (TextUtils.equals(contentId, bookmark.contentId)) {
                iterator.remove();
                isFragmentPresent = true;
            }
        }

        return isFragmentPresent;
    }

    /**
     * This is the live list rather than a copy, so any change a caller makes to it changes the
     * manager's state too.
     */
    public List<Bookmark> getBookmarksList() {
        return bookmarksList;
    }

    public void addBookmark(Bookmark bookmark) {
        bookmarksList.add(bookmark);
    }

    /**
     * Like any ArrayList index removal, this throws for a position outside 0 to size - 1.
     */
    public void removeBookmarkAtPosition(int position) {
        bookmarksList.remove(position);
    }

    public void clearAllBookmarks() {
        if (!bookmarksList.isEmpty()) {
            bookmarksList.clear();
        }
    }

    /**
     * The list is cleared first, so loading replaces the old list rather than merging with it. If
     * one entry fails to parse, the entries read before it stay in the list unsorted. Because the
     * exception is caught here, the load callback still runs.
     */
    private void fillBookmarksListFromJSON(JSONArray bookmarksJSONArray) {
        if (!bookmarksList.isEmpty()) {
            bookmarksList.clear();
        }
        try {
            for (int i = 0; i < bookmarksJSONArray.length(); i++) {
                JSONObject bookmarkJSONObject = bookmarksJSONArray.getJSONObject(i);
                Bookmark bookmark = new Bookmark();
                bookmark.fillObjectFromJSON(bookmarkJSONObject);
                bookmarksList.add(bookmark);
            }
            Collections.sort(bookmarksList, (b1, b2) -> b1.contentId.compareTo(b2.contentId));
        } catch (JSONException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    public void saveBookmarksData(Context context) {
        // The JSON text is built on the calling thread from the list as it is now; only the
        // encryption and write run asynchronously.
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(context, getBookmarksFileName(), storeBookmarksListToJSONObject().toString(), null);
    }

    private JSONArray storeBookmarksListToJSONObject() {
        JSONArray bookmarksJSONArray = new JSONArray();
        for (Bookmark bookmark : bookmarksList) {
            bookmarksJSONArray.put(bookmark.parseToJSON());
        }
        return bookmarksJSONArray;
    }
}
