package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

import com.melvarex.JSONParsers.FetchContentIdsJSONParser;
import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.FetchDataJSONParser;
import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.MainActivity;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class gathering all common local data and webservices methods used by the activities requiring to load content data on app startup or resume
 */
class DataWebServicesHelper extends ContextWrapper implements WebserviceProxy.WebserviceProxyCallback {


	/* ****************
		TYPE DEFINITION
	   **************** */

	/**
	 * Callback notifying the activity hosting the DataWebServicesHelper instance of data loading events
	 */
	protected interface DataWebServicesHelperCallback {


		/**
		 * Called when the overview data has been loaded
		 */
		void onOverviewDataLoaded();

		/**
		 * Allows to apply potential updates detected for local issues
		 */
		void applyUpdatesToIssuesOnStorage();

	}


	/* *****************
		ATTRIBUTES
	   ***************** */

	/** {@link GenericMagDataHolder} instance as source of runtime data */
	private final GenericMagDataHolder genericMagDataHolder;

	/** System SharedPreferences */
	private final SharedPreferences systemPrefs;

	/** Instance of the secure data handler, handling the corporate and editor credentials storage / retrieval */
	private final SecureDataHandler secureDataHandler;

	/** Local data management helper */
	private final LocalStorageManager localStorageManager;

	/** Indicates that the Fetch Content task (webservice call id 139) result comes after the Fetch Data task (webservice call id 129) result */
	private boolean isFetchDataRefreshed;

	/** Indicates whether the corporate account sign-in / sign out / connect / create state has changed */
	private boolean corporateLoginStateChanged;

	/** Manager handling the login to the Editor Subscription service */
	private EditorSubscriptionManager editorSubscriptionManager;

	/** Manager handling the connection to the corporate account */
	private CorporateLoginManager corporateLoginManager;

	/** Notifies the hosting activity of data loading events */
	private WeakReference<DataWebServicesHelperCallback> dataWebServicesHelperCallbackWeakReference;

	/* Splash screen images */

	/** {@link List} of {@link ImageFetcher} objects allowing to load the splash screen images if not loaded previously */
	private final List<ImageFetcher> imageFetcherList;



	/* ******************
		WEBSERVICE TASK CODES
	   ****************** */

	/** Status code to identify "fetchApplicationData" webservice */
	private static final int APPLICATION_DATA_TASK_CODE = 129;

	/** Status code to identify "fetchContent" webservice for content loading based on overview data */
	private static final int OVERVIEW_CONTENT_LIST_TASK_CODE = 139;

	/** Status code to identify "fetchContent" webservice for content loading based on content ids */
	private static final int FETCH_CONTENT_TASK_CODE = 231;

	/** Status code to identify "checkContentUpdate" webservice */
	private static final int CHECK_CONTENT_UPDATE_TASK_CODE = 251;

	/** Status code to identify "fetch content ids list" webservice for content ids prefetch */
	private static final int CONTENT_IDS_LIST_TASK_CODE = 920;



	/* ************
		CONSTANTS
	   ************ */

	/** File name of the cached issue list file */
	protected final static String LOADED_ISSUES_LIST_FILE_NAME = "content_list";



	/* ***************
		CONSTRUCTOR
	   *************** */

	/**
	 * Constructor
	 */
	protected DataWebServicesHelper(@NonNull Context context) {
		super(context);

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		systemPrefs = genericMagDataHolder.getSharedPreferences("system_prefs", Context.MODE_PRIVATE);
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
		// A weak reference to null means get() may be called before a callback is set. Being weak,
		// it does not keep the hosting activity alive.
		dataWebServicesHelperCallbackWeakReference = new WeakReference<>(null);

		imageFetcherList = new ArrayList<>();
	}

	/**
	 * Allows to set the current {@link DataWebServicesHelperCallback} instance defined in the hosting activity
	 *
	 * @param dataWebServicesHelperCallback {@link DataWebServicesHelperCallback} instance defined in the hosting activity
	 */
	protected void setDataWebServicesHelperCallback(@NonNull DataWebServicesHelperCallback dataWebServicesHelperCallback) {
		// Replaces any earlier callback, which is no longer notified.
		dataWebServicesHelperCallbackWeakReference = new WeakReference<>(dataWebServicesHelperCallback);
	}

