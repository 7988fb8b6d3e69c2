/*
 * Copies a fetch-content JSON response into the app's global state: scalar settings go into static
 * fields of AppParameters, and lists go into the GenericMagDataHolder shared instance. parseJson
 * reads the "params" object first, then hands the "display" object to one parser per section.
 * Order matters because parseAppParameters stores the "overviewEntriesOrder" array in a static
 * field that parseOverviewParameters later walks. Most lists are cleared before they are refilled,
 * so each response replaces the previous one. A JSONException from a required key stops the run,
 * and the steps that already ran keep what they wrote.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.actions.UIActionParser;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CoverBandPlacement;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.PlusSectionCategory;
import com.melvarex.model.PreviewMode;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.RssFeed;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.StoreSubscription;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.model.SubscriptionType;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the JSON response to a fetch_content request, adding its entries to
 * the generic magazine information data class and the application parameters
 * class.
 * 
 */
public class FetchDataJSONParser {

	/**
	 * Holds the "overviewEntriesOrder" array from the last parseAppParameters call;
	 * parseOverviewParameters walks it, so it must be set before that method runs.
	 */
	private static JSONArray overviewEntriesNamesJsonArray;

	/**
	 * Entry point: the response must hold "params" and "display" objects, or getJSONObject throws
	 * before or between the section parsers, leaving any earlier section already applied.
	 */
	public static void parseJson(JSONObject jsonObject) throws JSONException {

		// Sets all parameters prior to the content to download. At the end of
		// this first parsing the application parameters will contain URLs for
		// the content downloading.
		JSONObject paramsJsonObject = jsonObject.getJSONObject("params");
		// Must run first: it fills the web-service URLs and sets overviewEntriesNamesJsonArray,
		// which parseOverviewParameters depends on.
		parseAppParameters(paramsJsonObject);

		// All remaining sections read from this object; a missing "display" key throws here after
		// AppParameters has already been updated.
		JSONObject displayJsonObject = jsonObject.getJSONObject("display");

		// Store offers, then editor and corporate sign-in settings, precede the overview so those
		// parameters are in place when overview entries are built.
		parseStoreSubscriptionsParameters(displayJsonObject);

		parseEditorSubscriptionParameters(displayJsonObject);

		// Only writes fields when a "corporate" node exists; otherwise values from an earlier
		// response stay in place.
		parseCorporateParameters(displayJsonObject);

		// Initial set-up, parses the content.
		parseOverviewParameters(displayJsonObject);

		// RSS feeds, protected search URLs and the "more" menu are independent of the overview and
		// of each other, except that both MC nodes share one list.
		parseRssFeedParameters(displayJsonObject);

		parseMCParameters(displayJsonObject);

		parsePlusSectionParameters(displayJsonObject);

		// "À propos" view parsing.
		parseAboutSectionParameters(displayJsonObject);
	}

