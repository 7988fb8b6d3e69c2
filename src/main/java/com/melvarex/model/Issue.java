/*
 * Holds one magazine issue as read from a JSON object: identity, dates, purchase type, cover and
 * downloadable-part URLs, preview settings, reader options and nested supplement issues.
 * fillObjectFromJSON fills the fields, and parseToJSON writes them back under the same keys so the
 * result can be fed back to fillObjectFromJSON. parseToJSON leaves out values that parse back to
 * their defaults. Preview pages, preview duration and in-reader search combine the per-issue
 * values with app-wide settings in AppParameters each time they are read. The download queue is
 * built by addPartToBeDownloaded, whose ALL expansion depends on the has-flags set while parsing,
 * so the queue should be filled after fillObjectFromJSON. Issues compare and count as nil by
 * contentId alone.
 */
package com.melvarex.model;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model class corresponding to a magazine issue
 */
public class Issue implements JSONParcelable, NullObject {
    /**
     * Raw date string from the JSON; publicationTimestamp is derived from it through
     * Utils.getTimestampFromDateString, and that timestamp also supplies the fallback issue name.
     */
    public String publicationDate;
    public long issueTimestamp;
    public String productId;
    public long publicationTimestamp;
    public String contentId;
    /**
     * Read from the JSON key "code" and written back only when non-empty.
     */
    public String idForPublisher;
    public String issueName;
    /**
     * True when the JSON has no "enabled" key; otherwise true only for the integer 1.
     */
    public boolean isEnabled;
    public int pageCount;
    public long coverTimestamp;
    /**
     * isFree and isNotPurchasable come from the productType values "free" and "none"; parsing only
     * ever sets them to true, never back to false.
     */
    public boolean isFree;
    public boolean isNotPurchasable;
    public boolean isSupplement;
    public String parentContentId;
    public boolean isLiberated;
    /**
     * MANAGED unless productType is "consumable"; "free" and "none" leave it MANAGED and raise a
     * flag instead.
     */
    public PurchaseItemType purchaseItemType;
    public String coverURL;
    public String coverSpareURL;
    public String coverHDURL;
    public String coverHDSpareURL;
    public String pdfURL;
    public String pdfSpareURL;
    public String tableOfContentsURL;
    public String tableOfContentsSpareURL;
    public String enrichmentURL;
    public String enrichmentSpareURL;
    public String indexesURL;
    public String indexesSpareURL;
    public String reflowURL;
    public String reflowSpareURL;
    public long pdfTimestamp;
    public long tableOfContentsTimestamp;
    public long enrichmentTimestamp;
    public long reflowTimestamp;
    public long indexesTimestamp;
    /**
     * Built as contentId plus ".pdf", so contentId "x12" gives "x12.pdf"; like the other file
     * names it is not written to JSON but rebuilt on each parse.
     */
    public String pdfName;
    public String pdfOriginalFileName;
    public String tableOfContentsFileName;
    public String enrichmentFileName;
    public String indexesFileName;
    public String reflowFileName;
    /**
     * A size above zero marks a part as present: only then does parsing read that part's URLs,
     * time and file name and set its has-flag. The PDF has no flag, so pdfSize itself serves.
     */
    public long pdfSize;
    public long tableOfContentsSize;
    public long enrichmentSize;
    public long indexesSize;
    public long reflowSize;
    public boolean hasTableOfContents;
    public boolean hasIndexes;
    public boolean hasEnrichment;
    public boolean hasReflow;
    public String pdfDecryptionKey;

    /**
     * Extra product ids from "legacyProductIds", returned after productId by getAllProductIds.
     */
    private final List<String> legacyProductIds = new ArrayList<>();
    /**
     * Preview pages exactly as listed in the JSON; callers get them filtered through
     * getExtractPagesList.
     */
    private final List<Integer> extractPagesList = new ArrayList<>();
    /**
     * Ordered download queue; the single-part path of addPartToBeDownloaded never adds a part
     * twice.
     */
    private final List<PartToDownload> partsToDownload = new ArrayList<>();
    private final List<Issue> supplementsList = new ArrayList<>();
    /**
     * Reader options copied from selected top-level JSON keys, holding only non-empty values.
     */
    private final Map<String, String> readerPropertiesMap = new HashMap<>();

