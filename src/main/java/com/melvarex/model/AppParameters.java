/*
 * Holds process-wide configuration as mutable public static fields with no initializers, so until
 * code assigns them each String, enum and List reads as null, each int and long as 0 and each
 * boolean as false. Every reader shares one copy, and a write anywhere is seen by later readers in
 * the process, so whatever fills these values must run before any code reads them.
 */
package com.melvarex.model;

import java.util.List;

public class AppParameters {
	public static String FETCH_APPLICATION_DATA_URL;
	public static String FETCH_CONTENT_URL;
	public static String FETCH_CONTENT_IDS_LIST_URL;
	public static String REGISTER_TO_PUSH_URL;
	public static String CHECK_CONTENT_UPDATE_URL;
	public static String PREVIEW_IMAGES_BASE_URL;
	/**
	 * Starts at 0 like every int here, so a reader must not rely on it before it is assigned.
	 */
	public static int REFRESH_DATA_FREQ_IN_SECONDS;
	
	public static String EDITOR_SUBSCRIPTION_URL;
	public static boolean EDITOR_SUBSCRIPTION_ENABLED;
	public static boolean IS_APPLICATION_FREE;
	public static boolean IS_APPLICATION_A_CORPORATE;
	/**
	 * Null until assigned, even though CorporateAutoConnect.fromString itself never returns null
	 * and falls back to USER_DEFINED for unknown text.
	 */
	public static CorporateAutoConnect CORPORATE_AUTO_CONNECT_STRATEGY;
	public static SubscriptionType DEFAULT_SUBSCRIPTION_REDIRECTION;
	public static String CORPORATE_WEB_LOGIN_URL;
	public static String CORPORATE_WEB_LOGIN_INTERCEPTED_URL;
	public static String CORPORATE_SIGN_IN_PAGE_TITLE;
	public static String CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
	public static boolean IS_CORPORATE_PRIVATE_LIBRARY_ENABLED;
	public static boolean IS_FREE_DEVICE;
	public static String EDITOR_SUBSCRIPTION_PAGE_TITLE;
	public static String EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
	public static String APP_STORE_PAGE_URL;
	public static boolean CLOSE_LOGIN_VIEW_AFTER_SIGN_IN;
	
	public static String LOGIN_TO_CORPORATE_URL;
	public static String LOGIN_TO_CORPORATE_BY_PROFILE_URL;
	public static String LOGIN_TO_EDITOR_URL;
	
	public static String ISSUE_FILES_PATH;
	public static String OFFLINE_FILES_PATH;
	public static String IMG_FILES_PATH;
	public static String CACHE_FILES_PATH;
	public static String RSS_FILES_PATH;
	public static String ISSUE_TABLE_OF_CONTENTS_PATH;
	
	/**
	 * Null until assigned; CoverBandPlacement.fromString gives NONE for anything but exactly left
	 * or right.
	 */
	public static CoverBandPlacement COVER_BAND_PLACEMENT_STRATEGY;

	public static String GOOGLE_PURCHASE_RESTORE_URL;
	public static String GOOGLE_BILLING_URL;
	
	public static String MONITORING_URL;
	
	public static int DEFAULT_PREVIEW_DURATION_IN_SECONDS;
	public static PreviewMode PREVIEW_MODE;
	
	public static boolean DOWNLOAD_ON_WIFI_ONLY;
	
	public static String EDITOR_PASSWORD_CHANGE_URL;
	public static String CORPORATE_PASSWORD_CHANGE_URL;
	
	public static String FCAD_SERVER_URL;
	public static boolean IGNORE_REGISTERED_PURCHASES;

	/**
	 * Null until assigned rather than empty, so readers must guard against null before iterating.
	 */
	public static List<Integer> DEFAULT_PREVIEW_PAGES;

	public static String APP_ID;

	public static boolean IS_SIGNATURE_VISIBLE;

	public static boolean PUSH_DISABLED;
	public static String NOTIFY_SPARE_ACTIVATION_URL;

	/**
	 * Like DEFAULT_PREVIEW_PAGES, a null List, not an empty one, until something sets it.
	 */
	public static List<String> SPARE_APPLIANCE_CODES;
	
	public static boolean IS_MOZZO_READER_DEVICE;
	public static String MOZZO_STORE_URL;
	public static String SUBSCRIPTION_USAGE_INFO;
	
	public static SearchMode SEARCH_MODE;

	public static long SAS_INTERSTITIAL_FORMAT_ID;
	public static int SAS_INTERSTITIAL_PAGE_COUNT;
	public static String SAS_INTERSTITIAL_PAGE_ID;
	public static int SAS_SITE_ID;
	public static String SAS_BASE_URL;
	public static String FCAD_INTERSTITIAL_ID;
	public static boolean SAS_HIDDEN_FOR_SUBSCRIBERS;
	public static boolean FEEDBACK_POPUP_ENABLED;
	
	public static String ABOUT_VIEW_DESCRIPTION;
	public static String ABOUT_VIEW_LOGO_URL;
	public static String ABOUT_VIEW_SIGNATURE_URL;
	public static String SPLASHSCREEN_BACKGROUND_URL;
	public static String SPLASHSCREEN_LOGO_URL;
	public static String SPLASHSCREEN_SIGNATURE_LOGO_URL;

	/**
	 * READER_USAGE_COUNT_THRESHOLD and READER_USAGE_MIN_TIME_INTERVAL both start at 0, so a
	 * comparison made before loading sees zero.
	 */
	public static int READER_USAGE_COUNT_THRESHOLD;
	public static int READER_USAGE_MIN_TIME_INTERVAL;
	
	public static String SUPPORT_SERVICE_EMAIL;
	public static String SHARE_APP_URL;

	public static String CONTENT_SEARCH_ENGINE_URL;
}