	/**
	 * getInt results are autoboxed into the ArrayList<Integer> of preview pages below.
	 */
	@SuppressWarnings("boxing")
	private static void parseAppParameters(JSONObject jsonObject)
			throws JSONException {

		// optString returns an empty string for an absent key, so each URL field ends up empty
		// rather than keeping an old value.
		AppParameters.FETCH_CONTENT_URL = jsonObject
				.optString("fetchContentWS");

		AppParameters.FETCH_CONTENT_IDS_LIST_URL = jsonObject
				.optString("fetchRubricContentInfoWS");

		AppParameters.CHECK_CONTENT_UPDATE_URL = jsonObject
				.optString("checkContentUpdateWS");

		AppParameters.LOGIN_TO_EDITOR_URL = jsonObject
				.optString("loginToEditorWS");

		AppParameters.LOGIN_TO_CORPORATE_URL = jsonObject.optString("loginToKioskWS");

		AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL = jsonObject
				.optString("loginToKioskByProfileWS");

		AppParameters.GOOGLE_BILLING_URL = jsonObject
				.optString("purchaseGoogleProductWS");

		AppParameters.GOOGLE_PURCHASE_RESTORE_URL = jsonObject
				.optString("restorePurchasesWS");

		AppParameters.CONTENT_SEARCH_ENGINE_URL = jsonObject
				.optString("fetchSearchContentWS");

		AppParameters.REGISTER_TO_PUSH_URL = jsonObject
				.optString("pushRegisterWS");

		AppParameters.NOTIFY_SPARE_ACTIVATION_URL = jsonObject
				.optString("spareActivationNotifyWS");

		AppParameters.MONITORING_URL = jsonObject.optString("monitoringWS");

		AppParameters.SHARE_APP_URL = jsonObject.optString("shareURL");

		AppParameters.FCAD_SERVER_URL = jsonObject
				.optString("fetchAdWS");

		// Splashscreen.
		AppParameters.SPLASHSCREEN_BACKGROUND_URL = jsonObject
				.optString("splashscreenBackgroundUrl");

		AppParameters.SPLASHSCREEN_LOGO_URL = jsonObject
				.optString("splashscreenLogoUrl");

		AppParameters.SPLASHSCREEN_SIGNATURE_LOGO_URL = jsonObject
				.optString("splashscreenSignatureUrl");

		int showSignatureJsonValue = jsonObject
				.optInt("showSignature");
		// Only the value 1 makes the signature visible; an absent key gives optInt 0, hence false.
		AppParameters.IS_SIGNATURE_VISIBLE = (showSignatureJsonValue == 1);

		AppParameters.MOZZO_STORE_URL = jsonObject.optString("mozzoStoreUrl");

		AppParameters.APP_STORE_PAGE_URL = jsonObject.optString("appStorePageUrl");

		// User feedback
		AppParameters.FEEDBACK_POPUP_ENABLED = (jsonObject
				.optInt("feedbackPopupEnabled") == 1);
		// Falls back to 3 when the key is absent or not numeric; the interval below falls back to
		// 86400000 the same way.
		AppParameters.READER_USAGE_COUNT_THRESHOLD = jsonObject.optInt(
				"feedbackReaderUsageCountThreshold", 3);
		AppParameters.READER_USAGE_MIN_TIME_INTERVAL = jsonObject.optInt(
				"feedbackReaderUsageMinTimeInterval", 86400000);

		AppParameters.PREVIEW_IMAGES_BASE_URL = jsonObject.optString("previewImagesDownloadUrl");

		// Interstitial
		AppParameters.FCAD_INTERSTITIAL_ID =
				jsonObject.optString("fcAdInterstitialId");

		// SAS
		AppParameters.SAS_SITE_ID =
				jsonObject.optInt("sasSiteId");
		// SAS settings: absent keys give 0 for the numeric ids and counter, and an empty string
		// for the URL and page id.
		AppParameters.SAS_BASE_URL =
				jsonObject.optString("sasBaseUrl");
		// Read as a long, unlike the int site id and page counter.
		AppParameters.SAS_INTERSTITIAL_FORMAT_ID =
				jsonObject.optLong("sasInterstitialFormatId");
		AppParameters.SAS_INTERSTITIAL_PAGE_ID =
				jsonObject.optString("sasInterstitialPageId");
		AppParameters.SAS_INTERSTITIAL_PAGE_COUNT =
				jsonObject.optInt("sasInterstitialPageCounter");
		// Same 1-means-true convention as the other flags; any other value hides nothing.
		AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS =
				(jsonObject.optInt("sasHiddenForSubscribers") == 1);

		// An absent key yields 0.
		AppParameters.REFRESH_DATA_FREQ_IN_SECONDS = jsonObject
				.optInt("refreshDataFrequencyInSeconds");

		// Overview
		AppParameters.COVER_BAND_PLACEMENT_STRATEGY = CoverBandPlacement
				.fromString(jsonObject.optString("coverBandPlacement"));

		AppParameters.SEARCH_MODE = SearchMode
				.fromString(jsonObject.optString("searchMode"));

		// The preview mode is looked up by ordinal, with 0 used when the key is absent.
		AppParameters.PREVIEW_MODE = PreviewMode.byOrdinal(jsonObject
				.optInt("previewMode", 0));

		AppParameters.DEFAULT_PREVIEW_DURATION_IN_SECONDS = jsonObject
				.optInt("defaultPreviewDurationInSeconds");
		// A fresh list is assigned on every parse, so pages from a previous response never
		// accumulate.
		AppParameters.DEFAULT_PREVIEW_PAGES = new ArrayList<Integer>();
		// A key mapped to JSON null is skipped, leaving the list empty; each element must be
		// numeric or getInt throws.
		if (jsonObject.has("defaultPreviewPages")
				&& !jsonObject.isNull("defaultPreviewPages")) {
			JSONArray previewPagesJsonArray = jsonObject
					.optJSONArray("defaultPreviewPages");
			for (int i = 0; i < previewPagesJsonArray.length(); i++) {
				AppParameters.DEFAULT_PREVIEW_PAGES
						.add(previewPagesJsonArray.getInt(i));
			}
		}

		AppParameters.SUBSCRIPTION_USAGE_INFO = jsonObject
				.optString("subscriptionInfos");

		// Subscription
		AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION = SubscriptionType
				.fromString(jsonObject
						.optString("defaultSubscriptionRedirection",
								"EDITOR"));

		AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN = (jsonObject
				.optInt("closeLoginViewAfterSignIn") == 1);

		AppParameters.IS_APPLICATION_A_CORPORATE =
				(jsonObject.optInt("corporateApplication") == 1);

		AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL = jsonObject
				.optString("corporateWebLoginInterceptedUrl");

		AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED =
				(jsonObject.optInt("corporatePrivateLibrary") == 1);

		AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY = CorporateAutoConnect
				.fromString(jsonObject.optString("corporateAutoConnection"));

		// Three independent flags, each true only when its key holds 1.
		AppParameters.IS_APPLICATION_FREE = jsonObject.optInt("isFreeApp") == 1;
		AppParameters.IS_FREE_DEVICE = jsonObject.optInt("isFreeDevice") == 1;
		AppParameters.IS_MOZZO_READER_DEVICE = jsonObject.optInt("isReaderDevice") == 1;

		AppParameters.IGNORE_REGISTERED_PURCHASES = jsonObject
				.optInt("ignoreRegisteredPurchases") == 1;

		AppParameters.SUPPORT_SERVICE_EMAIL = jsonObject
				.optString("editorSupportServiceEmail");

		// Rebuilt from scratch; the null check below turns an absent or non-array key into zero
		// iterations.
		AppParameters.SPARE_APPLIANCE_CODES = new ArrayList<String>();
		final JSONArray spareCodesArray = jsonObject.optJSONArray("spareApplianceCodes");
		final int spareCodesLength = spareCodesArray == null ? 0 : spareCodesArray.length();
		for (int i = 0; i < spareCodesLength; ++i) {
			AppParameters.SPARE_APPLIANCE_CODES.add(spareCodesArray.getString(i));
		}

		// Required: getJSONArray throws if the key is missing, since the overview cannot be
		// ordered without it.
		overviewEntriesNamesJsonArray = jsonObject
				.getJSONArray("overviewEntriesOrder");
	}