    /**
     * Raw JSON value, 0 when the key is missing; getPreviewDurationInSeconds decides how it is
     * used.
     */
    private int previewDurationInSeconds;
    /**
     * Null until fillObjectFromJSON runs, which always sets one of the three states.
     */
    private SearchActivationState searchActivationState;

    /**
     * Returns a new list with productId first, then the legacy ids in JSON order; productId is
     * added unconditionally, whatever its value.
     */
    public List<String> getAllProductIds() {
        final List<String> productIdsList = new ArrayList<>();
        productIdsList.add(productId);
        productIdsList.addAll(legacyProductIds);
        return productIdsList;
    }

    /**
     * AppParameters.ISSUE_FILES_PATH joined to contentId with the platform separator, so base
     * "/files" and contentId "abc" give "/files/abc".
     */
    public String getLocalStoragePath() {
        return AppParameters.ISSUE_FILES_PATH + File.separator + contentId;
    }

    /**
     * The no-preview mode and both page-based modes give 0. The content-only duration mode returns
     * the JSON value as is, 0 included. Any other mode replaces a value of 0 or less with
     * DEFAULT_PREVIEW_DURATION_IN_SECONDS, so 0 gives the default and 45 gives 45.
     */
    public int getPreviewDurationInSeconds() {
        if ((AppParameters.PREVIEW_MODE == PreviewMode.NONE) || (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE) || (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE_FROM_CONTENT_ONLY)) {
            return 0;
        } else if (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY) {
            return previewDurationInSeconds;
        } else {
            return (previewDurationInSeconds <= 0) ? AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS : previewDurationInSeconds;
        }
    }

    /**
     * The no-preview mode and both duration-based modes give an empty list. The content-only page
     * mode uses only the JSON pages; any other page mode falls back to DEFAULT_PREVIEW_PAGES, or
     * to nothing, when the issue lists no pages.
     */
    public List<Integer> getExtractPagesList() {
        if ((AppParameters.PREVIEW_MODE == PreviewMode.NONE) || (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION) || (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_DURATION_FROM_CONTENT_ONLY)) {
            return new ArrayList<>();
        } else {
            final List<Integer> intermediatePagesList;
            if (AppParameters.PREVIEW_MODE == PreviewMode.PREVIEW_BY_PAGE_FROM_CONTENT_ONLY) {
                intermediatePagesList = extractPagesList;
            } else {
                if (!extractPagesList.isEmpty()) {
                    intermediatePagesList = extractPagesList;
                } else {
                    intermediatePagesList = AppParameters.DEFAULT_PREVIEW_PAGES != null ? AppParameters.DEFAULT_PREVIEW_PAGES : new ArrayList<Integer>();
                }
            }
            // Filtering a copy keeps extractPagesList and the shared default list unchanged.
            final List<Integer> result = new ArrayList<>(intermediatePagesList);

            // Drops pages past the issue's page count: pages [1, 2, 50] with pageCount 40 give [1,
            // 2]. With pageCount 0, as when "pagesCount" is missing, every positive page is
            // dropped.
            final Iterator<Integer> iter = result.iterator();
            while (iter.hasNext()) {
                if (iter.next() > pageCount) {
                    iter.remove();
                }
            }
            return result;
        }
    }

    /**
     * An explicit per-issue state wins. Otherwise, including while searchActivationState is still
     * null before parsing, search is on whenever the app-wide SEARCH_MODE is anything but NONE.
     */
    public boolean isInReaderSearchEnabled() {
        if (this.searchActivationState == SearchActivationState.ENABLED) {
            return true;
        } else if (this.searchActivationState == SearchActivationState.DISABLED) {
            return false;
        } else {
            return AppParameters.SEARCH_MODE != SearchMode.NONE;
        }
    }

    /**
     * Returns the live list, so changes made by callers show up in parseToJSON.
     */
    public List<Issue> getSupplementsList() {
        return this.supplementsList;
    }

    /**
     * ALL replaces the queue with DOCUMENT plus each optional part whose has-flag is set, and ALL
     * itself is not stored. Any other part is appended only if absent, keeping first-added order,
     * so adding INDEXES twice leaves one entry.
     */
    public void addPartToBeDownloaded(final PartToDownload part) {
        if (part == PartToDownload.ALL) {
            if (!partsToDownload.isEmpty()) {
                partsToDownload.clear();
            }
            partsToDownload.add(PartToDownload.DOCUMENT);
            if (this.hasIndexes) {
                partsToDownload.add(PartToDownload.INDEXES);
            }
            if (this.hasEnrichment) {
                partsToDownload.add(PartToDownload.ENRICHMENT);
            }
            if (this.hasReflow) {
                partsToDownload.add(PartToDownload.REFLOW);
            }
        } else {
            if (!partsToDownload.contains(part)) {
                partsToDownload.add(part);
            }
        }
    }

