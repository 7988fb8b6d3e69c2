/*
 * Logs the user in to a publisher subscription through a web service and merges the reply into the
 * active subscription held by SecureDataHandler. loginToEditorSubscription keeps the credentials
 * and sends the request. The shared proxy callback then records periods per rubric and delivered
 * issue ids, marks the account connected, saves, and posts UnlockContentEvent when something new
 * was unlocked. Messages go to a weakly held listener. logoutEditorSubscription clears the
 * connected flag and also runs on an error code 1 reply while connected.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscriptionManager extends ContextWrapper
{
	/**
	 * ---------------------------------------------------------------------------------------------
	 * CALLBACK METHODS
	 * ---------------------------------------------------------------------------------------------
	 **/
	public interface EditorSubscriptionManagerCallback
	{
		/**
		 * Receives the server's message, or the default login-successful string when the reply has
		 * none.
		 */
		void connectedToEditorSubscriptionWithMessage(String successMessage);

		/**
		 * Receives the server's errorMessage, a no-network string, or the contact-support string.
		 */
		void failedToConnectWithMessage(String failMessage);
	}

	/**
	 * Set when login starts and read by the success handler, so the credentials saved are those of
	 * the latest request; a second login before the first reply overwrites them.
	 */
	private String login;
	private String password;
	private final SecureDataHandler secureDataHandler;
	/**
	 * One instance serves every request from this manager; getString and getBaseContext inside it
	 * resolve to the enclosing ContextWrapper.
	 */
	private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback()
	{
		@Override
		public void onJSONObjectReturned(final int requestId, boolean isResponseInCache, final JSONObject response)
		{
			try
			{
				// A missing key or wrong type throws JSONException, which is only printed, and the
				// listener is not told.
				parseWebServiceResponse(response);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		private void parseWebServiceResponse(final JSONObject response) throws JSONException
		{
			EditorSubscription activeEditorSubscription = secureDataHandler.getActiveEditorSubscription();
			boolean isNewContentUnlocked = false;
			// "rubrics" is an object keyed by rubric name, each holding an array of periods with
			// startDate and endDate; names() returns null for an empty object, which the loop
			// condition guards.
			if(response.has("rubrics"))
			{
				JSONObject rubricsJsonObject = response.getJSONObject("rubrics");
				final JSONArray rubricsKeyList = rubricsJsonObject.names();
				for(int rubricIndex=0 ; rubricsKeyList != null && rubricIndex < rubricsKeyList.length() ; rubricIndex++)
				{
					String rubricName = rubricsKeyList.getString(rubricIndex);
					final JSONArray rubricJsonArray = rubricsJsonObject.getJSONArray(rubricName);
					for(int periodIndex=0 ; periodIndex < rubricJsonArray.length() ; periodIndex++)
					{
						JSONObject rubricPeriodJsonObject = rubricJsonArray.getJSONObject(periodIndex);
						String startDate = rubricPeriodJsonObject.getString("startDate");
						String endDate = rubricPeriodJsonObject.getString("endDate");
						// A true result from addSubscriptionPeriod marks new content as unlocked.
						if(activeEditorSubscription.addSubscriptionPeriod(startDate, endDate, rubricName))
							isNewContentUnlocked = true;
					}
				}
			}
			if(response.has("issues"))
			{
				JSONArray issuesJsonArray = response.getJSONArray("issues");
				List<String> newContentIdList = new ArrayList<>();
				for(int contentIndex=0 ; contentIndex < issuesJsonArray.length() ; contentIndex++)
					newContentIdList.add(issuesJsonArray.getString(contentIndex));
				// Ids are merged only when the returned list differs from the available one, so an
				// identical reply leaves the issues untouched and sets no flag.
				if(!Utils.compareTwoStringLists(activeEditorSubscription.getAvailableContentIdList(), newContentIdList))
				{
					activeEditorSubscription.addDeliveredContentIds(newContentIdList);
					isNewContentUnlocked = true;
				}
			}
			/*-- Get Web service callback message --*/
			String successMessageFromJson = response.optString("message");
			// An absent "message" makes optString return an empty string, so the default success
			// text is used.
			if(Utils.isEmptyString(successMessageFromJson))
				successMessageFromJson = getString(R.string.editor_login_successful);
			/*-- Set connection to user account --*/

			activeEditorSubscription.setEditorSubscriptionCredentials(login, password);
			activeEditorSubscription.setConnectedToEditor(true);
			/*-- Get profile from web service response and store it in the subscription --*/
			String profile = response.optString("profiles");
			if (!Utils.isEmptyString(profile))
			{
				activeEditorSubscription.setProfile(profile);

			}
			/*-- Save data locally and report the subscription status to analytics --*/
			secureDataHandler.saveData();
			AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_\u00e9diteur", "connect\u00e9");
			if(isNewContentUnlocked)
				EventBus.getDefault().post(new UnlockContentEvent());
			// The reference may have been cleared, in which case the result is dropped.
			if (editorSubscriptionManagerCallbackWeakReference.get() != null)
				editorSubscriptionManagerCallbackWeakReference.get().connectedToEditorSubscriptionWithMessage(successMessageFromJson);
		}

		// A missing errorCode defaults to 99, so only an explicit code 1 while connected logs the
		// user out before the failure is reported.
		@Override
		public void onServiceError(final int requestId, JSONObject errorObject)
		{
			/*-- If error 1 is received while user is connected, log out --*/
			if (errorObject.optInt("errorCode", 99) == 1 && secureDataHandler.getActiveEditorSubscription().isConnectedToEditor())
				logoutEditorSubscription();
			/*-- Send callback message of failed connection --*/
			String errorMessageFromJson = getString(R.string.error_contact_support);
			// Non-empty server text replaces the contact-support string set above.
			String stringFromErrorMessage = errorObject.optString("errorMessage");
			if (!Utils.isEmptyString(stringFromErrorMessage))
			{
				errorMessageFromJson = stringFromErrorMessage;
			}
			if (editorSubscriptionManagerCallbackWeakReference.get() != null)
				editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessageFromJson);
		}

		@Override
		public void onNetworkError(final int requestId, int statusCode)
		{
			/*-- Network failure errors --*/
			String networkErrorMessage = getString(R.string.error_contact_support);
			// statusCode is not used; the message only tells an unreachable network apart from any
			// other failure.
			if (!Utils.isNetworkReachable(getBaseContext()))
				networkErrorMessage = getString(R.string.error_no_network);
			/*-- Send callback --*/
			if (editorSubscriptionManagerCallbackWeakReference.get() != null)
				editorSubscriptionManagerCallbackWeakReference.get().failedToConnectWithMessage(networkErrorMessage);
		}
	};

	/**
	 * ---------------------------------------------------------------------------------------------
	 * VARIABLES DECLARATION
	 * ---------------------------------------------------------------------------------------------
	 **/
	private WeakReference<EditorSubscriptionManagerCallback> editorSubscriptionManagerCallbackWeakReference;

	/**
	 * ---------------------------------------------------------------------------------------------
	 * PUBLIC METHODS FOR CALLBACK AND INTERACTION
	 * ---------------------------------------------------------------------------------------------
	 **/
	public EditorSubscriptionManager(Context base)
	{
		super(base);
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		// Starts with an empty reference so get() returns null rather than throwing before a
		// listener is set.
		editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(null);
	}

	public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback object)
	{
		// Only a weak reference is kept, so the caller must hold the listener itself for results
		// to arrive.
		editorSubscriptionManagerCallbackWeakReference = new WeakReference<>(object);
	}

	public void loginToEditorSubscription(String login, String password)
	{
		Map<String, String> parameters = new HashMap<>();
		// The credentials are kept in fields for the success handler and also sent as request
		// parameters.
		this.login = login;
		this.password = password;
		parameters.put("login", login);
		parameters.put("password", password);
		/*-- Request the status of user subscription --*/
		new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_EDITOR_URL)
				.withParameters(parameters)
				.responseCallback(webserviceProxyCallback).build().callWebservice();
	}

	public void logoutEditorSubscription()
	{
		// Only the connected flag is cleared; stored periods, issue ids and credentials are left
		// as they are.
		secureDataHandler.getActiveEditorSubscription().setConnectedToEditor(false);
		// Posted on every logout, whereas login posts it only when something new was unlocked.
		EventBus.getDefault().post(new UnlockContentEvent());
		AnalyticsManager.getAnalyticsManagerInstance().setUserProperty("abonnement_\u00e9diteur", "d\u00e9connect\u00e9");
		secureDataHandler.saveData();
	}
}