	/**
	 * Rebuilds the store subscription offers: each array element is filled by
	 * StoreSubscriptionOffer.fillObjectFromJSON and kept only if that leaves a periodicity.
	 */
	private static void parseStoreSubscriptionsParameters(JSONObject jsonObject)
			throws JSONException {
		GenericMagDataHolder sharedInstance = GenericMagDataHolder
				.getSharedInstance();
		// Cleared before the key check, so a response without "subscriptions" leaves no offers at
		// all.
		sharedInstance.clearStoreSubscriptionsList();

		if (jsonObject.has("subscriptions") && !jsonObject.isNull("subscriptions")) {
			JSONArray subscriptionOffersJsonArray = jsonObject
					.optJSONArray("subscriptions");
			for (int i = 0; i < subscriptionOffersJsonArray.length(); i++) {
				JSONObject currentSubscriptionJsonObject = subscriptionOffersJsonArray
						.getJSONObject(i);
				StoreSubscription.StoreSubscriptionOffer currentSubscription = new StoreSubscription.StoreSubscriptionOffer();
				currentSubscription
						.fillObjectFromJSON(currentSubscriptionJsonObject);
				// Offers whose periodicity stayed null after filling are dropped.
				if (currentSubscription.periodicity != null) {
					sharedInstance.addStoreSubscriptionOffer(currentSubscription);
				}
			}
		}
	}

	/**
	 * The presence of "editorSubscription" alone decides EDITOR_SUBSCRIPTION_ENABLED; its text and
	 * URL fields are only overwritten when the node exists.
	 */
	private static void parseEditorSubscriptionParameters(JSONObject jsonObject)
			throws JSONException {
		if (jsonObject.has("editorSubscription")) {
			JSONObject editorSubscriptionJsonObject = jsonObject
					.getJSONObject("editorSubscription");

			AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE = editorSubscriptionJsonObject
					.optString("title");

			AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION = editorSubscriptionJsonObject
					.optString("description");

			AppParameters.EDITOR_SUBSCRIPTION_URL = editorSubscriptionJsonObject
					.optString("subscribeToEditorURL");

			AppParameters.EDITOR_PASSWORD_CHANGE_URL = editorSubscriptionJsonObject
					.optString("passwordChangeURL");

			AppParameters.EDITOR_SUBSCRIPTION_ENABLED = true;
		} else {
			// Only the flag is reset here; title, description and URLs from an earlier response
			// are left as they were.
			AppParameters.EDITOR_SUBSCRIPTION_ENABLED = false;
		}
	}