    public boolean isPartGoingToBeDownloaded(final PartToDownload part) {
        return partsToDownload.contains(part);
    }

    public boolean hasPartsToBeDownloaded() {
        return !partsToDownload.isEmpty();
    }

    public void clearToBeDownloadedParts() {
        partsToDownload.clear();
    }

    /**
     * Returns the live map that parseToJSON writes back.
     */
    public Map<String, String> getReaderProperties() {
        return readerPropertiesMap;
    }

    /**
     * Fields are filled top to bottom, so productType, which may set isFree, is read before the
     * supplements that inherit isFree from their parent.
     */
    @Override
    public void fillObjectFromJSON(final JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when "contentId" is missing, aborting the parse; almost
        // every other key goes through optString, optInt or optLong, which give "" or 0 when the
        // key is absent.
        this.contentId = jsonObject.getString("contentId");
        this.idForPublisher = jsonObject.optString("code");
        this.publicationDate = jsonObject.optString("publicationDate");
        this.publicationTimestamp = Utils.getTimestampFromDateString(this.publicationDate);
        this.issueName = jsonObject.optString("name");
        // A missing or empty name falls back to the formatted publication timestamp.
        if (Utils.isEmptyString(this.issueName)) {
            this.issueName = Utils.timestampToDateString(publicationTimestamp);
        }
        if (jsonObject.has("enabled")) {
            // Any value other than 1, such as 0 or 2, disables the issue.
            this.isEnabled = jsonObject.getInt("enabled") == 1;
        } else {
            this.isEnabled = true;
        }
        this.pageCount = jsonObject.optInt("pagesCount");
        this.previewDurationInSeconds = jsonObject.optInt("previewDurationInSeconds");
        // Pages are appended to whatever the list already holds; unlike legacyProductIds, it is
        // not cleared first.
        if ((jsonObject.has("previewPages")) && (!jsonObject.isNull("previewPages"))) {
            final JSONArray jsonArray = jsonObject.getJSONArray("previewPages");
            for (int i = 0; i < jsonArray.length(); i++) {
                extractPagesList.add(jsonArray.getInt(i));
            }
        }
        // A missing key yields "", which fromString maps to DEFAULT.
        this.searchActivationState = SearchActivationState.fromString(jsonObject.optString("searchActivationStatus"));
        this.issueTimestamp = jsonObject.optLong("timestamp");
        this.productId = jsonObject.optString("productId");
        if ((jsonObject.has("legacyProductIds")) && (!jsonObject.isNull("legacyProductIds"))) {
            legacyProductIds.clear();
            final JSONArray jsonArray = jsonObject.getJSONArray("legacyProductIds");
            for (int i = 0; i < jsonArray.length(); i++) {
                legacyProductIds.add(jsonArray.getString(i));
            }
        }
        this.purchaseItemType = PurchaseItemType.MANAGED;
        // An unrecognised productType keeps MANAGED and raises neither flag.
        if (jsonObject.has("productType")) {
            final String productType = jsonObject.getString("productType");
            if (TextUtils.equals(productType, "consumable")) {
                purchaseItemType = PurchaseItemType.CONSUMABLE;
            } else if (TextUtils.equals(productType, "non-consumable")) {
                purchaseItemType = PurchaseItemType.MANAGED;
            } else if (TextUtils.equals(productType, "free")) {
                isFree = true;
            } else if (TextUtils.equals(productType, "none")) {
                isNotPurchasable = true;
            }
        }
        // Without the key, isLiberated keeps its previous value.
        if (jsonObject.has("isLiberated")) {
            this.isLiberated = jsonObject.optBoolean("isLiberated");
        }
        this.coverURL = jsonObject.optString("coverURL");
        this.coverSpareURL = jsonObject.optString("coverSpareURL");
        this.coverHDURL = jsonObject.optString("coverHDURL");
        this.coverHDSpareURL = jsonObject.optString("coverHDSpareURL");
        this.coverTimestamp = jsonObject.optLong("coverTimestamp");
        this.pdfSize = jsonObject.optLong("pdfFileSize");
        // With a size of 0 or a missing size, the document fields keep their previous values.
        if (this.pdfSize > 0) {
            this.pdfURL = jsonObject.optString("documentURL");
            this.pdfSpareURL = jsonObject.optString("documentSpareURL");
            this.pdfName = String.format("%s.pdf", contentId);
            // The original file name is derived from the document URL by URLUtil.guessFileName.
            this.pdfOriginalFileName = URLUtil.guessFileName(pdfURL, null, null);
            this.pdfTimestamp = jsonObject.optLong("pdfFileTime");
            this.pdfDecryptionKey = jsonObject.optString("pdfDecryptionKey");
        }
        this.tableOfContentsSize = jsonObject.optLong("summaryFileSize");
        if (this.tableOfContentsSize > 0) {
            this.tableOfContentsURL = jsonObject.optString("summaryURL");
            this.tableOfContentsSpareURL = jsonObject.optString("summarySpareURL");
            this.tableOfContentsFileName = URLUtil.guessFileName(tableOfContentsURL, null, null);
            this.tableOfContentsTimestamp = jsonObject.optLong("summaryFileTime");
            hasTableOfContents = true;
        }
        this.indexesSize = jsonObject.optLong("indexFileSize");
        if (this.indexesSize > 0) {
            this.indexesURL = jsonObject.optString("indexURL");
            this.indexesSpareURL = jsonObject.optString("indexSpareURL");
            this.indexesFileName = URLUtil.guessFileName(indexesURL, null, null);
            this.indexesTimestamp = jsonObject.optLong("indexFileTime");
            hasIndexes = true;
        }
        this.enrichmentSize = jsonObject.optLong("enrichmentFileSize");
        if (this.enrichmentSize > 0) {
            this.enrichmentURL = jsonObject.optString("enrichmentURL");
            this.enrichmentSpareURL = jsonObject.optString("enrichmentSpareURL");
            this.enrichmentFileName = URLUtil.guessFileName(enrichmentURL, null, null);
            this.enrichmentTimestamp = jsonObject.optLong("enrichmentFileTime");
            hasEnrichment = true;
        }
        this.reflowSize = jsonObject.optLong("reflowFileSize");
        if (this.reflowSize > 0) {
            this.reflowURL = jsonObject.optString("reflowURL");
            this.reflowSpareURL = jsonObject.optString("reflowSpareURL");
            this.reflowFileName = URLUtil.guessFileName(reflowURL, null, null);
            this.reflowTimestamp = jsonObject.optLong("reflowFileTime");
            hasReflow = true;
        }
        // isSupplement and parentContentId change only when their keys are present; for nested
        // supplements both are overwritten by the parent below.
        if (jsonObject.has("isSupplement")) {
            this.isSupplement = jsonObject.optBoolean("isSupplement");
        }
        if (jsonObject.has("parentContentId")) {
            this.parentContentId = jsonObject.optString("parentContentId");
        }
        // Each supplement is parsed recursively, together with its own supplements. A free parent
        // makes its supplements free, while a paid parent leaves each supplement's own value, and
        // isSupplement and parentContentId are forced whatever the supplement's JSON says.
        if ((jsonObject.has("supplements")) && (!jsonObject.isNull("supplements"))) {
            final JSONArray jsonArray = jsonObject.getJSONArray("supplements");
            for (int i = 0; i < jsonArray.length(); i++) {
                Issue issue = new Issue();
                issue.fillObjectFromJSON(jsonArray.getJSONObject(i));
                if (this.isFree) {
                    issue.isFree = true;
                }
                issue.isSupplement = true;
                issue.parentContentId = this.contentId;
                supplementsList.add(issue);
            }
        }
        if ((jsonObject.has("partsToDownload")) && (!jsonObject.isNull("partsToDownload"))) {
            partsToDownload.clear();
            final JSONArray jsonArray = jsonObject.getJSONArray("partsToDownload");
            for (int i = 0; i < jsonArray.length(); i++) {
                String partStringRepresentation = jsonArray.getString(i);
                // Maps the earlier spelling so stored queues still parse.
                if (TextUtils.equals(partStringRepresentation, "ENRICHEMENT")) {
                    partStringRepresentation = "ENRICHMENT"; // Old typo, for backward compatibility
                }
                // valueOf throws IllegalArgumentException for any other unknown name, aborting the
                // parse; "ALL" is accepted and stored as is.
                partsToDownload.add(PartToDownload.valueOf(partStringRepresentation));
            }
        }
        // Reader properties are rebuilt on every parse from the seven keys below.
        if (!readerPropertiesMap.isEmpty()) {
            readerPropertiesMap.clear();
        }
        addReaderProperty(jsonObject, "reflowType");
        addReaderProperty(jsonObject, "readerOrientation");
        addReaderProperty(jsonObject, "readingDirection");
        addReaderProperty(jsonObject, "zoomDisabled");
        addReaderProperty(jsonObject, "landscapeMode");
        addReaderProperty(jsonObject, "singlePageScaleMode");
        addReaderProperty(jsonObject, "pdfLinksColor");
    }

