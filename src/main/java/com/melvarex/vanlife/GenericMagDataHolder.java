/*
 * Holds the app-wide state for the magazine app as its Application subclass: onCreate builds a
 * shared thread pool, sets up analytics, reads settings from an XML asset, resolves storage paths
 * into AppParameters and creates empty in-memory collections. Other code reaches this state
 * through getSharedInstance() and fills the collections with the clear/add methods, then reads
 * them back through lookups that return a fresh blank object instead of null when nothing matches.
 * The collections exist only after onCreate has run, so the add, clear and lookup methods need it
 * first. cleanupResources() stops the request queue and thread pool; both are created again on
 * next use.
 */
package com.melvarex.vanlife;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.flurry.android.FlurryAgent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.model.RssFeed;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.VolleyOkHttp3StackInterceptors;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class GenericMagDataHolder extends MultiDexApplication {

    /**
     * Assigned in onCreate, so after startup it refers to the instance Android created.
     */
    private static GenericMagDataHolder genericMagDataHolder; //singleton

    private File rootDirectory;
    private String issueFilePath;
    private List<StoreSubscription> storeSubscriptionList;
    private List<OverviewEntry> overviewEntries;
    private RequestQueue requestQueue;
    private Map<String, Issue> issuesMap;
    private ThreadPoolExecutor executor;
    private List<IssueRubric> issueRubricsList;
    private List<PlusSectionCategory> plusSectionCategoryList;
    private List<RssFeed> rssFeedList;
    private List<ProtectedUrl> protectedUrlList;
    private boolean appStartupCompleted;


    /**
     * Will return a singleton instance of your application class.
     *
     * @return returns a singleton instance of the GenericMagDataHolder class
     */
    public static synchronized GenericMagDataHolder getSharedInstance() {
        // If this runs before onCreate has assigned the field, a new instance is built here and
        // none of its collections or paths are set.
        if (genericMagDataHolder == null) {
            genericMagDataHolder = new GenericMagDataHolder();
        }
        return genericMagDataHolder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.loadLibrary("vanlife_tokens");

        //executor needs to be initialized before anything else can call on it
        initExecutor();

        // Turns on capture of uncaught exceptions and turns off the agent's own logging.
        new FlurryAgent.Builder()
                .withCaptureUncaughtExceptions(true)
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");


        //assign singleton instance
        genericMagDataHolder = this;

        //init applications values
        initGenericMagModel();
    }

    /**
     * A cached pool only rejects work once it has been shut down, as cleanupResources() does. This
     * handler then builds a new pool and resubmits the task to it, so later execute calls still
     * run.
     */
    private final RejectedExecutionHandler rejectedExecutionHandler = (r, executor) -> {
        initExecutor();
        GenericMagDataHolder.this.executor.execute(r);
    };

    /**
     * Creates an unbounded cached pool and attaches the rejection handler, so each new pool also
     * recovers after a shutdown.
     */
    private void initExecutor() {
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        executor.setRejectedExecutionHandler(rejectedExecutionHandler);
    }

    /**
     * If the asset cannot be read, the exception is reported and the properties stay empty. APP_ID
     * then becomes null, and the fetch URL takes the built-in default.
     */
    private void initGenericMagModel() {

        Properties properties = new Properties();

        try {
            InputStream is = this.getAssets().open("generic_properties.xml");
            properties.loadFromXML(is);
            is.close();
        } catch (IOException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }

        AppParameters.APP_ID = properties.getProperty("AppID");
        AppParameters.FETCH_APPLICATION_DATA_URL = properties.getProperty("FetchApplicationDataURL", "https://api.publishing.example/api55/fetchApplicationData");
        // Paths are resolved before the collections are created; neither step depends on the
        // other.
        setupFilePaths();


        // Every collection starts empty here, and the clear and add methods below expect these
        // fields to be non-null.
        storeSubscriptionList = new ArrayList<>();
        issueRubricsList = new ArrayList<>();
        overviewEntries = new ArrayList<>();
        plusSectionCategoryList = new ArrayList<>();
        rssFeedList = new ArrayList<>();
        protectedUrlList = new ArrayList<>();
        issuesMap = new HashMap<>();
    }


    /**
     * Utility method to create all the library files path used anywhere in the application
     */
    public void setupFilePaths() {
        // With a root of /r, for example, issues go to /r/issues, RSS files to /r/rss and tables
        // of contents to /r/contents.
        rootDirectory = resolveFileRootDirectory(); //gives root directory for files
        String rootPath = rootDirectory.getAbsolutePath();

        issueFilePath = rootPath + "/issues";
        AppParameters.RSS_FILES_PATH = rootPath + "/rss";
        AppParameters.ISSUE_TABLE_OF_CONTENTS_PATH = rootPath + "/contents";
        File cacheDir = getExternalCacheDir();
        // getExternalCacheDir() returns null when shared storage is unavailable, so the internal
        // cache directory is used instead. The image and offline folders are always placed under
        // whichever cache directory was chosen.
        if (cacheDir == null) cacheDir = getCacheDir();
        AppParameters.CACHE_FILES_PATH = cacheDir.getAbsolutePath();
        AppParameters.IMG_FILES_PATH = AppParameters.CACHE_FILES_PATH + "/img";
        AppParameters.OFFLINE_FILES_PATH = AppParameters.CACHE_FILES_PATH + "/offline";
    }

    /**
     * A Method to decide the most appropriate directory to store Library files.
     * If only one root directory exists it is used; otherwise the user setting for
     * external storage usage picks an emulated (internal) or non-emulated (external) one.
     * Falls back to the internal files directory.
     *
     * @return The directory where you might want to keep the files
     */
    private File resolveFileRootDirectory() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false when the user has never changed the setting, which favours the
        // emulated directory.
        boolean usePreferredMemory = settings.getBoolean(
                getString(R.string.external_storage_key_name), false);

        List<File> list = getAllRootDirectories();

        if (list.size() == 1) {
            return list.get(0);
        }
        if (list.size() > 1) {

            // The first directory in list order that matches the setting wins. With
            // [/storage/emulated/0/..., /storage/ABCD/...] and the setting off, the first is
            // returned; with it on, the second is returned. If no entry matches, for example every
            // path contains "emulated" and the setting is on, the loop ends and the internal files
            // directory is used.
            for (File file : list) {
                boolean fileCondition = (!usePreferredMemory && file.getAbsolutePath().contains("emulated"));
                if (fileCondition) {
                    return file;
                }

                fileCondition = usePreferredMemory && !file.getAbsolutePath().contains("emulated");
                if (fileCondition) {
                    return file;
                }
            }

        }

        // Also reached when the list is empty.
        return this.getFilesDir();
    }


    /**
     * Utility method to fetch different root folders for maintaining library
     * files and data
     *
     * @return List of all possible root directories, empty if none are available
     */
    public List<File> getAllRootDirectories() {

        // Tries the data directory's path as the type argument first, then retries with a null
        // type if that gives no result.
        File[] list = this.getExternalFilesDirs(Environment.getDataDirectory()
                .getAbsolutePath());// possiblity of returning null
        if (list == null || list.length == 0)
            list = this.getExternalFilesDirs(null);
        if (list == null)
            return new ArrayList<>();// our last resort is an empty list
        List<File> rootDirectories = new ArrayList<>(Arrays.asList(list));
        // Entries for storage volumes that are not currently available come back as null and are
        // removed, so callers only receive real directories.
        rootDirectories.removeAll(Collections.singleton(null));
        return rootDirectories;
    }

    public File getActiveRootDirectory() {
        return rootDirectory;
    }

    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public ThreadPoolExecutor getExecutor() {
        return executor;
    }


    public RequestQueue getVolleyRequestQueue() {
        // Created lazily on first request, on an OkHttp-based stack with interceptors. After
        // cleanupResources() sets the field to null, the next call builds a new queue.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(this, new VolleyOkHttp3StackInterceptors());
        return requestQueue;
    }


    public String getIssueFilePath() {
        return issueFilePath;
    }

    public boolean isAppStartupCompleted() {
        return appStartupCompleted;
    }

    /**
     * The flag can only be switched on; nothing here resets it to false.
     */
    public void setAppStartupCompleted() {
        this.appStartupCompleted = true;
    }

    /**
     * Together with isFirstRunForCurrentVersionNumber(), this stores "5.5" under version_code in
     * the private system_prefs file.
     */
    public void saveCurrentVersionNumberToPref() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE);
        preferences.edit().putString("version_code", "5.5").apply();

    }

    /**
     * Will return true if running first time for current application/library version
     */
    public boolean isFirstRunForCurrentVersionNumber() {

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("system_prefs", Context.MODE_PRIVATE);
        String versionCode = preferences.getString("version_code", "");

        // A missing key reads as an empty string, so it is unequal and counts as a first run until
        // saveCurrentVersionNumberToPref() is called.
        return !android.text.TextUtils.equals("5.5", versionCode);

    }

    public void clearStoreSubscriptionsList() {
        if (!storeSubscriptionList.isEmpty()) {
            storeSubscriptionList.clear();
        }
    }

    /**
     * Groups offers by their rubric id list. An offer joins the first subscription whose list
     * compareTwoStringLists reports as equal; otherwise a new subscription is created with a copy
     * of the offer's ids.
     */
    public void addStoreSubscriptionOffer(StoreSubscription.StoreSubscriptionOffer offer) {

        for (StoreSubscription subscription : storeSubscriptionList) {

            if (com.melvarex.utils.Utils.compareTwoStringLists(subscription.associatedRubricIds, offer.associatedRubricIds)) {
                subscription.storeSubscriptionOfferList.add(offer);
                return;
            }
        }


        //if we get here, this is an offer with new associated Rubric list

        StoreSubscription subscription = new StoreSubscription();

        subscription.associatedRubricIds.addAll(offer.associatedRubricIds);

        subscription.storeSubscriptionOfferList.add(offer);

        storeSubscriptionList.add(subscription);

    }



    public List<StoreSubscription> getStoreSubscriptions() {
        return storeSubscriptionList;
    }

    public void clearOverviewEntries() {
        if (!overviewEntries.isEmpty()) {
            overviewEntries.clear();
        }
    }

    public void addOverviewEntry(OverviewEntry entry) {
        // Adding an entry that equals one already present does nothing; the same applies to
        // addIssueRubric.
        if (!overviewEntries.contains(entry)) {
            overviewEntries.add(entry);
        }
    }

    public List<OverviewEntry> getOverviewEntries() {
        return overviewEntries;
    }

    public void clearIssueRubrics() {
        if (!issueRubricsList.isEmpty()) {
            issueRubricsList.clear();
        }
    }

    public void addIssueRubric(IssueRubric rubric) {
        if (!issueRubricsList.contains(rubric)) {
            issueRubricsList.add(rubric);
        }
    }

    public List<IssueRubric> getIssueRubrics() {
        return issueRubricsList;
    }


    /**
     * Returns the first entry with the given identifier. Without a match, it returns a new empty
     * ALaUneEntry, so callers never receive null.
     */
    public OverviewEntry getOverviewEntryById(String entryId) {

        for (OverviewEntry entry : overviewEntries) {
            if (android.text.TextUtils.equals(entry.identifier, entryId)) {
                return entry;
            }
        }
        return new ALaUneEntry();
    }

    public IssueRubric getRubricById(String rubricId) {
        for (IssueRubric rubric : issueRubricsList) {
            if (android.text.TextUtils.equals(rubric.getRubricId(), rubricId)) {
                return rubric;
            }
        }
        return new IssueRubric("");
    }




    /**
     * Keyed by contentId, so an issue with an existing id replaces the one stored before it.
     */
    public void addIssue(Issue issue) {
        issuesMap.put(issue.contentId, issue);
    }

    public List<Issue> getLoadedIssuesList() {
        // Returns a new list, so changing it does not change the stored map; the order follows the
        // HashMap and is not fixed.
        return new ArrayList<>(issuesMap.values());
    }

    public void clearLoadedIssuesList() {
        issuesMap.clear();
    }

    public Issue getIssueByContentId(String contentId) {
        //try to extract from collection. This is useful for purchases main issue and supplement/option as well
        Issue issue = issuesMap.get(contentId);

        // A direct map hit is returned first. Only when there is none are the supplements of each
        // stored issue searched, one level deep.
        if (issue != null) return issue;

        for (Map.Entry<String, Issue> entry : issuesMap.entrySet()) {
            Issue parent = entry.getValue();

            if (!parent.getSupplementsList().isEmpty()) {
                for (Issue child : parent.getSupplementsList()) {
                    if (android.text.TextUtils.equals(child.contentId, contentId)) {
                        return child;
                    }
                }
            }
        }

        //if no match found, return a new blank object to avoid code crash
        return new Issue();
    }

    public void removeIssueByContentId(String contentId) {
        issuesMap.remove(contentId);
    }

    public IssueRubric getRubricForContentId(String contentId) {
        // Returns the first rubric whose related content ids include the id, and a blank rubric
        // when none do.
        for (IssueRubric rubric : getIssueRubrics()) {
            if (rubric.getRelatedContentIdsList().contains(contentId)) {
                return rubric;
            }
        }
        return new IssueRubric("");
    }

    /**
     * True if any rubric lists the id among its offered content ids.
     */
    public boolean isContentIdOffered(String contentId) {
        for (IssueRubric rubric : getIssueRubrics()) {
            if (rubric.getOfferedContentIdsList().contains(contentId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike overview entries and rubrics, feeds are added without a duplicate check; protected
     * URLs and plus-section categories are also appended as given.
     */
    public void addRssFeed(RssFeed feed) {
        rssFeedList.add(feed);
    }

    /**
     * Matches the title exactly with TextUtils.equals, where two nulls count as equal. Without a
     * match, it returns a new RssFeed.
     */
    public RssFeed getRssFeedByTitle(String feedTitle) {

        for (RssFeed feed : rssFeedList) {
            if (android.text.TextUtils.equals(feed.getTitle(), feedTitle)) {
                return feed;
            }
        }

        return new RssFeed();
    }

    /**
     * Finds the first feed whose URL list contains the given URL, and a blank feed when none does.
     */
    public RssFeed getRssFeedByURL(String feedUrl) {
        for (RssFeed feed : rssFeedList) {
            if (feed.getFeedUrls().contains(feedUrl)) {
                return feed;
            }
        }

        return new RssFeed();
    }

    public List<RssFeed> getRssFeedList() {
        return rssFeedList;
    }

    public void clearRssFeedsList() {
        if (!rssFeedList.isEmpty()) {
            rssFeedList.clear();
        }
    }

    public void clearProtectedUrlList() {
        if (!protectedUrlList.isEmpty()) {
            protectedUrlList.clear();
        }
    }

    public void addProtectedUrl(String baseUrl, String cookie) {
        ProtectedUrl protectedUrl = new ProtectedUrl(baseUrl, cookie);
        protectedUrlList.add(protectedUrl);
    }

    public List<ProtectedUrl> getProtectedUrlList() {
        return protectedUrlList;
    }

    public void clearPlusSectionCategoryList() {
        if (!plusSectionCategoryList.isEmpty()) {
            plusSectionCategoryList.clear();
        }
    }

    public void addPlusSectionCategory(PlusSectionCategory plusSectionCategory) {
        plusSectionCategoryList.add(plusSectionCategory);
    }

    public List<PlusSectionCategory> getPlusSectionCategoryList() {
        return plusSectionCategoryList;
    }


    /**
     * Cancels all notifications, then stops and drops the request queue and shuts the pool down.
     * Work submitted afterwards is rejected by the old pool and run on a new one through
     * rejectedExecutionHandler.
     */
    public void cleanupResources() {
        NotificationManagerCompat.from(this).cancelAll();

        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }

        if (!executor.isShutdown()) executor.shutdownNow();

    }
}