	/**
	 * No else branch: when "corporate" is absent nothing is reset, unlike the editor flag above.
	 */
	private static void parseCorporateParameters(JSONObject jsonObject) {
		if (jsonObject.has("corporate")) {
			JSONObject corporateJsonObject = jsonObject
					.optJSONObject("corporate");

			AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE = corporateJsonObject
					.optString("title");

			AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION = corporateJsonObject
					.optString("description");

			AppParameters.CORPORATE_WEB_LOGIN_URL = corporateJsonObject
					.optString("corporateWebLoginUrl");

			AppParameters.CORPORATE_PASSWORD_CHANGE_URL = corporateJsonObject
					.optString("passwordChangeURL");
		}
	}

	/**
	 * Rebuilds overview entries and issue rubrics in the order given by
	 * overviewEntriesNamesJsonArray. Each name is looked up in the "overview" object, its "type"
	 * picks a case, and each case builds an entry and appends it through addPropertiesToEntry. The
	 * index i is the position in the order array, not a count of added entries, so with order
	 * ["a","b","c"] and "b" missing, the identifiers use 0 and 2.
	 */
	private static void parseOverviewParameters(JSONObject jsonObject)
			throws JSONException {

		GenericMagDataHolder sharedInstance = GenericMagDataHolder
				.getSharedInstance();
		// Both lists are emptied up front, so entries from a previous response never survive.
		sharedInstance.clearOverviewEntries();
		sharedInstance.clearIssueRubrics();

		// Required: a missing "overview" object throws after both lists have been cleared.
		JSONObject overviewJsonObject = jsonObject.getJSONObject("overview");
		for (int i = 0; i < overviewEntriesNamesJsonArray.length(); i++) {
			String currentEntryKey = overviewEntriesNamesJsonArray
					.getString(i);
			// Names in the order array with no matching node are skipped silently.
			if (overviewJsonObject.has(currentEntryKey)) {
				JSONObject currentEntryJsonObject = overviewJsonObject
						.getJSONObject(currentEntryKey);
				String currentEntryType = currentEntryJsonObject
						.getString("type");

				// Every entry needs a "type" string (getString throws otherwise); unrecognised
				// types map to NONE and add nothing.
				switch (getEntryTypeByName(currentEntryType)) {
				case A_LA_UNE:
					ALaUneEntry aLaUneEntry = new ALaUneEntry();
					// Required for this type; getString throws if "contentId" is absent.
					aLaUneEntry.contentId = currentEntryJsonObject
							.getString("contentId");
					addPropertiesToEntry(aLaUneEntry, currentEntryJsonObject,
							i);
					break;

				case RUBRIC_SHORTCUT:
					RubricShortcutEntry rubricShortcutEntry = new RubricShortcutEntry();
					// "links" is optional; each link must be an object with a "rubricId", while
					// "name" may be missing.
					JSONArray linksJsonArray = currentEntryJsonObject
							.optJSONArray("links");
					final int linksJsonArrayLength = linksJsonArray == null ? 0
							: linksJsonArray.length();
					for (int linkIdx = 0; linkIdx < linksJsonArrayLength; ++linkIdx) {
						JSONObject linkJsonObject = linksJsonArray
								.getJSONObject(linkIdx);
						rubricShortcutEntry.addShortcut(
								linkJsonObject.getString("rubricId"),
								linkJsonObject.optString("name"));
					}
					addPropertiesToEntry(rubricShortcutEntry,
							currentEntryJsonObject, i);
					break;

				// Carries no fields of its own, only the shared type, identifier and title.
				case SUBSCRIPTION_HIGHLIGHT:
					SubscriptionHighlightEntry susbcriptionHighlighEntry = new SubscriptionHighlightEntry();
					addPropertiesToEntry(susbcriptionHighlighEntry,
							currentEntryJsonObject, i);
					break;

				// A rubric node yields two results: an overview entry and an IssueRubric in the
				// holder's rubric list.
				case RUBRIC_PREVIEW:
					RubricPreviewEntry rubricPreviewEntry = new RubricPreviewEntry();
					rubricPreviewEntry.rubricId = currentEntryJsonObject
							.optString("rubricId");
					rubricPreviewEntry.issueCount = currentEntryJsonObject
							.optInt("issueCount");
					rubricPreviewEntry.overviewIssueDisplayRange = currentEntryJsonObject
							.optInt("issueDisplayRange");

					// Both id arrays are optional and are skipped when absent or JSON null; their
					// elements are read as strings.
					if (currentEntryJsonObject.has("offeredIssues")
							&& !currentEntryJsonObject.isNull("offeredIssues")) {
						JSONArray offeredIssuesJsonArray = currentEntryJsonObject
								.optJSONArray("offeredIssues");
						for (int issueIdx = 0; issueIdx < offeredIssuesJsonArray
								.length(); issueIdx++) {
							rubricPreviewEntry
									.addOfferedContentId(offeredIssuesJsonArray
											.getString(issueIdx));
						}
					}
					if (currentEntryJsonObject.has("issuesDisplayed")
							&& !currentEntryJsonObject
									.isNull("issuesDisplayed")) {
						JSONArray issuesDisplayedJsonArray = currentEntryJsonObject
								.optJSONArray("issuesDisplayed");
						for (int issueIdx = 0; issueIdx < issuesDisplayedJsonArray
								.length(); issueIdx++) {
							rubricPreviewEntry
									.addDisplayedContentId(issuesDisplayedJsonArray
											.getString(issueIdx));
						}
					}

					// Must run before the fallback below, because it is what sets the title that
					// an empty rubricId falls back to.
					addPropertiesToEntry(rubricPreviewEntry,
							currentEntryJsonObject, i);

					// Example: rubricId "" and title "News" give rubricId "News", and the
					// identifier becomes "News" in place of the "rubric_i" form set by
					// addPropertiesToEntry.
					if (Utils.isEmptyString(rubricPreviewEntry.rubricId)) {
						rubricPreviewEntry.rubricId = rubricPreviewEntry.title;
					}
					rubricPreviewEntry.identifier = rubricPreviewEntry.rubricId;

					// The IssueRubric mirrors the entry: same id, the title as name, the display
					// range and both content id lists.
					IssueRubric issueRubric = new IssueRubric(
							rubricPreviewEntry.rubricId);
					issueRubric.setRubricName(rubricPreviewEntry.title);
					issueRubric
							.setOverviewIssueDisplayRange(rubricPreviewEntry.overviewIssueDisplayRange);
					issueRubric
							.addOfferedContentIds(rubricPreviewEntry
									.getOfferedContentIds());
					issueRubric
							.addRelatedContentIdsList(rubricPreviewEntry.getDisplayedContentIds());

					sharedInstance.addIssueRubric(issueRubric);
					break;

				case HIGHLIGHT:
					HighlightEntry highlightEntry = new HighlightEntry();
					highlightEntry.buttonTitle = currentEntryJsonObject
							.optString("buttonText");
					// "action" is required here (getString), unlike the INFO and web link cases,
					// which use optString.
					highlightEntry.action = UIActionParser
							.parseUIAction(currentEntryJsonObject
									.getString("action"));
					highlightEntry.titleColor = currentEntryJsonObject
							.optString("titleColor");
					highlightEntry.iconUrl = currentEntryJsonObject
							.optString("iconURL");
					highlightEntry.backgroundURL = currentEntryJsonObject
							.optString("backgroundURL");
					highlightEntry.backgroundColor = currentEntryJsonObject
							.optString("backgroundColor");
					addPropertiesToEntry(highlightEntry,
							currentEntryJsonObject, i);
					// Replaces the "highlight_i" identifier from addPropertiesToEntry with the
					// node's key in the overview object.
					highlightEntry.identifier = currentEntryKey;
					break;

				case BANNER:
					BannerEntry bannerEntry = new BannerEntry();
					bannerEntry.backImageUrl = currentEntryJsonObject
							.optString("backImageURL");
					bannerEntry.frontImageURL = currentEntryJsonObject
							.optString("frontImageURL");
					bannerEntry.action = UIActionParser
							.parseUIAction(currentEntryJsonObject
									.getString("action"));
					addPropertiesToEntry(bannerEntry, currentEntryJsonObject, i);
					break;

				case ASSOCIATED_APPLICATIONS:
					AssociatedApplicationsEntry associatedApplicationsEntry = new AssociatedApplicationsEntry();

					 // "apps" is optional; each app must be an object with a required "action",
					 // and its other fields default to empty strings.
					 JSONArray associatedApplicationJsonArray =
							 currentEntryJsonObject.optJSONArray("apps");
					 final int associatedAppsJsonArrayLength =
							 associatedApplicationJsonArray == null ? 0
									 : associatedApplicationJsonArray.length();
					 for (int appIdx = 0; appIdx < associatedAppsJsonArrayLength; ++appIdx) {
						 JSONObject associatedAppJsonObject =
								 associatedApplicationJsonArray.getJSONObject(appIdx);
						 AssociatedApplication associatedApplication = new AssociatedApplication();
						 associatedApplication.label = associatedAppJsonObject
								 .optString("name");
						 associatedApplication.description =
								 associatedAppJsonObject.optString("description");
						 associatedApplication.action = UIActionParser
								 .parseUIAction(associatedAppJsonObject
										 .getString("action"));
						 associatedApplication.iconURL = associatedAppJsonObject
								 .optString("iconURL");
						 associatedApplicationsEntry.addAssociatedApplication(associatedApplication);
					 }

					addPropertiesToEntry(associatedApplicationsEntry,
							currentEntryJsonObject, i);
					break;

				case SAS_BANNER:
					SASBannerEntry sasBannerEntry = new SASBannerEntry();
					// Both SAS ids are required and throw if missing; formatId must be numeric.
					sasBannerEntry.formatId = currentEntryJsonObject
							.getInt("formatId");
					sasBannerEntry.pageId = currentEntryJsonObject
							.getString("pageId");
					addPropertiesToEntry(sasBannerEntry, currentEntryJsonObject,
							i);
					break;

				case RSS_FEED:
					RssFeedEntry rssFeedEntry = new RssFeedEntry();
					// "xmlFiles" is required and only its first element is used; an empty array
					// makes getString(0) throw.
					JSONArray xmlFilesJsonArray = currentEntryJsonObject
							.getJSONArray("xmlFiles");
					rssFeedEntry.feedURL = xmlFilesJsonArray.getString(0);
					addPropertiesToEntry(rssFeedEntry, currentEntryJsonObject,
							i);
					// The feed URL replaces the "rss_i" identifier, so two rss nodes with the same
					// first file share one identifier.
					rssFeedEntry.identifier = rssFeedEntry.feedURL;
					break;

				case INFO:
					InfoEntry infoEntry = new InfoEntry();
					infoEntry.description = currentEntryJsonObject
							.optString("description");
					// optString gives an empty string when "action" is absent, and that is what
					// parseUIAction receives.
					infoEntry.action = UIActionParser
							.parseUIAction(currentEntryJsonObject
									.optString("action"));
					infoEntry.buttonTitle = currentEntryJsonObject
							.optString("buttonText");
					infoEntry.backgroundURL = currentEntryJsonObject
							.optString("backgroundURL");
					addPropertiesToEntry(infoEntry, currentEntryJsonObject, i);
					break;

				case WEB_LINKS:
					WebLinksEntry webLinksEntry = new WebLinksEntry();
					JSONArray webLinksJsonArray = currentEntryJsonObject
							.optJSONArray("links");
					final int webLinksJsonArrayLength = webLinksJsonArray == null ?
							0 : webLinksJsonArray.length();
							for (int webLinkIdx = 0; webLinkIdx < webLinksJsonArrayLength; ++webLinkIdx) {
								JSONObject webLinkJsonObject = webLinksJsonArray
										.getJSONObject(webLinkIdx);
								WebLink webLink = new WebLink();
								webLink.label = webLinkJsonObject.optString("name");
								webLink.iconURL = webLinkJsonObject.optString("iconURL");
								webLink.action = UIActionParser.parseUIAction(
										webLinkJsonObject.optString("action"));
								// Each web link carries a protection algorithm resolved by name
								// from "protectionAlgorithm"; an absent key passes an empty
								// string.
								webLink.protectionAlgoType =
										ProtectionAlgoType.parseName(
												webLinkJsonObject.optString("protectionAlgorithm"));
								webLinksEntry.addWebLink(webLink);
							}
					addPropertiesToEntry(webLinksEntry, currentEntryJsonObject,
							i);
					break;

				// Unknown types reach here and produce no entry, so they leave no trace in the
				// overview.
				case NONE:
					// Nothing to do for unknown node.
					break;
				}
			}

		}
	}

