/*
 * Signs the user in to a corporate account by login and password or by profile, with one
 * webservice callback for both. Each connect method keeps its inputs in fields and calls its own
 * URL. A returned token that differs from the signed-in account's is stored with the credentials
 * or profile, the account is signed in, and a CorporateLoginEvent is posted. Service errors with
 * code 1 sign out all accounts, and network errors fall back to a stored account whose login and
 * password match. Results reach the caller as messages through a weakly held callback.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateData;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.vanlife.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class CorporateLoginManager extends ContextWrapper {

    public interface CorporateLoginManagerCallback {
        void connectedToCorporateWithMessage(String message);
        void failedToConnectWithMessage(String message);
    }

    private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

    private WeakReference<CorporateLoginManagerCallback> corporateLoginManagerCallbackWeakReference;

    /**
     * Kept from the last connect call and never cleared, so a later profile call still sees an
     * earlier login and password.
     */
    private String login;
    private String password;
    private String profile;

    private final WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int responseCode, boolean fromCache, JSONObject response) {

            try {
                parseWebServiceResponse(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void parseWebServiceResponse(JSONObject response) throws JSONException {
            CorporateData corporateData = secureDataHandler.getCorporateData();
            CorporateData.CorporateAccount signedInCorporateAccount = corporateData.getSignedInCorporateAccount();

            // An empty or missing token ends handling with no callback and no event.
            String corporateToken = response.optString("kioskUserToken");
            if(Utils.isEmptyString(corporateToken)) {
                return;
            }

            // When the token matches the stored one, nothing is saved and only the success message
            // is sent.
            if(!TextUtils.equals(corporateToken, signedInCorporateAccount.getCorporateToken())) {
                // Credentials take precedence over the profile when both fields are set.
                if(!Utils.isEmptyString(login) && !Utils.isEmptyString(password)) {
                    signedInCorporateAccount.setCorporateCredentials(login, password);
                } else if (!Utils.isEmptyString(profile)) {
                    signedInCorporateAccount.setCorporateProfile(profile);
                }
                signedInCorporateAccount.setCorporateToken(response.getString("kioskUserToken"));

                corporateData.signInCorporateAccount(signedInCorporateAccount);
                // Session protection follows the build flag on every fresh sign-in.
                corporateData.setSessionProtectionEnabled(AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED);

                EventBus.getDefault().post(new CorporateLoginEvent());
            }

            // Uses the server's message when present, otherwise the default success string.
            String signinSuccessfulMessage = response.optString("message");
            if(Utils.isEmptyString(signinSuccessfulMessage)) {
                signinSuccessfulMessage = getString(R.string.corporate_sign_in_successful);
            }

            if(corporateLoginManagerCallbackWeakReference.get() != null) {
                corporateLoginManagerCallbackWeakReference.get().connectedToCorporateWithMessage(signinSuccessfulMessage);
            }
        }

        @Override
        public void onServiceError(int responseCode, JSONObject response) {

            // A missing errorCode defaults to 99, so only an explicit code 1 signs accounts out.
            int errorCode = response.optInt("errorCode", 99);

            //Sign out
            if (errorCode == 1) {
                CorporateData corporateData = secureDataHandler.getCorporateData();
                // The check avoids posting a CorporateLoginEvent when no account was signed in.
                if(corporateData.getSignedInCorporateAccount().isAccountSignedIn()) {
                    secureDataHandler.getCorporateData().signOutAllCorporateAccounts();
                    EventBus.getDefault().post(new CorporateLoginEvent());
                }
            }

            String errorMessage = getString(R.string.error_contact_support);
            // A non-empty server errorMessage replaces the default support message.
            String errorMessageFromWs = response.optString("errorMessage");
            if(!Utils.isEmptyString(errorMessageFromWs)) {
                errorMessage = errorMessageFromWs;
            }

            if(corporateLoginManagerCallbackWeakReference.get() != null) {
                corporateLoginManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
            }
        }

        @Override
        public void onNetworkError(int reason, int statusCode) {

            // Offline fallback: the login is compared ignoring case and the password exactly, so a
            // stored "User@Example" matches "user@example". A null login, as after profile-only
            // calls, skips every account.
            CorporateData corporateData = secureDataHandler.getCorporateData();
            List<CorporateData.CorporateAccount> corporateAccountList = corporateData.getCorporateAccountsList();
            for(CorporateData.CorporateAccount corporateAccount : corporateAccountList) {
                if(login != null && TextUtils.equals(corporateAccount.getCorporateLogin().toLowerCase(), login.toLowerCase()) && TextUtils.equals(corporateAccount.getCorporatePassword(), password)) {
                    // An account that is already signed in ends the handling silently, with no
                    // callback.
                    if(corporateAccount.isAccountSignedIn()) {
                        return;
                    }

                    corporateData.signInCorporateAccount(corporateAccount);
                    corporateData.setSessionProtectionEnabled(AppParameters.IS_CORPORATE_PRIVATE_LIBRARY_ENABLED);
                    EventBus.getDefault().post(new CorporateLoginEvent());

                    if(corporateLoginManagerCallbackWeakReference.get() != null) {
                        corporateLoginManagerCallbackWeakReference.get().connectedToCorporateWithMessage(getString(R.string.corporate_sign_in_successful));
                    }

                    return;
                }
            }

            String errorMessage = getString(R.string.error_contact_support);
            // The no-network message is shown only when the network is unreachable; otherwise the
            // generic support message is used.
            if(!Utils.isNetworkReachable(getBaseContext())) {
                errorMessage = getString(R.string.error_no_network);
            }

            if(corporateLoginManagerCallbackWeakReference.get() != null) {
                corporateLoginManagerCallbackWeakReference.get().failedToConnectWithMessage(errorMessage);
            }
        }
    };

    public CorporateLoginManager(Context context) {
        super(context);

        // Starts empty so results are dropped until a callback is set.
        corporateLoginManagerCallbackWeakReference = new WeakReference<>(null);
    }

    public void setCorporateLoginManagerCallback(CorporateLoginManagerCallback corporateLoginManagerCallback) {
        corporateLoginManagerCallbackWeakReference = new WeakReference<>(corporateLoginManagerCallback);
    }

    /**
     * Empty login or password returns at once without any callback.
     */
    public void connectToCorporate(String login, String password) {
        if(Utils.isEmptyString(login) || Utils.isEmptyString(password)) {
            return;
        }

        this.login = login;
        this.password = password;

        Map<String, String> headerParameters = new HashMap<>();
        // Sent as the request parameters through withParameters.
        headerParameters.put("login", login);
        headerParameters.put("password", password);

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_CORPORATE_URL).withParameters(headerParameters).responseCallback(webserviceProxyCallback).build();
        webserviceProxy.callWebservice();
    }

    public void connectToCorporateByProfile(String profile) {
        // An empty profile returns at once without any callback.
        if(Utils.isEmptyString(profile)) {
            return;
        }

        this.profile = profile;

        Map<String, String> headerParameters = new HashMap<>();
        headerParameters.put("profile", profile);

        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.LOGIN_TO_CORPORATE_BY_PROFILE_URL).withParameters(headerParameters).responseCallback(webserviceProxyCallback).build();
        webserviceProxy.callWebservice();
    }
}
