/*
 * Static helpers for screen metrics, network checks, string, date and hash formatting, thumbnail
 * URLs, storage statistics and the soft keyboard. Several of them depend on the shared
 * GenericMagDataHolder for its executor and active root directory, and on AppParameters constants.
 * Thumbnail URLs carry a token: the native getTokenForThumbnail output hashed with SHA-1.
 * isEmptyString is the guard most helpers use, and it also counts whitespace-only text and the
 * literal "null" as empty.
 */
package com.melvarex.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.text.HtmlCompat;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

	/**
	 * Returns 0 when the theme defines no actionBarSize.
	 */
	public static int getActionBarHeight(Context context) {
		int actionBarHeight = 0;
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return actionBarHeight;
	}

	/**
	 * On API 23 and later, only a Wi-Fi or cellular transport on the active network counts.
	 * Earlier versions use NetworkInfo's connected-or-connecting state.
	 */
	public static boolean isNetworkReachable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (connectivityManager != null) {
				NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
				if (capabilities != null) {
					return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
							capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
				}
			}
			return false;
		}
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}
	
	/**
	 * getNetworkId returns -1 when the device is not joined to any Wi-Fi network.
	 */
	public static boolean isWifiConnected(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo().getNetworkId() != -1;
	}

	/**
	 * Blank URLs are ignored, and a missing handler app is caught and printed.
	 */
	public static void openWebPageInBrowser(Context context, String url) {

		if (isEmptyString(url)) {
			return;
		}

		try {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The context must be an AppCompatActivity. Dismissing with state loss allowed also works
	 * after the activity has saved its state.
	 */
	public static void closeEditorSubscriptionScreen(Context context) {
		AppCompatDialogFragment fragment = (AppCompatDialogFragment) ((AppCompatActivity) context).getSupportFragmentManager().findFragmentByTag("editor_subscription_fragment");
		if (fragment != null) {
			fragment.dismissAllowingStateLoss();
		}
	}
	
	/**
	 * Truncates: 10 dp at density 2.625 is 26.25 px, which returns 26.
	 */
	public static int convertDpToPx(Context context, int dp) {
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
		return (int) px;
	}

	/**
	 * Keeps hue and saturation and scales brightness by 0.75, so a value of 0.8 becomes 0.6.
	 */
	public static int darkenColor(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[2] *= 0.75f;
		return Color.HSVToColor(hsv);
	}

	/**
	 * Takes the system width, but uses the app's display height instead when the orientation and
	 * the width/height relation disagree. Then 23.6% of that width is split over columns + 1 gaps:
	 * 1080 px with 3 columns gives 254 px, divided by 4 is 63.
	 */
	public static int computeSpacingForIssueGridView(Context context) {

		DisplayMetrics deviceDisplayMetrics = Resources.getSystem().getDisplayMetrics();
		int deviceWidth = deviceDisplayMetrics.widthPixels;
		int deviceDisplayHeight = context.getResources().getDisplayMetrics().heightPixels;

		int orientation = context.getResources().getConfiguration().orientation;
		if ((orientation == Configuration.ORIENTATION_LANDSCAPE && deviceWidth < deviceDisplayHeight)
				|| (orientation == Configuration.ORIENTATION_PORTRAIT && deviceWidth > deviceDisplayHeight)) {
			deviceWidth = deviceDisplayHeight;
		}

		double horizontalSpacingRatio = 23.6;
		int horizontalPadding = (int) (deviceWidth * horizontalSpacingRatio / 100);
		int horizontalSpacing = horizontalPadding / (context.getResources().getInteger(R.integer.number_of_columns_for_issues) + 1);
		return horizontalSpacing;
	}

	public static boolean isEmptyString(String string) {
		// A null string returns true at the first test, so trim() never runs on null.
		return TextUtils.isEmpty(string) || TextUtils.isEmpty(string.trim()) || TextUtils.equals(string, "null");
	}

	/**
	 * Joins the items with " + " and cuts the trailing separator: ["A", "B"] gives "A + B".
	 */
	public static String formatStringList(List<String> list) {

		if (list.isEmpty()) {
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (String item : list) {
			builder.append(item);
			builder.append(" + ");
		}
		String result = builder.toString();
		return result.substring(0, result.length() - 3);
	}

	/**
	 * Parses yyyy-MM-dd as local midnight in the default time zone. Blank or unparsable input
	 * gives 0.
	 */
	public static long getTimestampFromDateString(String dateString) {

		if (isEmptyString(dateString)) {
			return 0;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		long timestamp = 0;
		try {
			timestamp = sdf.parse(dateString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timestamp;
	}

	/**
	 * 0 maps to "". Other values are formatted as a long date in the default locale.
	 */
	public static String timestampToDateString(long timestamp) {

		if (timestamp == 0) {
			return "";
		}

		Date date = new Date(timestamp);
		DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
		return df.format(date);
	}

	/**
	 * Gives 32 lowercase hex characters of the MD5 of the UTF-8 bytes, or "" for blank input.
	 */
	public static String md5(String string) {

		if (isEmptyString(string)) {
			return "";
		}

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(string.getBytes(StandardCharsets.UTF_8));
			return convertToHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return "";
	}

	public static String sha1(String string) {

		// Built before the check, on every call: nextInt gives 0 to 999,999,999, so the fallback
		// is between 100,000 and 1,000,099,999 and changes from call to call.
		String fallbackString = Integer.toString(new Random().nextInt(1_000_000_000) + 100_000);

		if (isEmptyString(string)) {
			return fallbackString;
		}

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-1");
			digest.update(string.getBytes(StandardCharsets.UTF_8));
			return convertToHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return fallbackString;
	}

	/**
	 * Each byte becomes two lowercase hex digits; %02x treats bytes as unsigned, so -1 gives "ff".
	 */
	private static String convertToHex(final byte[] bytes) {
		Formatter formatter = new Formatter();
		for (byte b : bytes) {
			formatter.format("%02x", b);
		}
		return formatter.toString();
	}

	/**
	 * A null context does nothing; otherwise the keyboard is toggled with a forced show.
	 */
	public static void showKeyboard(Context context) {

		if (context == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Uses the view's window token; a null context does nothing.
	 */
	public static void hideKeyboardFromView(Context context, View view) {

		if (context == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static String getHDThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
		// The index is zero-padded to three digits: 7 gives "thumb007.jpg", and the small variant
		// gives "mthumb007.jpg". Indexes of 1000 or more print with more digits.
		String pageName = String.format(Locale.US, "thumb%03d.jpg", pageIndex);
		return getThumbUrlForIssueAtPageIndex(issue, pageName);
	}

	public static String getSmallThumbUrlForIssueAtPageIndex(Issue issue, int pageIndex) {
		String pageName = String.format(Locale.US, "mthumb%03d.jpg", pageIndex);
		return getThumbUrlForIssueAtPageIndex(issue, pageName);
	}

	/**
	 * Builds base + APP_ID/pdfTimestamp/token/contentId/pageName. APP_ID is appended right after
	 * the base URL, with no slash added between them.
	 */
	private static String getThumbUrlForIssueAtPageIndex(Issue issue, String pageName) {

		StringBuilder urlBuilder = new StringBuilder();
        String baseUrl = AppParameters.PREVIEW_IMAGES_BASE_URL;
		urlBuilder.append(baseUrl);
		String token = sha1(getTokenForThumbnail(baseUrl, String.valueOf(issue.pdfTimestamp), AppParameters.APP_ID, issue.contentId, pageName));
		urlBuilder.append(AppParameters.APP_ID);
		urlBuilder.append("/");
		urlBuilder.append(issue.pdfTimestamp);
		urlBuilder.append("/");
		urlBuilder.append(token);
		urlBuilder.append("/");
		urlBuilder.append(issue.contentId);
		urlBuilder.append("/");
		urlBuilder.append(pageName);
		return urlBuilder.toString();
	}

	/**
	 * Runs on the shared executor of GenericMagDataHolder.
	 */
	public static void executeTask(Runnable runnable) {
		GenericMagDataHolder.getSharedInstance().getExecutor().execute(runnable);
	}

	/**
	 * Sorts both lists in place, so the caller's lists are reordered and must be mutable, then
	 * compares them element by element.
	 */
	public static boolean compareTwoStringLists(List<String> list1, List<String> list2) {
		Collections.sort(list1);
		Collections.sort(list2);
		return list1.equals(list2);
	}

	/**
	 * unit grows by 1024 at each step, and unit / 1024 is the lower bound of the current range:
	 * 1536 fails the first test, passes the second, and 1536 / 1024 gives "1.5 Kb". The last case
	 * divides by 2^60, which still fits in a long.
	 */
	@SuppressWarnings("NumericOverflow")
	public static String bytesToHuman(long number) {

		long unit = 1024;
		if (number < unit) {
			return floatForm(number) + " byte";
		}
		if (number < (unit *= unit)) {
			return floatForm((double) number / (unit / 1024)) + " Kb";
		}
		if (number < (unit *= 1024)) {
			return floatForm((double) number / (unit / 1024)) + " Mb";
		}
		if (number < (unit *= 1024)) {
			return floatForm((double) number / (unit / 1024)) + " Gb";
		}
		if (number < (unit *= 1024)) {
			return floatForm((double) number / (unit / 1024)) + " Tb";
		}
		if (number < (unit *= 1024)) {
			return floatForm((double) number / (unit / 1024)) + " Pb";
		}

		return floatForm((double) number / unit) + " Eb";
	}

	/**
	 * At most two decimals, with trailing zeros dropped: 2.0 gives "2" and 1.234 gives "1.23".
	 */
	private static String floatForm(double number) {
		return new DecimalFormat("#.##").format(number);
	}

	/**
	 * Free bytes available to the app on the filesystem holding the active root directory:
	 * available blocks × block size.
	 */
	public static long getAvailableInternalMemorySize() {
		StatFs stat = getRootDirectoryStatFs();
		long blockSize = stat.getBlockSizeLong();
		long availableBlocks = stat.getAvailableBlocksLong();
		return availableBlocks * blockSize;
	}

	/**
	 * Total capacity of that same filesystem: block count × block size.
	 */
	public static long getTotalInternalMemorySize() {
		StatFs stat = getRootDirectoryStatFs();
		long blockSize = stat.getBlockSizeLong();
		long totalBlocks = stat.getBlockCountLong();
		return totalBlocks * blockSize;
	}

	private static StatFs getRootDirectoryStatFs() {

		File rootFolder = GenericMagDataHolder.getSharedInstance().getActiveRootDirectory();
		return new StatFs(rootFolder.getPath());
	}

	/**
	 * Returns the HMAC-SHA256 as 64 hex characters. Both strings are encoded with the platform
	 * default charset.
	 */
	public static String HMAC(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {

		Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
		SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
		sha256_HMAC.init(secret_key);

		return convertToHex(sha256_HMAC.doFinal(data.getBytes()));
	}

	/**
	 * Parsing in UTC gives milliseconds since midnight: "01:02:03" returns 3,723,000. Blank or
	 * invalid input returns 0.
	 */
	public static long hourStringToMilliSeconds(String hourString) {

		if (isEmptyString(hourString)) {
			return 0;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		long milliseconds = 0;
		try {
			milliseconds = sdf.parse(hourString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return milliseconds;
	}

	/**
	 * Below one hour prints mm:ss, so 65,000 gives "01:05"; otherwise HH:mm:ss. Because a time of
	 * day is formatted, 25 hours prints as "01:00:00".
	 */
	public static String milliSecondsToHourString(long milliseconds) {

		SimpleDateFormat sdf;
		int hours = (int) (milliseconds / 3600000);
		if (hours == 0) {
			sdf = new SimpleDateFormat("mm:ss", Locale.getDefault());
		} else {
			sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
		}
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String hourString;
		hourString = sdf.format(new Date(milliseconds));
		return hourString;
	}

	public static Spanned textFromHtml(String htmlString) {
		// Legacy mode separates block elements such as paragraphs with blank lines.
		return HtmlCompat.fromHtml(htmlString, HtmlCompat.FROM_HTML_MODE_LEGACY);
	}

	/**
	 * Implemented through JNI; calling it before its native library is loaded throws
	 * UnsatisfiedLinkError.
	 */
	public static native String getTokenForThumbnail(String baseUrl, String pdfTimestamp, String appId, String contentId, String page);
}