	/**
	 * Fill the infos displayed in overview for an OverviewEntry and adds the
	 * entry to the overview entries of the generic magazine information.
	 * @param overviewEntry the entry to fill.
	 * @param currentEntryJsonObject the json object from which information is read.
	 * @param i the position of the entry in the overview order.
	 * @throws JSONException
	 */
	private static void addPropertiesToEntry(OverviewEntry overviewEntry,
			JSONObject currentEntryJsonObject, int i) throws JSONException {

		// Reads "type" again and remaps it, so the stored entryType always matches the case that
		// built the entry.
		String entryType = currentEntryJsonObject.getString("type");
		overviewEntry.entryType = getEntryTypeByName(entryType);
		// Locale.US keeps the index as plain ASCII digits whatever the device locale; e.g. type
		// "banner" at position 3 gives "banner_3".
		overviewEntry.identifier = String.format(Locale.US, "%s_%d",
				entryType, i);

		// The title is only assigned when the key exists, so otherwise the entry keeps its class
		// default.
		if (currentEntryJsonObject.has("title")) {
			overviewEntry.title = currentEntryJsonObject.optString("title");
		}

		// Appends to the holder's overview list, so list order follows the overviewEntriesOrder
		// array, minus skipped names.
		GenericMagDataHolder.getSharedInstance().addOverviewEntry(
				overviewEntry);
	}

