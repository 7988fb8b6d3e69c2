/*
 * Acts as a retained, headless coordinator that connects billing, local issue storage, web-service
 * loading, push tokens and interstitial ads to the app's event bus. Startup runs in a fixed order:
 * onCreate registers on the bus and attaches the billing callbacks, secure data loads, and only
 * then do billing setup and the init task run, resolving the issue path, refreshing the
 * stored-issue map, reading cached issues and finally starting the web-service chain on the main
 * looper. The first overview load after that runs one-time startup work, including a cached
 * purchase query whose inventory callbacks decide whether to restore purchase history. Purchase
 * and restore results update the secure data store and post unlock, billing and analytics events,
 * while bus subscribers react to login, push, purchase and download events.
 */
package com.melvarex.helpers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.os.HandlerCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.billing.AvailableForPurchaseItem;
import com.melvarex.billing.BillingInventoryCallback;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.BillingPurchaseCallback;
import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.billing.QueryDetailsCallback;
import com.melvarex.billing.RestorePurchaseCallback;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.PushTokenRefreshedEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.events.WorkerEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdParams;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.model.Issue;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Other code reaches the active instance through the static accessor; the instance the framework
 * creates replaces it in onCreate.
 */
public class WorkerFragment extends Fragment {
    private GenericMagDataHolder genericMagDataHolder;
    private SecureDataHandler secureDataHandler;
    private BillingManager billingManager;

    /**
     * Set to true by restorePurchasesHistory and set back to false by both restore callbacks, so
     * isBillingRestoring() reports whether a history query is still pending.
     */
    private boolean isBillingRestoring;
    private LocalStorageManager localStorageManager;
    private DataWebServicesHelper dataWebServicesHelper;

    private FCAdManager fcAdManager;
    private static WorkerFragment workerFragment;
    public static WorkerFragment getWorkerFragment() {
        if(workerFragment == null)
            workerFragment = new WorkerFragment();

        return workerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reassigning here makes the static accessor return the attached instance, including one
        // the framework recreates.
        workerFragment = this;
        EventBus.getDefault().register(this);
        // A retained fragment skips onDestroy and onCreate on configuration changes, so the
        // billing manager and bus registration survive rotation.
        setRetainInstance(true);

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // All four billing callbacks are attached before startBillingSetup runs inside the
        // loadData callback, so no billing result arrives without a handler.
        billingManager = new BillingManager(requireActivity());
        billingManager.setBillingInventoryCallback(billingInventoryCallback);
        billingManager.setQueryPricesCallback(queryDetailsCallback);
        billingManager.setBillingCallback(billingPurchaseCallback);
        billingManager.setRestorePurchaseCallback(restorePurchaseCallback);

        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Billing setup and init wait for secure data to load, because both read stored corporate
        // data, managed items and subscriptions from it.
        secureDataHandler.loadData(() -> {
            billingManager.startBillingSetup();
            performInitOperations();
        });

        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        dataWebServicesHelper = new DataWebServicesHelper(requireActivity());

        dataWebServicesHelper.setDataWebServicesHelperCallback(dataWebServicesHelperCallback);
    }

    /**
     * With session protection on and a signed-in account, issues live in a subfolder named by the
     * MD5 of the lowercased login, so each account gets its own folder and logins "Foo" and "foo"
     * share one; otherwise the base issue path is used.
     */
    public void resolveIssueFilePath() {
        CorporateData corporateData = secureDataHandler.getCorporateData();
        if (corporateData.isSessionProtectionEnabled() && !corporateData.getSignedInCorporateAccount().isNil())
            AppParameters.ISSUE_FILES_PATH = genericMagDataHolder.getIssueFilePath() + File.separator + Utils.md5(corporateData.getSignedInCorporateAccount().getCorporateLogin().toLowerCase());
        else
            AppParameters.ISSUE_FILES_PATH = genericMagDataHolder.getIssueFilePath();
    }

