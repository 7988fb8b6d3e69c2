package com.melvarex.helpers;

import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.JSONParcelable;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the purchase and ownership state: managed items, store subscriptions, the editor
 * subscription, owned ids, prices and trial periods. It is persisted in the encrypted internal
 * file "app_data", and its base context is the shared GenericMagDataHolder.
 */
public class SecureDataHandler extends ContextWrapper {

    private static final String SECURE_FILE_NAME = "app_data";
    private static SecureDataHandler secureDataHandler;
    private final SecureData secureData;
    private final GenericMagDataHolder genericMagDataHolder;

    /**
     * Created on the first call; every later call returns the same instance, so all callers share
     * one SecureData.
     */
    public static SecureDataHandler getSecureDataHandler() {
        if (secureDataHandler == null) {
            secureDataHandler = new SecureDataHandler();
        }
        return secureDataHandler;
    }

    private SecureDataHandler() {
        super(GenericMagDataHolder.getSharedInstance());
        secureData = new SecureData();
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    /**
     * Reads the file asynchronously and merges it into the current state, because
     * fillObjectFromJSON adds to the existing lists and maps without clearing them. An empty or
     * missing file leaves the defaults in place.
     */
    public void loadData(final Runnable runnable) {
        GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(getBaseContext(), SECURE_FILE_NAME, encryptedFileContent -> {
            try {
                if (!Utils.isEmptyString(encryptedFileContent)) {
                    JSONObject loadedSecureDataInJSONFormat = new JSONObject(encryptedFileContent);
                    secureData.fillObjectFromJSON(loadedSecureDataInJSONFormat);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs whether the content was empty, parsed or rejected as invalid JSON, so callers
            // always get to continue.
            runnable.run();
        });
    }

    /**
     * Checks if the issue is owned by the user :
     * <br/>
     * 1- If the app or the device is free, the issue is owned by default
     * 2- If the issue is marked as free or is offered, it is owned by default
     * 3- If it is published during the active store subscription, it is owned (and added to the owned item ids)
     * 4- If it is an editor's issue and it was published during the editor subscription, it is owned
     * 5- If it is a managed or consumable product, check if it was already paid
     *
     * @param issue the issue to be checked
     * @return true if the issue must be displayed unlocked for the user and false otherwise
     */
    public boolean isIssueOwned(Issue issue) {
        // These flags settle ownership before any purchase data is consulted.
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE || issue.isFree || genericMagDataHolder.isContentIdOffered(issue.contentId)) {
            return true;
        }

        // A supplement has no ownership of its own; it follows its parent, and the check climbs
        // further when the parent is itself a supplement.
        if (issue.isSupplement) {
            Issue parentIssue = genericMagDataHolder.getIssueByContentId(issue.parentContentId);
            return isIssueOwned(parentIssue);
        }

        // If the issue is managed, it is owned when any of its product ids was bought
        boolean isIssueManaged = issue.purchaseItemType == PurchaseItemType.MANAGED;
        // Collections.disjoint makes this true when at least one product id matches, despite the
        // variable name.
        boolean areAllProductIdsPaid = isIssueManaged && areProductIdsPurchased(issue.getAllProductIds());
        if (areAllProductIdsPaid) {
            return true;
        }

        // Check the editor's subscription  to see if the requested publication date was subscribed
        IssueRubric issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);

        // Editor access counts either by the rubric's date window or by explicit delivery of this
        // content id. Neither counts unless the user is connected to an editor.
        boolean isPublicationDateDuringEditorSubscription = secureData.editorSubscription.isDateWithinEditorSubscriptionPeriod(issueRubric.getRubricId(), issue.publicationDate);

        boolean isContentDeliveredByEditorSubscription = secureData.editorSubscription.isContentDeliveredByEditorSubscription(issue.contentId);
        boolean isContentDateDuringEditorSubscription = isPublicationDateDuringEditorSubscription || isContentDeliveredByEditorSubscription;

        if (secureData.editorSubscription.isConnectedToEditor() && isContentDateDuringEditorSubscription) {
            // Store issue as liberated for usage in the application
            issue.isLiberated = true;
            return true;
        }

        // Check the store subscription to see if the requested publication date was subscribed

        boolean isPublicationDateDuringStoreSubscription = isPublicationDateDuringStoreSubscription(issueRubric.getRubricId(), issue.publicationDate);

        // A covering store subscription also records the content id as owned, so the issue stays
        // owned through isItemIdOwned after the subscription ends. Nothing is saved until saveData
        // is called.
        if (isPublicationDateDuringStoreSubscription) {
            issue.isLiberated = true;
            // Do not register the owned item when registered purchases are ignored
            if (!AppParameters.IGNORE_REGISTERED_PURCHASES) {
                addOwnedItemId(issue.contentId);
            }
            return true;
        }

        // Then check if the requested issue is already liberated and downloaded
        boolean isIssueLiberatedAndDownloaded = issue.isLiberated && LocalStorageManager.getLocalStorageManagerSharedInstance().isIssueOnStorage(issue);
        // Covers issues unlocked earlier through a subscription that no longer matches the date
        // but whose content is still on storage.
        if (isIssueLiberatedAndDownloaded) {
            return true;
        }

        // Finally check regular issues by searching for their content id among the owned content ids
        boolean isIssueOwned = isItemIdOwned(issue.contentId);
        return isIssueOwned;

    }

    /**
     * Basic implementation that works by checking if the article's publication date was subscribed
     * in the store's subscriptions
     *
     * @param rssFeedItem the rss feed item to be checked
     * @return true if the article must be displayed unlocked for the user and false otherwise
     */
    public boolean isArticleOwned(RssFeedItem rssFeedItem) {
        // Articles have no per-item free or offered flag, so only the app-wide flags unlock them
        // here.
        if (AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE) {
            return true;
        }

        /* If the user is connected to an editor, the current access is considered to be the editor's one */
        if (secureData.editorSubscription.isConnectedToEditor()) {
            return true;
        }

        // The date is formatted in the device's default time zone; Locale.US keeps the digits
        // ASCII. publishedOn is read as epoch milliseconds, so 0 gives "1970-01-01" in UTC.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String articlePublicationDate = dateFormat.format(new Date(rssFeedItem.publishedOn));

        // Unlike issues, articles ignore rubrics: any stored offer whose period covers the date
        // unlocks them.
        for (PurchasedSubscriptionOffer purchasedSubscriptionOffer : secureData.purchasedSubscriptionOfferList) {
            if (purchasedSubscriptionOffer.isPublicationDateDuringSubscription(articlePublicationDate)) {
                return true;
            }
        }

        return isItemIdOwned(rssFeedItem.getRssItemId());

    }

    public EditorSubscription getActiveEditorSubscription() {
        return secureData.editorSubscription;
    }

    public CorporateData getCorporateData() {
        return secureData.corporateData;
    }

    /**
     * Requires the subscription to include the rubric and one of its offers to be purchased. The
     * lookup returns an empty placeholder when the product was not bought, which is why isNil is
     * checked.
     */
    private boolean isPublicationDateDuringStoreSubscription(String contentRubricId, String publicationDate) {
        for (StoreSubscription storeSubscription : genericMagDataHolder.getStoreSubscriptions()) {
            for (StoreSubscription.StoreSubscriptionOffer esubscriptionOffer : storeSubscription.storeSubscriptionOfferList) {
                PurchasedSubscriptionOffer purchasedSubscriptionOffer = getPurchasedSubscriptionOfferByProductId(esubscriptionOffer.productId);

                if (storeSubscription.isRubricIncluded(contentRubricId)
                        && !purchasedSubscriptionOffer.isNil()
                        && purchasedSubscriptionOffer.isPublicationDateDuringSubscription(publicationDate)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean addPricesToMap(Map<String, String> pricesMap) {


        // Returns true only when an entry is new or its value differs, so callers can skip
        // saveData otherwise. Stored entries that are absent from the argument are kept.
        synchronized (this) {
            boolean hasPricesListChanged = false;

            for (Map.Entry<String, String> entry : pricesMap.entrySet()) {
                if (secureData.pricesMap.containsKey(entry.getKey())) {
                    // In some cases, the price is chaging, so we need either to add it or update it
                    // Do it only if it is really changing, to minimize unnecessary save/read
                    if (!TextUtils.equals(secureData.pricesMap.get(entry.getKey()), entry.getValue())) {
                        secureData.pricesMap.put(entry.getKey(), entry.getValue());
                        hasPricesListChanged = true;
                    }
                } else {
                    secureData.pricesMap.put(entry.getKey(), entry.getValue());
                    hasPricesListChanged = true;
                }
            }

            return hasPricesListChanged;
        }
    }

    /**
     * Returns an empty string for unknown products rather than null.
     */
    public String getPriceForProductId(String productId) {
        if (secureData.pricesMap.containsKey(productId)) {
            return secureData.pricesMap.get(productId);
        }
        return "";
    }

    /**
     * Follows the same rules as addPricesToMap: returns true only when a period was added or
     * changed, and existing entries are never removed.
     */
    public boolean addTrialPeriodsToMap(Map<String, Integer> trialPeriodsMap) {
        synchronized (this) {
            boolean hasTrialPeriodsChanged = false;

            for (Map.Entry<String, Integer> entry : trialPeriodsMap.entrySet()) {
                if (secureData.trialPeriodsMap.containsKey(entry.getKey())) {
                    // In some cases, the trial is changing, so we need either to add it or update it
                    // Do it only if it is really changing, to minimize unnecessary save/read
                    if (!secureData.trialPeriodsMap.get(entry.getKey()).equals(entry.getValue())) {
                        secureData.trialPeriodsMap.put(entry.getKey(), entry.getValue());
                        hasTrialPeriodsChanged = true;
                    }
                } else {
                    secureData.trialPeriodsMap.put(entry.getKey(), entry.getValue());
                    hasTrialPeriodsChanged = true;
                }
            }

            return hasTrialPeriodsChanged;
        }
    }

    /**
     * Returns 0 for products with no recorded trial period.
     */
    public int getTrialPeriodForProductId(String productId) {
        if (secureData.trialPeriodsMap.containsKey(productId)) {
            return secureData.trialPeriodsMap.get(productId);
        }
        return 0;
    }

    /**
     * Returns false and keeps the list when Utils.compareTwoStringLists reports both lists equal.
     * Otherwise the list is replaced entirely and true is returned.
     */
    public boolean addManagedItemsList(List<String> managedProductsIds) {
        if (Utils.compareTwoStringLists(secureData.managedItemList, managedProductsIds)) {
            return false;
        }

        // Clearing first drops ids that are no longer in the incoming list.
        clearAllManagedItems();
        secureData.managedItemList.addAll(managedProductsIds);
        return true;
    }

    /**
     * Duplicates are ignored.
     */
    public void addManagedItem(String contentId) {
        if (secureData.managedItemList.contains(contentId)) {
            return;
        }
        secureData.managedItemList.add(contentId);
    }

    /**
     * Returns the stored list itself, so changes made by the caller alter the stored state.
     */
    public List<String> getAllManagedItems() {
        return secureData.managedItemList;
    }

    private boolean areProductIdsPurchased(List<String> productsIds) {
        // An empty productsIds list never counts as purchased.
        return !java.util.Collections.disjoint(secureData.managedItemList, productsIds);
    }

    public void clearAllManagedItems() {
        if (!secureData.managedItemList.isEmpty()) {
            secureData.managedItemList.clear();
        }
    }

    /**
     * The former product's offer, if any, is dropped first. The new offer is then inserted before
     * any offer with the same product id; since lookups return the first match, the new one wins
     * while the older entry stays in the list.
     */
    public void addStorePurchasedSubscription(PurchasedSubscriptionOffer purchasedSubscriptionOffer) {

        // If the offer replaces a former subscription, remove the former one from the local cache
        if (!Utils.isEmptyString(purchasedSubscriptionOffer.getFormerProductId())) {
            PurchasedSubscriptionOffer formerOffer = getPurchasedSubscriptionOfferByProductId(purchasedSubscriptionOffer.getFormerProductId());
            secureData.purchasedSubscriptionOfferList.remove(formerOffer);
        }

        // This can be either a former subscription that is being refreshed (upgrade to more recent interval)
        // or a brand new subscriptionOffer
        // If there's an equivalent item in the list, insert the new one before it

        PurchasedSubscriptionOffer associatedPurchasedSubscriptionOffer = getPurchasedSubscriptionOfferByProductId(purchasedSubscriptionOffer.getProductId());
        if (associatedPurchasedSubscriptionOffer.isNil()) {
            // Add it only if it doesn't already exist
            secureData.purchasedSubscriptionOfferList.add(purchasedSubscriptionOffer);
        } else {
            secureData.purchasedSubscriptionOfferList.add(secureData.purchasedSubscriptionOfferList.indexOf(associatedPurchasedSubscriptionOffer), purchasedSubscriptionOffer);
        }

    }

    /**
     * Both lists are sorted in place, including the caller's list. When the sorted lists are
     * equal, each pair at the same index is also checked with hasSameDataAs, and any difference
     * still counts as a change.
     */
    public boolean addStorePurchasedSubscriptionList(List<PurchasedSubscriptionOffer> purchasedSubscriptionOfferList) {
        // Sort the former and current lists to compare them
        java.util.Collections.sort(purchasedSubscriptionOfferList);
        java.util.Collections.sort(secureData.purchasedSubscriptionOfferList);

        boolean hasPurchasedSubscriptionListChanged = true;

        if (secureData.purchasedSubscriptionOfferList.equals(purchasedSubscriptionOfferList)) {
            // Compare the data of the two lists to be sure if something was not different.
            // This change should also be taken into account by updating the local list
            hasPurchasedSubscriptionListChanged = false;
            for (int i = 0; i < purchasedSubscriptionOfferList.size(); i++) {
                PurchasedSubscriptionOffer purchasedSubscriptionOffer = purchasedSubscriptionOfferList.get(i);
                if (!purchasedSubscriptionOffer.hasSameDataAs(secureData.purchasedSubscriptionOfferList.get(i))) {
                    hasPurchasedSubscriptionListChanged = true;
                }
            }
        }

        // Save the new list if the new list isn't the same
        if (hasPurchasedSubscriptionListChanged) {
            // The field is final, so its contents are replaced through clear and addAll.
            clearPurchasedSubscriptionsHistory();
            secureData.purchasedSubscriptionOfferList.addAll(purchasedSubscriptionOfferList);
        }

        return hasPurchasedSubscriptionListChanged;

    }

    /**
     * True as soon as any stored offer is still valid; stored offers are not removed when they
     * expire.
     */
    public boolean hasActiveStoreSubscription() {
        for (PurchasedSubscriptionOffer purchasedSubscriptionOffer : secureData.purchasedSubscriptionOfferList) {
            if (purchasedSubscriptionOffer.isSubscriptionStillValid()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Never returns null. When nothing matches, a new empty offer comes back, which callers detect
     * with isNil.
     */
    public PurchasedSubscriptionOffer getPurchasedSubscriptionOfferByProductId(String productId) {
        for (PurchasedSubscriptionOffer purchasedSubscriptionOffer : secureData.purchasedSubscriptionOfferList) {
            if (TextUtils.equals(purchasedSubscriptionOffer.getProductId(), productId)) {
                return purchasedSubscriptionOffer;
            }
        }
        return new PurchasedSubscriptionOffer();
    }

    /**
     * Returns a copy, so changes made by the caller do not touch the stored list.
     */
    public List<PurchasedSubscriptionOffer> getAllPurchasedSubscriptions() {
        return new ArrayList<>(secureData.purchasedSubscriptionOfferList);
    }

    public void clearPurchasedSubscriptionsHistory() {
        if (!secureData.purchasedSubscriptionOfferList.isEmpty()) {
            secureData.purchasedSubscriptionOfferList.clear();
        }
    }

    private boolean isItemIdOwned(String itemId) {
        return secureData.ownedItemsIdsList.contains(itemId);
    }

    /**
     * Empty ids and duplicates are ignored. The change is only persisted by saveData.
     */
    public void addOwnedItemId(String itemId) {
        if (!Utils.isEmptyString(itemId) && !isItemIdOwned(itemId)) {
            secureData.ownedItemsIdsList.add(itemId);
        }
    }

    /**
     * Serializes the whole current state and writes it asynchronously, without a completion
     * callback.
     */
    public void saveData() {
        GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(getBaseContext(), SECURE_FILE_NAME, secureData.parseToJSON().toString(), null);
    }

    /**
     * Each collection is final and changed in place, so every holder of a returned reference sees
     * later updates.
     */
    private static class SecureData implements JSONParcelable {

        private final List<String> managedItemList;
        private final List<PurchasedSubscriptionOffer> purchasedSubscriptionOfferList;
        private final EditorSubscription editorSubscription;
        private final CorporateData corporateData;
        private final List<String> ownedItemsIdsList;
        private final Map<String, String> pricesMap;
        private final Map<String, Integer> trialPeriodsMap;

        SecureData() {
            managedItemList = new ArrayList<>();
            purchasedSubscriptionOfferList = new ArrayList<>();
            editorSubscription = new EditorSubscription();
            corporateData = new CorporateData();
            ownedItemsIdsList = new ArrayList<>();
            pricesMap = new HashMap<>();
            trialPeriodsMap = new HashMap<>();
        }

        @Override
        public void fillObjectFromJSON(JSONObject secureDataInJSONFormat) {
            // A single try covers every section. A malformed section stops loading of the sections
            // after it, while those already read are kept.
            try {

                // This key is only written while connected to an editor, so its absence leaves the
                // default subscription.
                if (secureDataInJSONFormat.has("editorSubscription")) {
                    JSONObject jsonObjectInJSONFormat = secureDataInJSONFormat.getJSONObject("editorSubscription");
                    editorSubscription.fillObjectFromJSON(jsonObjectInJSONFormat);
                }

                if (secureDataInJSONFormat.has("corporateData")) {
                    JSONObject jsonObjectInJSONFormat = secureDataInJSONFormat.getJSONObject("corporateData");
                    corporateData.fillObjectFromJSON(jsonObjectInJSONFormat);
                }

                // A key present with a JSON null value is skipped like a missing one.
                if (secureDataInJSONFormat.has("purchasedSubscriptionList") && !secureDataInJSONFormat.isNull("purchasedSubscriptionList")) {
                    JSONArray jsonArray = secureDataInJSONFormat.getJSONArray("purchasedSubscriptionList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject purchasedSubscriptionOfferInJSONFormat = jsonArray.getJSONObject(i);
                        PurchasedSubscriptionOffer purchasedSubscriptionOffer = new PurchasedSubscriptionOffer();
                        purchasedSubscriptionOffer.fillObjectFromJSON(purchasedSubscriptionOfferInJSONFormat);
                        purchasedSubscriptionOfferList.add(purchasedSubscriptionOffer);
                    }
                }

                // Ids already present are not added again, which avoids duplicates when loading
                // merges into existing data.
                if (secureDataInJSONFormat.has("managedItemList") && !secureDataInJSONFormat.isNull("managedItemList")) {
                    JSONArray jsonArray = secureDataInJSONFormat.getJSONArray("managedItemList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String contentId = jsonArray.getString(i);
                        if (!managedItemList.contains(contentId)) {
                            managedItemList.add(contentId);
                        }
                    }
                }

                // This key is only read, never written. Its ids are merged into the owned ids, so
                // the next save writes them under "ownedItemsIdsList".
                if (secureDataInJSONFormat.has("consumableIssuesList") && !secureDataInJSONFormat.isNull("consumableIssuesList")) {
                    JSONArray jsonArray = secureDataInJSONFormat.getJSONArray("consumableIssuesList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String contentId = jsonArray.getString(i);
                        if (!ownedItemsIdsList.contains(contentId)) {
                            ownedItemsIdsList.add(contentId);
                        }
                    }
                }

                // Fill the list of owned item ids
                if (secureDataInJSONFormat.has("ownedItemsIdsList") && !secureDataInJSONFormat.isNull("ownedItemsIdsList")) {
                    JSONArray jsonArray = secureDataInJSONFormat.getJSONArray("ownedItemsIdsList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String contentId = jsonArray.getString(i);
                        if (!ownedItemsIdsList.contains(contentId)) {
                            ownedItemsIdsList.add(contentId);
                        }
                    }
                }

                // Each element must hold both "productId" and "price"; a missing field throws and
                // ends loading at this point.
                if (secureDataInJSONFormat.has("pricesList") && !secureDataInJSONFormat.isNull("pricesList")) {
                    JSONArray jsonArray = secureDataInJSONFormat.getJSONArray("pricesList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        pricesMap.put(jsonObject.getString("productId"), jsonObject.getString("price"));
                    }
                }

                if (secureDataInJSONFormat.has("trialPeriodsList") && !secureDataInJSONFormat.isNull("trialPeriodsList")) {
                    JSONArray jsonArray = secureDataInJSONFormat.getJSONArray("trialPeriodsList");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        trialPeriodsMap.put(jsonObject.getString("productId"), jsonObject.getInt("period"));
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Empty collections are left out, and loading treats missing keys as empty. Returns null
         * when JSON building fails.
         */
        @Override
        public JSONObject parseToJSON() {
            JSONObject secureDataInJSONFormat = new JSONObject();
            try {

                if (editorSubscription.isConnectedToEditor()) {
                    secureDataInJSONFormat.put("editorSubscription", editorSubscription.parseToJSON());
                }

                secureDataInJSONFormat.put("corporateData", corporateData.parseToJSON());

                if (!purchasedSubscriptionOfferList.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    for (PurchasedSubscriptionOffer purchasedSubscriptionOffer : purchasedSubscriptionOfferList) {
                        jsonArray.put(purchasedSubscriptionOffer.parseToJSON());
                    }
                    secureDataInJSONFormat.put("purchasedSubscriptionList", jsonArray);
                }

                if (!managedItemList.isEmpty()) {
                    secureDataInJSONFormat.put("managedItemList", new JSONArray(managedItemList));
                }

                if (!ownedItemsIdsList.isEmpty()) {
                    secureDataInJSONFormat.put("ownedItemsIdsList", new JSONArray(ownedItemsIdsList));
                }

                // Save the prices, so that they can be used in offline mode

                if (!pricesMap.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    for (Map.Entry<String, String> entry : pricesMap.entrySet()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("productId", entry.getKey());
                        jsonObject.put("price", entry.getValue());
                        jsonArray.put(jsonObject);
                    }
                    secureDataInJSONFormat.put("pricesList", jsonArray);
                }

                if (!trialPeriodsMap.isEmpty()) {
                    JSONArray jsonArray = new JSONArray();
                    for (Map.Entry<String, Integer> entry : trialPeriodsMap.entrySet()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("productId", entry.getKey());
                        jsonObject.put("period", entry.getValue());
                        jsonArray.put(jsonObject);
                    }
                    secureDataInJSONFormat.put("trialPeriodsList", jsonArray);
                }

                return secureDataInJSONFormat;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