    /**
     * Skips values that Utils.isEmptyString rejects, so a missing key, which optString turns into
     * "", adds nothing.
     */
    private void addReaderProperty(final JSONObject jsonObject, final String key) {
        final String value = jsonObject.optString(key);
        if (!Utils.isEmptyString(value)) {
            readerPropertiesMap.put(key, value);
        }
    }

    /**
     * Omits values that parse back to their defaults, such as an empty code, pageCount 0, DEFAULT
     * search, or no legacy ids or supplements. Any JSONException is reported to analytics and
     * makes the whole result null, so callers must expect null.
     */
    @Override
    public JSONObject parseToJSON() {
        final JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("contentId", this.contentId);
            if (!Utils.isEmptyString(idForPublisher)) {
                jsonObject.put("code", this.idForPublisher);
            }
            jsonObject.put("publicationDate", this.publicationDate);
            jsonObject.put("name", this.issueName);
            // Written as 1 or 0 to match the integer test in fillObjectFromJSON.
            jsonObject.put("enabled", this.isEnabled ? 1 : 0);
            if (pageCount > 0) {
                jsonObject.put("pagesCount", this.pageCount);
            }
            if (previewDurationInSeconds > 0) {
                jsonObject.put("previewDurationInSeconds", this.previewDurationInSeconds);
            }
            if (!extractPagesList.isEmpty()) {
                final JSONArray jsonArray = new JSONArray();
                for (Integer page : extractPagesList) {
                    jsonArray.put(page);
                }
                jsonObject.put("previewPages", jsonArray);
            }
            // DEFAULT is left out, since a missing key parses back to DEFAULT.
            if (searchActivationState != SearchActivationState.DEFAULT) {
                jsonObject.put("searchActivationStatus", SearchActivationState.toString(searchActivationState));
            }
            jsonObject.put("timestamp", this.issueTimestamp);
            jsonObject.put("productId", this.productId);
            if (!legacyProductIds.isEmpty()) {
                final JSONArray jsonArray = new JSONArray();
                for (String key : legacyProductIds) {
                    jsonArray.put(key);
                }
                jsonObject.put("legacyProductIds", jsonArray);
            }
            // The flags take precedence over the purchase type: a free issue is written as "free"
            // although its purchaseItemType is MANAGED, and parsing "free" again sets isFree and
            // leaves MANAGED.
            if (this.isFree) {
                jsonObject.put("productType", "free");
            } else if (isNotPurchasable) {
                jsonObject.put("productType", "none");
            } else if (this.purchaseItemType == PurchaseItemType.MANAGED) {
                jsonObject.put("productType", "non-consumable");
            } else if (this.purchaseItemType == PurchaseItemType.CONSUMABLE) {
                jsonObject.put("productType", "consumable");
            }
            if (this.isLiberated) {
                jsonObject.put("isLiberated", true);
            }
            jsonObject.put("coverURL", this.coverURL);
            jsonObject.put("coverSpareURL", this.coverSpareURL);
            jsonObject.put("coverHDURL", this.coverHDURL);
            jsonObject.put("coverHDSpareURL", this.coverHDSpareURL);
            jsonObject.put("coverTimestamp", this.coverTimestamp);
            // Sizes are always written, even when 0, because the parser gates each part on them;
            // URLs and times follow only for positive sizes.
            jsonObject.put("pdfFileSize", this.pdfSize);
            if (this.pdfSize > 0) {
                jsonObject.put("documentURL", this.pdfURL);
                jsonObject.put("documentSpareURL", this.pdfSpareURL);
                jsonObject.put("pdfFileTime", this.pdfTimestamp);
                jsonObject.put("pdfDecryptionKey", this.pdfDecryptionKey);
            }
            jsonObject.put("summaryFileSize", this.tableOfContentsSize);
            if (this.tableOfContentsSize > 0) {
                jsonObject.put("summaryURL", this.tableOfContentsURL);
                jsonObject.put("summarySpareURL", this.tableOfContentsSpareURL);
                jsonObject.put("summaryFileTime", this.tableOfContentsTimestamp);
            }
            jsonObject.put("indexFileSize", this.indexesSize);
            if (this.indexesSize > 0) {
                jsonObject.put("indexURL", this.indexesURL);
                jsonObject.put("indexSpareURL", this.indexesSpareURL);
                jsonObject.put("indexFileTime", this.indexesTimestamp);
            }
            jsonObject.put("enrichmentFileSize", this.enrichmentSize);
            if (this.enrichmentSize > 0) {
                jsonObject.put("enrichmentURL", this.enrichmentURL);
                jsonObject.put("enrichmentSpareURL", this.enrichmentSpareURL);
                jsonObject.put("enrichmentFileTime", this.enrichmentTimestamp);
            }
            jsonObject.put("reflowFileSize", this.reflowSize);
            if (this.reflowSize > 0) {
                jsonObject.put("reflowURL", this.reflowURL);
                jsonObject.put("reflowSpareURL", this.reflowSpareURL);
                jsonObject.put("reflowFileTime", this.reflowTimestamp);
            }
            if (isSupplement) {
                jsonObject.put("isSupplement", true);
            }
            if (!Utils.isEmptyString(parentContentId)) {
                jsonObject.put("parentContentId", this.parentContentId);
            }
            if (!supplementsList.isEmpty()) {
                final JSONArray jsonArray = new JSONArray();
                for (Issue issue : supplementsList) {
                    // Each supplement is written in full, including its own supplements.
                    jsonArray.put(issue.parseToJSON());
                }
                jsonObject.put("supplements", jsonArray);
            }
            if (!partsToDownload.isEmpty()) {
                final JSONArray partsArray = new JSONArray();
                for (PartToDownload part : partsToDownload) {
                    // Enum names are written so that valueOf in fillObjectFromJSON reads them
                    // back.
                    partsArray.put(part.toString());
                }
                jsonObject.put("partsToDownload", partsArray);
            }
            // Reader properties are written back under their own JSON keys
            for (final Map.Entry<String, String> entry : readerPropertiesMap.entrySet()) {
                jsonObject.put(entry.getKey(), entry.getValue());
            }
            return jsonObject;
        } catch (JSONException e) {
            // Reports the error through the shared analytics instance before giving up on the
            // whole object.
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            return null;
        }
    }

    /**
     * Equal only to an object of exactly the same class with the same contentId, compared by
     * TextUtils.equals; every other field is ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (getClass() != o.getClass()) {
            return false;
        }
        return TextUtils.equals(((Issue) o).contentId, contentId);
    }

    /**
     * Nil when Utils.isEmptyString holds for contentId.
     */
    @Override
    public boolean isNil() {
        return Utils.isEmptyString(contentId);
    }

    /**
     * Per-issue search override read from "searchActivationStatus"; DEFAULT defers to the app-wide
     * SEARCH_MODE.
     */
    private enum SearchActivationState {
        ENABLED,
        DISABLED,
        DEFAULT;

        /**
         * Any string other than the two known values, including the "" from a missing key, gives
         * DEFAULT.
         */
        private static SearchActivationState fromString(final String value) {
            if (TextUtils.equals(value, "activated")) {
                return ENABLED;
            } else if (TextUtils.equals(value, "deactivated")) {
                return DISABLED;
            } else {
                return DEFAULT;
            }
        }

        /**
         * Reverse of fromString; DEFAULT gives "", which fromString maps back to DEFAULT.
         */
        private static String toString(final SearchActivationState searchActivationState) {
            switch (searchActivationState) {
                case ENABLED:
                    return "activated";
                case DISABLED:
                    return "deactivated";
                default:
                    return "";
            }
        }
    }

    /**
     * ALL is a request that addPartToBeDownloaded expands into concrete parts.
     */
    public enum PartToDownload {
        DOCUMENT, INDEXES, ENRICHMENT, REFLOW, ALL
    }
}