    /**
     * Runs inside a Utils.executeTask task and switches to the main looper only for the final
     * web-service call.
     */
    private void performInitOperations() {
        Utils.executeTask(() -> {

            final CorporateData corporateData = secureDataHandler.getCorporateData();
            // When auto-connect is off, corporate accounts are signed out at each start; downloads
            // are cancelled only when signOutAllCorporateAccounts returns true.
            if (!corporateData.isAutoConnectEnabled()) {
                if (corporateData.signOutAllCorporateAccounts()) {
                    DownloadManager.getDownloadManager().cancelAllDownloads();
                }
            }

            // The path is resolved after the sign-out step because sign-out decides whether the
            // per-account subfolder applies, and the map refresh then reads from that path.
            resolveIssueFilePath();
            localStorageManager.refreshStoredIssuesMap(); // refresh local map after computing IssueFilePath

            // On the first run of a new version the cached web data is reset before the local list
            // is filled.
            boolean first_run = genericMagDataHolder.isFirstRunForCurrentVersionNumber();
            if (first_run)
                dataWebServicesHelper.resetAppCachedData();

            fillIssueListWithLocalData();

            Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
            mainHandler.post(() -> launchDataWebServicesCalls(false));

        });
    }

    /**
     * Reads the encrypted "content_list" file and rebuilds issues into the data holder; a missing
     * or empty file adds nothing.
     */
    private void fillIssueListWithLocalData() {
        String contentListContent = GenericFileUtils.readEncryptedFileFromInternalStorage(genericMagDataHolder, "content_list");

        if (!Utils.isEmptyString(contentListContent)) {
            try {
                JSONArray issuesJSONArray = new JSONArray(contentListContent);
                List<Issue> first_list = localStorageManager.getOnStorageIssuesList();

                for (int i = 0; i < issuesJSONArray.length(); i++) {
                    Issue tmpIssue = new Issue();
                    tmpIssue.fillObjectFromJSON(issuesJSONArray.getJSONObject(i));
                    // An issue already on storage keeps its isLiberated value, matched through
                    // Issue equality, instead of the value parsed from JSON.
                    if (first_list.contains(tmpIssue))
                        tmpIssue.isLiberated = first_list.get(first_list.indexOf(tmpIssue)).isLiberated;

                    genericMagDataHolder.addIssue(tmpIssue);
                }

            } catch (JSONException e) {
                // A parse error stops the loop and is reported to analytics; issues added before
                // the failing element stay in the holder.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
        }
    }

    public void launchDataWebServicesCalls(boolean skipStale) {
        dataWebServicesHelper.launchDataWebServicesChainCall(skipStale);
    }

    /**
     * Fetches the issue JSON data for the given content ids.
     *
     * @param contentIds issue contentIds to fetch
     */
    public void fetchIssueJSONForContentIds(List<String> contentIds) {
        dataWebServicesHelper.fetchIssueJSONForContentIds(contentIds);
    }

    /**
     * Runs on a background thread; the path is recomputed after the login change because the
     * signed-in account selects the subfolder, and the map refresh posts a "refresh_library_task"
     * WorkerEvent when done.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onCorporateLoginEventReceived(CorporateLoginEvent event) {
        dataWebServicesHelper.notifyCorporateLoginStateChanged();

        launchDataWebServicesCalls(false);

        resolveIssueFilePath();
        launchBackgroundTask("refresh_library_task", () -> localStorageManager.refreshStoredIssuesMap());
    }

    /**
     * Deletes the push token when push is disabled, otherwise fetches it
     * and sends it to the server.
     * @param onActivationPurpose {@code true} to fetch the token without sending it <br>
     *            {@code false} to send the fetched token to the server
     */
    private void updateFirebaseTokenState(boolean onActivationPurpose) {
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        if (AppParameters.PUSH_DISABLED)
            firebaseMessaging.deleteToken();
        else {
            // The token arrives asynchronously in the listener; a failed task sends nothing.
            firebaseMessaging.getToken()
                    .addOnCompleteListener(task -> {
                        if (!onActivationPurpose && task.isSuccessful())
                            dataWebServicesHelper.sendRegistrationToServer(task.getResult());
                    });
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushActivationEventReceived(PushActivationEvent ignoredEvent) {
        // Passing true only fetches the token; sending is left to onPushTokenRefreshed and to the
        // startup path, which passes false.
        updateFirebaseTokenState(true);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPushTokenRefreshed(PushTokenRefreshedEvent event) {
        dataWebServicesHelper.sendRegistrationToServer(event.getToken());
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onPurchaseIssueEventReceived(PurchaseIssueEvent event) {
        // The purchase uses the product id and item type stored on the issue found for the event's
        // content id.
        Issue issue = genericMagDataHolder.getIssueByContentId(event.getContentId());
        purchaseItem(issue.contentId, issue.productId, issue.purchaseItemType);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        // Only successful downloads are tagged, and an unknown content id, which yields a nil
        // issue, is skipped.
        if (event.getDownloadState() == IssueDownloadEvent.DownloadState.SUCCESSFUL) {
            Issue rightIssue = genericMagDataHolder.getIssueByContentId(event.getIssueContentId());
            if (rightIssue.isNil())
                return;

            AnalyticTag analyticTag = AnalyticTag.newInstance("édition_téléchargée");
            analyticTag.addParameter("code", rightIssue.idForPublisher);
            analyticTag.addParameter("contentId", rightIssue.contentId);
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        }
    }

    /**
     * Reset all cached issue timestamps to '0' for a new fresh check
     * of the cached issues.
     */
    public void resetAllCachedIssuesTimestamps() {
        // A zero timestamp makes each loaded issue look outdated to the update check that follows.
        for (Issue iss : genericMagDataHolder.getLoadedIssuesList()) {
            iss.issueTimestamp = 0;
        }

        dataWebServicesHelper.checkUpdateForCachedIssuesWithMinDelayApplied(false);
        // Toast and requireContext need the fragment attached and a looper thread, typically the
        // main thread.
        Toast.makeText(requireContext(), getString(R.string.data_reset), Toast.LENGTH_LONG).show();
    }

    private void queryForInterstitial() {
        String adUnit = AppParameters.FCAD_INTERSTITIAL_ID;
        // Without a configured ad unit nothing loads and fcAdManager stays null, which onDestroy
        // checks.
        if (TextUtils.isEmpty(adUnit))
            return;

        fcAdManager = FCAdManager.getInstance(requireContext());

        Map<String, String> parameters = new HashMap<>();
        WebserviceProxy.addStandardPropertiesToMap(GenericMagDataHolder.getSharedInstance(), parameters);

        // Standard request properties are added, and the listener forwards every ad event to the
        // bus as a DisplayInterstitialEvent.
        final FCAdParams adParams = new FCAdParams.Builder(adUnit, AppParameters.FCAD_SERVER_URL, AppParameters.CACHE_FILES_PATH)
                .withParameters(parameters)
                .listener((fcAd, fcAdEvent) -> EventBus.getDefault().post(new DisplayInterstitialEvent(fcAd, fcAdEvent)))
                .build();

        fcAdManager.loadInterstitial(adParams);
    }

    private final DataWebServicesHelper.DataWebServicesHelperCallback dataWebServicesHelperCallback
            = new DataWebServicesHelper.DataWebServicesHelperCallback() {
        @Override
        public void onOverviewDataLoaded() {
            // The overview event is posted on every load, while the work below is guarded by the
            // startup-completed flag.
            EventBus.getDefault().post(new OverviewLoadedEvent());

            if (genericMagDataHolder.isAppStartupCompleted())
                return;

            executeOneTimeAfterStartup();

            // Mark startup as completed so the operations above run only once
            genericMagDataHolder.setAppStartupCompleted();
        }

        // === Operations to execute once after the app startup === //
        private void executeOneTimeAfterStartup() {
            // Managed purchases are queried only for paid apps whose billing is already ready;
            // otherwise this startup skips them.
            if (!AppParameters.IS_APPLICATION_FREE && billingManager.isBillingReady())
                billingManager.queryManagedPurchasesFromCache();

            queryForInterstitial();
            updateFirebaseTokenState(false);

            // Free and corporate apps save the version number here; for other apps it is saved
            // when a purchase restore finishes.
            if ((AppParameters.IS_APPLICATION_FREE || AppParameters.IS_APPLICATION_A_CORPORATE)
                    && genericMagDataHolder.isFirstRunForCurrentVersionNumber())
                genericMagDataHolder.saveCurrentVersionNumberToPref();
        }

        @Override
        public void applyUpdatesToIssuesOnStorage() {
            // The update manager is created on the calling thread and used in the background task;
            // a single map refresh runs after the loop, and only if some issue changed.
            final CheckContentUpdateManager checkContentUpdateManager = new CheckContentUpdateManager(genericMagDataHolder);
            launchBackgroundTask("refresh_library_task", () -> {

                boolean hasChanged = false;
                for (Issue issue : localStorageManager.getOnStorageIssuesList()) {
                    if (checkContentUpdateManager.refreshLocalIssueData(issue))
                        hasChanged = true;
                }
                if (hasChanged)
                    localStorageManager.refreshStoredIssuesMap();
            });
        }
    };

    private final BillingInventoryCallback billingInventoryCallback = new BillingInventoryCallback() {
        // Carries state between the two inventory callbacks: the managed-items callback sets it
        // and then queries subscriptions, whose callback reads and clears it.
        boolean restorePurchasesNeeded = false;

        // #####################   For Managed Items  ####################
        @Override
        public void onQueryInventoryForManagedItemsFinished(List<String> skuList) {
            // Version upgrade case (where no items restore is done once)
            if (!AppParameters.IS_APPLICATION_A_CORPORATE && genericMagDataHolder.isFirstRunForCurrentVersionNumber())
                restorePurchasesNeeded = true;

            // Otherwise a restore is needed when the stored managed items differ from the store's
            // list, as judged by compareTwoStringLists.
            if (!restorePurchasesNeeded)
                restorePurchasesNeeded = !Utils.compareTwoStringLists(secureDataHandler.getAllManagedItems(), skuList);

            // When finished retrieve data for subscriptions from cache
            billingManager.querySubPurchasesFromCache();
        }

        // #####################   For Subscriptions ####################
        @Override
        public void onQueryInventoryForSubscriptionsFinished(List<String> skuList) {
            // The loop stops at the first reason to restore and breaks at once if the managed step
            // already set the flag; for example, a stored auto-renewing offer that expired
            // yesterday triggers a restore because its renewal is not yet recorded locally.
            for (String subscriptionId : skuList) {
                if (restorePurchasesNeeded)
                    break;

                if (!isSubscriptionRestored(subscriptionId)) {
                    restorePurchasesNeeded = true;
                    break;
                }
                final PurchasedSubscriptionOffer subOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(subscriptionId);
                if (!subOffer.isNil() && !subOffer.isSubscriptionStillValid() && subOffer.isAutoRenewing()) {
                    restorePurchasesNeeded = true;
                    break;
                }
            }

            // An empty store list means no active subscriptions, so the stored history is cleared;
            // the loop above does nothing in that case.
            if (skuList.isEmpty())
                secureDataHandler.clearPurchasedSubscriptionsHistory();

            // The flag is reset after the restore starts, so the next inventory pass begins from
            // false.
            if (restorePurchasesNeeded) {
                restorePurchasesHistory();
                restorePurchasesNeeded = false;
            }
        }

        // Linear search over stored subscriptions, matching product ids with TextUtils.equals.
        private boolean isSubscriptionRestored(String subscriptionSKU) {
            for (PurchasedSubscriptionOffer purchasedSubscriptionOffer : secureDataHandler.getAllPurchasedSubscriptions())
                if (TextUtils.equals(purchasedSubscriptionOffer.getProductId(), subscriptionSKU))
                    return true;

            return false;
        }
    };

    private final QueryDetailsCallback queryDetailsCallback = new QueryDetailsCallback() {
        @Override
        public void onQueryProductIdDetailsResponse(List<AvailableForPurchaseItem> list) {
            // True when either map addition reports a change; for a list of one in-app item and
            // one subscription, the prices map gets two entries and the trial map one.
            boolean gpPricesUpdated = false;

            if (!list.isEmpty()) {
                Map<String, String> pricesMap = new HashMap<>();
                Map<String, Integer> trialPeriodsMap = new HashMap<>();

                for (AvailableForPurchaseItem item : list) {
                    pricesMap.put(item.getProductId(), item.getPrice());
                    if (item.getPurchaseItemType() == PurchaseItemType.SUBSCRIPTION)
                        trialPeriodsMap.put(item.getProductId(), item.getTrialPeriodInDays());
                }

                gpPricesUpdated = secureDataHandler.addPricesToMap(pricesMap);

                if (secureDataHandler.addTrialPeriodsToMap(trialPeriodsMap))
                    gpPricesUpdated = true;
            }
            // The result event is posted even for an empty list
            EventBus.getDefault().post(new QueryPriceResultEvent(gpPricesUpdated));
        }
    };

    private final BillingPurchaseCallback billingPurchaseCallback = new BillingPurchaseCallback() {
        @Override
        public void onItemPurchaseSuccess(String contentId, String productId) {
            // Managed purchases record the product id, post an unlock, then persist secure data
            // before the analytics tag.
            secureDataHandler.addManagedItem(productId);

            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();

            sendIssuePurchasedTag(contentId);
        }

        @Override
        public void onVerificationStarted() {
            // The event is posted 300 ms later on the calling thread's looper, so this callback
            // must arrive on a looper thread.
            Handler mainHandler = HandlerCompat.createAsync(Looper.myLooper());
            mainHandler.postDelayed(() -> EventBus.getDefault().post(new BillingEvent(BillingEvent.Type.VERIFICATION_STARTED)), 300);
        }

        @Override
        public void onConsumptionFinished(String contentId) {
            // Consumed items record the content id rather than the product id.
            secureDataHandler.addOwnedItemId(contentId);

            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();

            sendIssuePurchasedTag(contentId);
        }

        private void sendIssuePurchasedTag(String contentId) {
            Issue rightIssue = genericMagDataHolder.getIssueByContentId(contentId);
            // No tag is sent when the content id matches no loaded issue.
            if (rightIssue.isNil())
                return;

            AnalyticTag analyticTag = AnalyticTag.newInstance("édition_achetée");
            analyticTag.addParameter("productId", rightIssue.productId);
            analyticTag.addParameter("contentId", rightIssue.contentId);
            analyticTag.addParameter("code", rightIssue.idForPublisher);
            analyticTag.addParameter("nom", rightIssue.issueName);
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        }

        @Override
        public void onSubscribedForAPeriod(PurchasedSubscriptionOffer psf) {
            // The subscription offer is stored, content unlocked and data saved before the tag is
            // sent.
            secureDataHandler.addStorePurchasedSubscription(psf);

            EventBus.getDefault().post(new UnlockContentEvent());
            secureDataHandler.saveData();

            AnalyticTag analyticTag = AnalyticTag.newInstance("abonnement_souscrit");
            analyticTag.addParameter("productId", psf.getProductId());
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        }

        @Override
        public void onPurchaseFailure(int responseCode) {
            // The failure event carries the store response code and is posted 400 ms later on the
            // caller's looper.
            BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.PURCHASE_FAILED);
            billingEvent.setErrorCode(responseCode);

            Handler mainHandler = HandlerCompat.createAsync(Looper.myLooper());
            mainHandler.postDelayed(() -> EventBus.getDefault().post(billingEvent), 400);
        }

    };

    private final RestorePurchaseCallback restorePurchaseCallback = new RestorePurchaseCallback() {

        @Override
        public void onRestorePurchasesFinished(List<PurchasedSubscriptionOffer> storePurchasedSubscriptionList,
                                               List<String> purchaseList) {
            boolean forceReloadUnlockedContent = false;

            // Each add returns whether it changed anything, and it sits left of || so both calls
            // always run even after the flag turns true.
            forceReloadUnlockedContent = secureDataHandler.addManagedItemsList(purchaseList) || forceReloadUnlockedContent;
            forceReloadUnlockedContent = secureDataHandler.addStorePurchasedSubscriptionList(storePurchasedSubscriptionList) || forceReloadUnlockedContent;

            // The user property depends only on whether the store returned any subscription.
            AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonné_store", storePurchasedSubscriptionList.isEmpty() ? "non_abonné" : "abonné");

            // Unlock and save happen only when the restore changed stored purchases.
            if (forceReloadUnlockedContent) {
                EventBus.getDefault().post(new UnlockContentEvent());
                secureDataHandler.saveData();
            }

            BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.RESTORE_SUCCESS);
            // The event reports how many managed items and subscriptions came back.
            billingEvent.setRestoreData(purchaseList.size(), storePurchasedSubscriptionList.size());

            // Cleared before posting so subscribers calling isBillingRestoring() see false.
            isBillingRestoring = false;
            EventBus.getDefault().post(billingEvent);

            // Saving the version here keeps the first-run check from forcing another restore at
            // the next start.
            if(genericMagDataHolder.isFirstRunForCurrentVersionNumber())
                genericMagDataHolder.saveCurrentVersionNumberToPref();
        }

        @Override
        public void onRestorePurchasesFailed(int responseCode) {
            BillingEvent billingEvent = new BillingEvent(BillingEvent.Type.RESTORE_FAILED);
            billingEvent.setErrorCode(responseCode);

            // The version is not saved on failure, so a first-run restore is tried again at the
            // next start.
            isBillingRestoring = false;
            EventBus.getDefault().post(billingEvent);
        }
    };

    /**
     * Posts a WorkerEvent named after the task once the runnable returns; if the runnable throws,
     * no event is posted.
     */
    public void launchBackgroundTask(String taskName, Runnable runnable) {
        Utils.executeTask(() -> {
            runnable.run();
            EventBus.getDefault().post(new WorkerEvent(taskName));
        });
    }

    public void queryDetailsForSubscriptions(List<String> skuList) {
        billingManager.querySubscriptionsDetails(skuList);
    }

    public void queryPriceForIssues(String producId) {
        // An empty product id is ignored; otherwise a one-item list is queried.
        if (Utils.isEmptyString(producId))
            return;

        List<String> productList = new ArrayList<>();
        productList.add(producId);
        billingManager.queryInAppItemsDetails(productList);
    }

    public void purchaseItem(String contentId, String productId, PurchaseItemType purchaseItemType) {
        // Purchase calls do nothing when the billing manager was never created.
        if (billingManager == null)
            return;

        billingManager.purchaseItem(contentId, productId, purchaseItemType);
    }

    public void purchaseSubscription(String subscriptionId) {
        if (billingManager == null)
            return;

        billingManager.purchaseSubscription(subscriptionId);
    }

    public void updateSubscription(String newSkuId, String oldSkuId) {
        if (billingManager == null)
            return;

        // The old plan is looked up by product id, and its stored product id and purchase token go
        // to the update call.
        PurchasedSubscriptionOffer purchasedSubscriptionOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(oldSkuId);
        billingManager.updateSubscription(newSkuId, purchasedSubscriptionOffer.getProductId(), purchasedSubscriptionOffer.getPurchaseToken());
    }

    public boolean isBillingRestoring() {
        return isBillingRestoring;
    }

    public void restorePurchasesHistory() {
        // Set before the query so callers see a restore in progress until a restore callback
        // clears it.
        isBillingRestoring = true;
        billingManager.queryPurchaseHistory();
    }

    /**
     * Set while transferAppFiles runs; the "transfer_started_task" and "transfer_completed_task"
     * events bracket the same span.
     */
    private boolean isTransferringAppFiles;

    public void transferAppFiles() {
        Utils.executeTask(() -> {

            isTransferringAppFiles = true;
            EventBus.getDefault().post(new WorkerEvent("transfer_started_task"));

            List<File> rootDirectories = genericMagDataHolder.getAllRootDirectories();
            // A move needs at least two roots: the active one is removed from the list, and the
            // first remaining root is passed first to moveDirectory with the active root second,
            // followed by a map refresh.
            if (rootDirectories.size() >= 2) {
                File sourceDir = genericMagDataHolder.getActiveRootDirectory();
                rootDirectories.remove(sourceDir);
                File targetDir = rootDirectories.get(0);
                GenericFileUtils.moveDirectory(targetDir, sourceDir);
                localStorageManager.refreshStoredIssuesMap();  // refresh local map after moving the files
            }

            // Cleared and the completion event posted even when fewer than two roots exist and
            // nothing moved.
            isTransferringAppFiles = false;
            EventBus.getDefault().post(new WorkerEvent("transfer_completed_task"));
        });
    }

    public boolean isTransferringAppFiles() {
        return isTransferringAppFiles;
    }

    @Override
    public void onPause() {
        // Secure data is persisted each time the fragment pauses.
        secureDataHandler.saveData();

        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The ad manager exists only if an interstitial was requested.
        if (fcAdManager != null)
            fcAdManager.cleanup();

        billingManager.destroy();
        // Unregistering stops bus delivery to this instance after destruction.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