	/**
	 * Indicates that the corporate account sign-in / sign out / connect / create state has changed
	 */
	protected void notifyCorporateLoginStateChanged() {

		// Read when the next fetchApplicationData response arrives, and cleared after it.
		corporateLoginStateChanged = true;
	}


	/* *******
		IMPLEMENTATION
	   ******* */

	/* Overall data loading */

	/**
	 * Launches the data related webservice sequence, by first requesting the fetchApplicationData, then
	 * the fetchContent and checkContentUpdate if needed
	 */
	protected void launchDataWebServicesChainCall(boolean applyDelayBetweenCalls) {

		// =======> REQUESTS <=======

		/* Application data */
		requestAppDataParameters(applyDelayBetweenCalls);
	}

	/**
	 * Calls "fetchApplicationData"
	 */
	private void requestAppDataParameters(boolean applyDelayBetweenCalls) {

		// Parameters
		Map<String, String> parms = new HashMap<>();

		// Corporate user token
		addCorporateUserToken(parms);

		// Webservice launch
		new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.FETCH_APPLICATION_DATA_URL).withParameters(parms)
																																	 .responseCallback(this)
																																	 .saveToInternalStorage()
																																	 .applyDelayBetweenCalls(applyDelayBetweenCalls)
																																	 .withTaskCode(APPLICATION_DATA_TASK_CODE)
																																	 .build()
																																	 .callWebservice();
	}


	/* Content related data calls */


	/**
	 * Loads cover and article data for all issues on storage, based on the list of content ids passed as parameter
	 *
	 * @param onStorageContentIdsList List of content ids of local issues, for which we want to load data
	 */
	protected void fetchIssueJSONForContentIds(@NonNull List<String> onStorageContentIdsList) {

		List<String> contentIdsList = new ArrayList<>();

		// We do not send requests for content ids already present in retrieved content data list
		for (String contentId : onStorageContentIdsList) {

			// Skips ids whose issue is already loaded, and duplicates in the input.
			if (genericMagDataHolder.getIssueByContentId(contentId).isNil() && !contentIdsList.contains(contentId)) {
				contentIdsList.add(contentId);
			}
		}

		getFetchContentJSONForContentIds(contentIdsList, FETCH_CONTENT_TASK_CODE);
	}

	/**
	 * Calls "fetchContent" by providing a list of content ids, to fetch cover and articles
	 *
	 * @param contentIdsList List of content ids to send to fetchContent
	 */
	private void getFetchContentJSONForContentIds(@NonNull List<String> contentIdsList, int taskCode) {

		// No request is made for an empty list, so no response with this task code follows.
		if (contentIdsList.isEmpty()) {
			return;
		}

		// Parameters
		Map<String, String> parms = new HashMap<>();

		// Content Ids list
		JSONArray contentIdsJSONArray = new JSONArray(contentIdsList);
		// Sent as a JSON array string, for example ["a","b"].
		parms.put("contentIds", contentIdsJSONArray.toString());

		// Corporate user token
		addCorporateUserToken(parms);

		// Webservice launch
		new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.FETCH_CONTENT_URL).withParameters(parms)
																										 .responseCallback(this)
																										 .withTaskCode(taskCode)
																										 .build()
																										 .callWebservice();


	}


	/* Corporate accounts */

	/**
	 * Adds the corporate account token to webservice's parameter map, if is signed in
	 *
	 * @param parametersMap Map of parameters sent to a webservice
	 */
	private void addCorporateUserToken(@NonNull Map<String, String> parametersMap) {

		CorporateData corporateData = secureDataHandler.getCorporateData();
		CorporateData.CorporateAccount corporateAccount = corporateData.getSignedInCorporateAccount();

		// The token parameter is left out entirely when no corporate account is signed in.
		if (corporateAccount.isAccountSignedIn()) {

			// Corporate account token
			parametersMap.put("kioskUserToken", corporateAccount.getCorporateToken());
		}
	}


	/* Data Loading callbacks */


	@Override
	public void onJSONObjectReturned(int requestType, boolean cached, JSONObject jsonObject) {


		if (requestType == APPLICATION_DATA_TASK_CODE) { // The Fetch App Data task has returned

			// =======> PARSING <=======

			try {
				// A parse failure is reported, but the sequence continues with whatever data the
				// holder already has.
				FetchDataJSONParser.parseJson(jsonObject);
			} catch (JSONException e) {
				AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
			}

			// =======> SAS CONFIGURATION <=======

			initSASConfigurationIfAvailable();

			// =======> EDITOR SUBSCRIPTION REQUEST <=======
			requestEditorSubscriptionData();

			// =======> CORPORATE DATA REQUEST <=======
			requestCorporateData();

			// =======> OVERVIEW RELATED CALLS <=======

			// -> Content ids prefetching

			/* Gets content ids request JSON (list of content ids corresponding to the rubrics displayed on overview) */
			getContentIdsListJSONWithDelay(!cached);

			// This assigns rather than compares: the flag takes the value of cached and the branch
			// runs when it is true. The flag stays set until an OVERVIEW_CONTENT_LIST_TASK_CODE
			// response, or the empty-list path below, refreshes the overview and clears it.
			if (isFetchDataRefreshed = cached) {  // Start of fetchApplicationData call happened after local cache loading

				/* Checks if the application type (Mozzo Reader vs Native Android Application, free or not) has changed
				   since last application launch and if so, resets the local data */
				resetLocalDataOnAppStatusChange();

				// -> Overview data

				/* Fetches content ids related overview data (cover + headline). In the case that overview does not display any contentId related data, launches a check update
				   to fetch content related data */
				List<String> overviewContentIdsList = getContentIdsToFetchForOverview();
				// With nothing to fetch, no OVERVIEW_CONTENT_LIST_TASK_CODE response will arrive,
				// so the overview notification and the flag reset must happen here.
				if (overviewContentIdsList.isEmpty()) { // No overview content to fetch: checks for local issues update directly

					/* Notifies that overview data is loaded */
					if (dataWebServicesHelperCallbackWeakReference.get() != null) {
						dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
					}

					// Cleared so that a later overview fetchContent response is not taken as a
					// refresh unless an issue actually changed.
					isFetchDataRefreshed = false;

					// -> Issues list update

					// Checks for local issues update
					checkUpdateForCachedIssuesWithMinDelayApplied(false);
				} else { // A call to fetch content is launched (refreshing)

					// overviewContentIdsList is populated with content ids of content to fetch
					getFetchContentJSONForContentIds(overviewContentIdsList, OVERVIEW_CONTENT_LIST_TASK_CODE);
				}
			} else { // Start of fetchApplicationData call happened before local cache loading

				/* if the webservice call to fetchApplicationData came back earlier than local cache loading has been completed, then
				   overview will not be displayed immediately.
				   What we'll do up to cache loading is check for cached issues updates*/

				// Checks for local issues update
				if (!genericMagDataHolder.isAppStartupCompleted() || (AppParameters.IS_APPLICATION_A_CORPORATE && corporateLoginStateChanged)) {

					/* Notifies that overview data is loaded */
					if (dataWebServicesHelperCallbackWeakReference.get() != null) {
						dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
					}

					isFetchDataRefreshed = false;

					// -> Issues list update

					// Checks for local issues update
					checkUpdateForCachedIssuesWithMinDelayApplied(false);
				} else { checkUpdateForCachedIssuesWithMinDelayApplied(true); }
			}

			// Reset only after requestCorporateData and the branch above have read the flag, so
			// that both see the change for this one fetchApplicationData response.
			corporateLoginStateChanged = false;

			// =======> SPLASH SCREEN IMAGES DOWNLOAD <=======

			// Download update for the splash screen images if needed
			downloadSplashScreenImagesIfNeeded();

		} else if (requestType == CONTENT_IDS_LIST_TASK_CODE) { // Fetch Content Ids List task has ended

			try {
				// The event is posted only when parsing succeeds.
				FetchContentIdsJSONParser.parseJson(jsonObject);

				/* Post ContentIdListLoadedEvent event */
				EventBus.getDefault().post(new ContentIdListLoadedEvent());

			} catch (JSONException e) {
				AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
			}
		} else if (requestType == OVERVIEW_CONTENT_LIST_TASK_CODE) { // Fetch Content task (triggered by Fetch Application Data webservice final result) has ended

			// >>>>> Parse webservice Result

			boolean anyIssueUpdated = false;
			try {
				// If parsing fails, anyIssueUpdated stays false, so only the refresh flag can
				// trigger the update.
				anyIssueUpdated = FetchContentJSONParser.parseIssuesList(jsonObject);
			} catch (JSONException e) {
				AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
			}

			/* Update shelf only if an issue has been updated or if
			  fetchApplicationData call happened after local cache loading */
			if (anyIssueUpdated || isFetchDataRefreshed) {

				if (dataWebServicesHelperCallbackWeakReference.get() != null) {
					dataWebServicesHelperCallbackWeakReference.get().onOverviewDataLoaded();
				}

				isFetchDataRefreshed = false;

				// Persist the list before asking the host to apply updates, so that storage and
				// the saved list agree.
				storeContentList();

				if (dataWebServicesHelperCallbackWeakReference.get() != null) {
					dataWebServicesHelperCallbackWeakReference.get().applyUpdatesToIssuesOnStorage();
				}

			}
		} else if (requestType == FETCH_CONTENT_TASK_CODE || requestType == CHECK_CONTENT_UPDATE_TASK_CODE) { // Fetch Content/Fetch Content Update tasks have ended

			// >>>>> Parse webservice Result <<<<<

			// If issues changed, we post an EventBus event and apply updates to issues on storage.
			boolean anyIssueUpdated = false;

			try {
				anyIssueUpdated = FetchContentJSONParser.parseIssuesList(jsonObject);
			} catch (JSONException e) {
				AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
			}

			// Nothing is persisted or notified when no issue changed.
			if (anyIssueUpdated) {

				/* Post 'DataLoadedEvent' event once issues have been updated */
				EventBus.getDefault().post(new DataLoadedEvent());

				storeContentList();

				if (dataWebServicesHelperCallbackWeakReference.get() != null) {
					dataWebServicesHelperCallbackWeakReference.get().applyUpdatesToIssuesOnStorage();
				}

			}
		}
	}

	/**
	 * Initializes the SASConfiguration in order to handle Smart Ad Server banners, if the SAS library is available
	 */
	private void initSASConfigurationIfAvailable() {
		// Init SAS config if available
		try {
			// Resolved by reflection so the app builds and runs without the ad library. A missing
			// class or method is only logged.
			Class<?> sasClass = Class.forName("com.smartadserver.android.library.util.SASConfiguration");
			Method getSharedInstanceMethod = sasClass.getMethod("getSharedInstance");
			// The receiver is null because getSharedInstance is static.
			Object sasConfigurationInstance = getSharedInstanceMethod.invoke(null);
			Method configureMethod = sasClass.getMethod("configure", Context.class, int.class);
			configureMethod.invoke(sasConfigurationInstance, getApplicationContext(), AppParameters.SAS_SITE_ID);
		} catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the webservice call to login user to the Editor's Subscription service
	 */
	private void requestEditorSubscriptionData() {

		// =======> EDITOR SUBSCRIPTION REQUEST <=======

		if (!AppParameters.EDITOR_SUBSCRIPTION_ENABLED) {
			return;
		}

		EditorSubscription editorSubscription = secureDataHandler.getActiveEditorSubscription();

		if (editorSubscription.isConnectedToEditor()) {

			// Creates a new EditorSubscriptionManager
			editorSubscriptionManager = new EditorSubscriptionManager(genericMagDataHolder);

			// Connects to Editor Subscription
			editorSubscriptionManager.loginToEditorSubscription(editorSubscription.getEditorSubscriptionLogin(), editorSubscription.getEditorSubscriptionPassword());
		} else { // Signed out
			// Records the signed-out state as an analytics user property.
			AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_\u00e9diteur", "d\u00e9connect\u00e9");
		}
	}

	/**
	 * Makes the webservice call to login user to the Corporate authentication service if auto-connect parameter is enabled
	 */
	private void requestCorporateData() {

		// =======> CORPORATE REQUEST <=======

		if (!AppParameters.IS_APPLICATION_A_CORPORATE || corporateLoginStateChanged) {
			// While a login state change is pending, auto-connect is skipped. The flag is still
			// true here because it is only cleared after the sequence above.
			return;
		}

		CorporateData corporateData = secureDataHandler.getCorporateData();

		// Corporate auto-connect management
		if (AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.DISABLED) {
			// Any strategy other than DISABLED or ENABLED keeps the stored auto-connect setting.
			corporateData.setAutoConnectEnabled(false);
		} else if (AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.ENABLED) {
			corporateData.setAutoConnectEnabled(true);
		}

		CorporateData.CorporateAccount corporateAccount = corporateData.getSignedInCorporateAccount();

		// Auto-connects to corporate account
		if (corporateData.isAutoConnectEnabled() && corporateAccount.isAccountSignedIn()) {

			// Creates a new CorporateLoginManager
			corporateLoginManager = new CorporateLoginManager(genericMagDataHolder);

			// Connects to corporate account
			corporateLoginManager.connectToCorporate(corporateAccount.getCorporateLogin(), corporateAccount.getCorporatePassword());
		}
	}

	/**
	 * Allows to fetch the ContentIds for which we want to load overview data,
	 * taking in account the local cache content
	 *
	 * @return List of content ids we want to fetch data for
	 */
	private List<String> getContentIdsToFetchForOverview() {

		// Overview entries come first, then on-storage issues. Loaded and duplicate ids are
		// skipped throughout.
		List<String> contentIdsList = new ArrayList<>();

		// We iterate over the deserialized overview
		for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {

			// Found ALaUneEntry object, indicating a content which cover and headline should be loaded
			if (overviewEntry.entryType == OverviewEntry.EntryType.A_LA_UNE) {

				// The ALaUneEntry contentId is stored in the contentIdsList if not already present
				addContentIdIfNotLoaded(contentIdsList, ((ALaUneEntry) overviewEntry).contentId);
			}

			// Found Rubric Preview Entry object, indicating that some contents headlines should be loaded for this entry
			if (overviewEntry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {

				RubricPreviewEntry rubricPreviewEntry = (RubricPreviewEntry) overviewEntry;

				// Iterate over displayedContentIds and add contentIds to the contentIdsList if not already present
				for (int i = 0; i < rubricPreviewEntry.getDisplayedContentIds().size(); i++) {

					String contentId = rubricPreviewEntry.getDisplayedContentIds().get(i);
					addContentIdIfNotLoaded(contentIdsList, contentId);
				}
			}
		}

		// We iterate over the deserialized cached issues list
		for (Issue issue : localStorageManager.getOnStorageIssuesList()) {

			// the content ID is added to the contentIdsList if not already present
			addContentIdIfNotLoaded(contentIdsList, issue.contentId);
		}

		return contentIdsList;
	}

	/**
	 * Adds provided @contentId to @contentIdsList if not already loaded nor present
	 *
	 * @param contentIdsList {@link List} used to store content ids to load
	 * @param contentId      content id to check presence of and be added to the list
	 */
	private void addContentIdIfNotLoaded(@NonNull List<String> contentIdsList, @NonNull String contentId) {

		// Add contentId to the contentIdsList if not already loaded nor present

		if (genericMagDataHolder.getIssueByContentId(contentId).isNil() && !contentIdsList.contains(contentId)) {
			contentIdsList.add(contentId);
		}
	}

	/**
	 * Downloads splash screen images at launch, if not already downloaded
	 */
	private void downloadSplashScreenImagesIfNeeded() {

		// Clears the list of ImageFetcher, if not empty
		if (!imageFetcherList.isEmpty()) {
			// Holds only the fetchers started by the latest call.
			imageFetcherList.clear();
		}

		// Images to be eventually fetched
		downloadSplashScreenImageAtURL("splash_bk_url", AppParameters.SPLASHSCREEN_BACKGROUND_URL);
		downloadSplashScreenImageAtURL("splash_logo_url", AppParameters.SPLASHSCREEN_LOGO_URL);
		if (AppParameters.IS_SIGNATURE_VISIBLE) {
			downloadSplashScreenImageAtURL("splash_signature_logo_url", AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL);
		} else {
			// When the signature is hidden, a marker is stored instead of a URL.
			systemPrefs.edit().putString("splash_signature_logo_url", "gone").apply();
		}

	}

	private void downloadSplashScreenImageAtURL(@NonNull String urlTag, @NonNull String newUrl) {

		// With an empty URL nothing is loaded and the stored preference is left unchanged.
		if (Utils.isEmptyString(newUrl)) {
			return;
		}
		Uri newUri = Uri.parse(newUrl);
		// The URL must contain a '?' and its first query parameter must hold a decimal long, or
		// substring, get(0) or parseLong throws. For example "img.png?t=42" gives the stored URL
		// "img.png" and the timestamp 42.
		newUrl = newUrl.substring(0, newUrl.lastIndexOf('?'));
		List<String> parametersNames = new ArrayList<>(newUri.getQueryParameterNames());
		String parameterName = parametersNames.get(0);
		long timestampLong = Long.parseLong(newUri.getQueryParameter(parameterName));

		// Loads image at URL if not loaded yet
		ImageFetcher imageFetcher = new ImageFetcher(genericMagDataHolder, newUrl, timestampLong, Bitmap.CompressFormat.PNG);

		// Only fetchers that actually start a download are kept in the list.
		if (!imageFetcher.isImageDownloaded()) {

			imageFetcher.loadImage();
			imageFetcherList.add(imageFetcher);
		}

		// Stores the image URL (without query) in system prefs
		systemPrefs.edit().putString(urlTag, newUrl).apply();
	}

	private void storeContentList() {

		// >>>>> Store Content List

		/*
		   We persist the loaded issues list, encrypted, in private storage.
		 */
		JSONArray storeContentArray = new JSONArray();
		for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {
			// The whole loaded list is serialized, and it replaces the previous file content.
			storeContentArray.put(issue.parseToJSON());
		}

		GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, LOADED_ISSUES_LIST_FILE_NAME, storeContentArray.toString(), null);
	}

	/* Content Ids list Prefetch Calls */

	private void getContentIdsListJSONWithDelay(boolean applyDelay) {

		// Parameters
		Map<String, String> parms = new HashMap<>();

		// Rubric Id list
		List<String> rubricIdsList = new ArrayList<>();

		for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {

			// Found Rubric Preview Entry object, indicating the rubricId that we want to prefetch contentIds for
			if (overviewEntry.entryType == OverviewEntry.EntryType.RUBRIC_PREVIEW) {
				rubricIdsList.add(((RubricPreviewEntry) overviewEntry).rubricId);
			}
		}

		// Do not launch call if rubricIdsList is empty
		if (rubricIdsList.isEmpty()) {
			// Without rubric preview entries no request is made, so no ContentIdListLoadedEvent is
			// posted.
			return;
		}

		JSONArray rubricIdsJSONArray = new JSONArray(rubricIdsList);
		parms.put("rubricIds", rubricIdsJSONArray.toString());

		// Corporate user token
		addCorporateUserToken(parms);

		// Webservice launch
		new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.FETCH_CONTENT_IDS_LIST_URL).withParameters(parms)
																												   .saveToInternalStorage()
																												   .applyDelayBetweenCalls(applyDelay)
																												   .responseCallback(this)
																												   .withTaskCode(CONTENT_IDS_LIST_TASK_CODE)
																												   .build().callWebservice();
	}


	/* Checks for local data update */

	/**
	 * Calls "checkContentUpdate" by providing the list of loaded content ids and their timestamps
	 */
	protected void checkUpdateForCachedIssuesWithMinDelayApplied(boolean applyMinDelay) {

		// All loaded issues are sent, not only outdated ones. Ids and timestamps are parallel by
		// index: ids ["a","b"] go with contentTs [10,20]. An empty loaded list still sends "[]"
		// for both.
		List<String> outdatedContentsIdsList = new ArrayList<>();
		List<Long> outdatedContentsTsList = new ArrayList<>();

		for (Issue issue : genericMagDataHolder.getLoadedIssuesList()) {

			outdatedContentsIdsList.add(issue.contentId);
			outdatedContentsTsList.add(issue.issueTimestamp);
		}

		// Parameters
		Map<String, String> parms = new HashMap<>();

		// Content Ids list
		JSONArray contentIdsJSONArray = new JSONArray(outdatedContentsIdsList);
		parms.put("contentIds", contentIdsJSONArray.toString());

		// Content Ts list
		JSONArray contentTsJSONArray = new JSONArray(outdatedContentsTsList);
		parms.put("contentTs", contentTsJSONArray.toString());

		// Corporate user token
		addCorporateUserToken(parms);

		// Webservice launch
		new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, AppParameters.CHECK_CONTENT_UPDATE_URL).withParameters(parms)
																												 .withTaskCode(CHECK_CONTENT_UPDATE_TASK_CODE)
																												 .applyDelayBetweenCalls(applyMinDelay)
																												 .responseCallback(this)
																												 .build()
																												 .callWebservice();
	}

	/**
	 * Allows to handle mozzo reader / native Android app and free / paid app difference in case user has switched from the other
	 */
	private void resetLocalDataOnAppStatusChange() {

		// Both default to false, so a first launch of a free or Mozzo Reader build triggers one
		// reset.
		boolean isMozzoReaderAlreadyCached = systemPrefs.getBoolean("mozzo_reader", false);
		boolean isFreeAppAlreadyCached = systemPrefs.getBoolean("is_free_app", false);

		if (isMozzoReaderAlreadyCached != AppParameters.IS_MOZZO_READER_DEVICE || isFreeAppAlreadyCached != AppParameters.IS_APPLICATION_FREE) {
			// resetAppCachedData clears every system preference, including these two keys, so they
			// must be written again afterwards.
			resetAppCachedData();

			systemPrefs.edit()
					   .putBoolean("mozzo_reader", AppParameters.IS_MOZZO_READER_DEVICE)
					   .putBoolean("is_free_app", AppParameters.IS_APPLICATION_FREE)
					   .apply();
		}
	}

	/**
	 * Resets local cached data (local issues timestamps, cached issues list and saved preferences)
	 */
	protected void resetAppCachedData() {

		// The timestamps are zeroed on the issue objects held by the storage manager.
		List<Issue> onStorageIssuesList = localStorageManager.getOnStorageIssuesList();
		for (Issue issue : onStorageIssuesList) {

			issue.issueTimestamp = 0;
		}

		// The saved list is overwritten with an empty string rather than deleted.
		GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(genericMagDataHolder, LOADED_ISSUES_LIST_FILE_NAME, "", null);
		genericMagDataHolder.clearLoadedIssuesList();

		// This wipes every key in system_prefs, including the splash URLs and the app status keys.
		systemPrefs.edit()
				   .clear()
				   .apply();
	}


	/* PUSH REGISTRATION SERVER FORWARDING */

	protected void sendRegistrationToServer(String regId) {
		// No registration request is made for an empty id.
		if (Utils.isEmptyString(regId)) {
			return;
		}

		String registerUrl = AppParameters.REGISTER_TO_PUSH_URL;

		Map<String, String> parms = new HashMap<>();
		parms.put("regId", regId);

		// There is no callback or task code, so the response is not handled here.
		new WebserviceProxy.WebserviceProxyBuilder(genericMagDataHolder, registerUrl).withParameters(parms).build().callWebservice();
	}



	/* ******************************************
		WEBSERVICE PROXY ERROR HANDLING CALLBACK
	   ****************************************** */

	/**
	 * Allows to handle network error
	 * In case error occured during fetchApplicationData call and overview data is not loaded,
	 * displays an alert to ask user to check internet connection
	 *
	 * @param requestType Integer code of the webservices calls defined in this class
	 */
	@Override
	public void onNetworkError(int requestType, int errorCode) {
		/* If network error occured during fetchApplicationData call and overview data is not loaded,
		 * ask user to check internet connection */
		if (getBaseContext() != null && requestType == APPLICATION_DATA_TASK_CODE && errorCode == -11
				&& genericMagDataHolder.getOverviewEntries().isEmpty()) {
			// The dialog must be shown on the main thread. The cast assumes the base context is a
			// MainActivity. This only happens for error code -11 on fetchApplicationData while no
			// overview entries exist.
			HandlerCompat.createAsync(Looper.getMainLooper()).post(() -> ((MainActivity) getBaseContext()).displayNetworkErrorDialog());
		}
	}

	/**
	 * Allows to handle webservice's request error
	 * Do nothing for now !
	 *
	 * @param requestType     Integer code of the webservices calls defined in this class
	 * @param errorJsonObject JSONObject containing the service's error code and message
	 */
	@Override
	public void onServiceError(int requestType, JSONObject errorJsonObject) {
		// Do nothing for now
	}


}
