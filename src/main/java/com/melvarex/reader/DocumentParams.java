/*
 * Holds one document's reader settings, which parseParametersFromBundle copies from a launch
 * Bundle into package-visible fields.
 */
package com.melvarex.reader;

import android.os.Bundle;
import android.text.TextUtils;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.viewer.controller.ReaderDataHolder;

public class DocumentParams {

    String issueContentId;
    ReadIssueAction.IssuePlayMode issuePlayMode;
    String idForPublisher;
    String issuePrice;
    String pdfDecryptionKey;
    ReaderDataHolder.ReaderOrientation readerOrientation;
    boolean isSearchEnabled;
    boolean documentHasIndexes;
    boolean hasTableOfContents;
    boolean reflowAvailable;

    /**
     * Missing boolean keys read as false, and missing string keys read as null.
     */
    void parseParametersFromBundle(final Bundle bundle) {
        issueContentId = bundle.getString("contentId");
        idForPublisher = bundle.getString("ID_FOR_PUBLISHER");
        // Enum valueOf throws if PLAY_MODE is absent or is not the exact name of a constant, so
        // the bundle must carry a valid mode.
        issuePlayMode = ReadIssueAction.IssuePlayMode.valueOf(bundle.getString("PLAY_MODE"));
        isSearchEnabled = bundle.getBoolean("SEARCH_ENABLED");
        issuePrice = bundle.getString("ISSUE_PRICE");
        pdfDecryptionKey = bundle.getString("PDF_DECRYPTION_KEY");
        documentHasIndexes = bundle.getBoolean("HAS_INDEXES");
        hasTableOfContents = bundle.getBoolean("HAS_TABLE_OF_CONTENTS");
        reflowAvailable = bundle.getBoolean("HAS_REFLOW");
        readerOrientation = parseReaderOrientationProperty(bundle);
    }

    /**
     * Maps "L" to landscape-only and "P" to portrait-only. TextUtils.equals accepts null, so a
     * missing key or any other value gives ALL_AVAILABLE.
     */
    private ReaderDataHolder.ReaderOrientation parseReaderOrientationProperty(final Bundle bundle) {
        final String orientation = bundle.getString("readerOrientation");
        if (TextUtils.equals(orientation, "L")) {
            return (ReaderDataHolder.ReaderOrientation.LANDSCAPE_ONLY);
        } else if (TextUtils.equals(orientation, "P")) {
            return (ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY);
        } else {
            return (ReaderDataHolder.ReaderOrientation.ALL_AVAILABLE);
        }
    }
}