	/**
	 * Exact, case-sensitive matches; a null or unlisted name yields NONE. "rubric" maps to
	 * RUBRIC_PREVIEW and "presentation" to INFO.
	 */
	private static OverviewEntry.EntryType getEntryTypeByName(String typeName) {
		if (TextUtils.equals(typeName, "aLaUne")) {
			return OverviewEntry.EntryType.A_LA_UNE;
		} else if (TextUtils.equals(typeName, "rubricShortcuts")) {
			return OverviewEntry.EntryType.RUBRIC_SHORTCUT;
		} else if (TextUtils.equals(typeName, "subscriptionHighlight")) {
			return OverviewEntry.EntryType.SUBSCRIPTION_HIGHLIGHT;
		} else if (TextUtils.equals(typeName, "rubric")) {
			return OverviewEntry.EntryType.RUBRIC_PREVIEW;
		} else if (TextUtils.equals(typeName, "highlight")) {
			return OverviewEntry.EntryType.HIGHLIGHT;
		} else if (TextUtils.equals(typeName, "banner")) {
			return OverviewEntry.EntryType.BANNER;
		} else if (TextUtils.equals(typeName, "associatedApplications")) {
			return OverviewEntry.EntryType.ASSOCIATED_APPLICATIONS;
		} else if (TextUtils.equals(typeName, "sasBanner")) {
			return OverviewEntry.EntryType.SAS_BANNER;
		} else if (TextUtils.equals(typeName, "rss")) {
			return OverviewEntry.EntryType.RSS_FEED;
		} else if (TextUtils.equals(typeName, "webLinks")) {
			return OverviewEntry.EntryType.WEB_LINKS;
		} else if (TextUtils.equals(typeName, "presentation")) {
			return OverviewEntry.EntryType.INFO;
		} else {
			return OverviewEntry.EntryType.NONE;
		}
	}

	/************************************************************* 
	 * Parses all RSS Feed entries for a specific folder and adds them 
	 * to the generic magazine informations.
	 * @param jsonObject objet to be parsed
	 * @throws JSONException
 	 *************************************************************/
	private static void parseRssFeedParameters(JSONObject jsonObject)
			throws JSONException {
		// Rebuilds the RSS feed list from one array, each element filled by
		// RssFeed.fillObjectFromJSON.
		GenericMagDataHolder sharedInstance = GenericMagDataHolder
				.getSharedInstance();
		// Cleared first, so a response with no feed array leaves the list empty.
		sharedInstance.clearRssFeedsList();

		// Picks the first key present among "rvfRSS", "mciRSS" and "rss"; if none exists, "rss" is
		// kept and the check below finds nothing.
		String rssFeedFolder = "rvfRSS";
		if (!jsonObject.has(rssFeedFolder)) {
			if (jsonObject.has("mciRSS")) {
				rssFeedFolder = "mciRSS";
			} else {
				rssFeedFolder = "rss";
			}
		}

		// Presence alone chose the key, so "rvfRSS" mapped to JSON null is selected and then
		// skipped here, without falling back to the other keys.
		if (jsonObject.has(rssFeedFolder)
				&& !jsonObject.isNull(rssFeedFolder)) {

			JSONArray rssFeedsArray = jsonObject
					.optJSONArray(rssFeedFolder);

			// Each element must be a JSON object, or getJSONObject throws partway through with
			// earlier feeds already added.
			for (int i = 0; i < rssFeedsArray.length(); i++) {
				JSONObject currentRssFeedJsonObject = rssFeedsArray
						.getJSONObject(i);
				RssFeed rssFeed = new RssFeed();
				rssFeed.fillObjectFromJSON(currentRssFeedJsonObject);
				sharedInstance.addRssFeed(rssFeed);
			}
		}
	}

	/************************************************************* 
	 * Parses MC entries, looking for protected URL in the "rvfSearch"
	 * and "mciSearch" subfolders.
	 * @param jsonObject objet to be parsed
	 * @throws JSONException
 	 *************************************************************/
	private static void parseMCParameters(JSONObject jsonObject)
			throws JSONException {
		// Called in this order, and each call clears the shared list when its node exists, so with
		// both nodes present only the "mciSearch" URL remains.
		parseParametersForNodeName(jsonObject, "rvfSearch");
		parseParametersForNodeName(jsonObject, "mciSearch");
	}

	private static void parseParametersForNodeName(JSONObject jsonObject,
			String currentKeyName) throws JSONException {

		if (jsonObject.has(currentKeyName)) {
			GenericMagDataHolder sharedInstance = GenericMagDataHolder
					.getSharedInstance();
			// Clearing happens only when the node is present, so a response lacking both nodes
			// keeps the previous protected URLs.
			sharedInstance.clearProtectedUrlList();

			JSONObject monitoringJsonObject = jsonObject
					.getJSONObject(currentKeyName);
			// Both "url" and "protectionAlgorithm" are required strings in the node.
			sharedInstance.addProtectedUrl(
					monitoringJsonObject.getString("url"),
					monitoringJsonObject.getString("protectionAlgorithm"));
		}
	}

	/**
	 * Rebuilds the "more" menu: each category needs a "categoryName" and an "entries" array of
	 * items, and each item needs an "action".
	 */
	private static void parsePlusSectionParameters(JSONObject jsonObject)
			throws JSONException {
		GenericMagDataHolder sharedInstance = GenericMagDataHolder
				.getSharedInstance();

		// An absent or non-array "more" gives a null array and, through the length guard below, an
		// empty menu after the clear.
		JSONArray plusSectionJsonArray = jsonObject
				.optJSONArray("more");
		sharedInstance.clearPlusSectionCategoryList();
		final int plusSectionJsonArrayLength = plusSectionJsonArray == null ? 0
				: plusSectionJsonArray.length();
		for (int i = 0; i < plusSectionJsonArrayLength; i++) {
			JSONObject plusSectionCategoryJsonObject = plusSectionJsonArray
					.getJSONObject(i);
			PlusSectionCategory currentCategory = new PlusSectionCategory(
					plusSectionCategoryJsonObject.getString("categoryName"));

			// "entries" is required; getJSONArray is called on every iteration and again inside
			// the loop to fetch each item.
			for (int j = 0; j < plusSectionCategoryJsonObject.getJSONArray(
					"entries").length(); j++) {
				JSONObject currentPlusSectionMenuItemJsonObject = plusSectionCategoryJsonObject
						.getJSONArray("entries").getJSONObject(j);
				PlusSectionCategory.PlusSectionMenuItem sectionMenuItem = new PlusSectionCategory.PlusSectionMenuItem();
				sectionMenuItem.title = currentPlusSectionMenuItemJsonObject
						.optString("title");
				sectionMenuItem.iconUrl = currentPlusSectionMenuItemJsonObject
						.optString("iconURL");
				// Title and icon default to empty strings, but a missing "action" throws and stops
				// the whole parse.
				sectionMenuItem.action = UIActionParser
						.parseUIAction(currentPlusSectionMenuItemJsonObject
								.getString("action"));
				currentCategory.addLink(sectionMenuItem);
			}

			// A category is added only after all its items parse, so a failing item drops that
			// category and every later one.
			sharedInstance.addPlusSectionCategory(currentCategory);
		}
	}

	/**
	 * Updates the about-view fields only when "about" exists; otherwise earlier values are kept.
	 */
	private static void parseAboutSectionParameters(JSONObject jsonObject)
			throws JSONException {
		if (jsonObject.has("about")) {
			JSONObject aboutJsonObject = jsonObject.getJSONObject("about");
			AppParameters.ABOUT_VIEW_LOGO_URL = aboutJsonObject
					.optString("logoUrl");
			AppParameters.ABOUT_VIEW_DESCRIPTION = aboutJsonObject
					.optString("description");
			AppParameters.ABOUT_VIEW_SIGNATURE_URL = aboutJsonObject
					.optString("signatureUrl");
		}

	}
}
