/*
 * Keeps the corporate accounts, which one is signed in, the last signed-in login and two session
 * flags, and round-trips them through JSON. Sign-in and sign-out change the isSignedIn flag of
 * listed accounts directly, and account identity is login plus password, so contains and indexOf
 * match on those two fields. getSignedInCorporateAccount returns a blank account instead of null
 * when none is signed in.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CorporateData implements JSONParcelable {
	private final List<CorporateAccount> corporateAccountList;
	private String lastSignedInCorporateLogin;
	private boolean autoConnectEnabled;
	private boolean sessionProtectionEnabled;
	
	public CorporateData() {
		corporateAccountList = new ArrayList<CorporateAccount>();
	}
	
	@Override
	public void fillObjectFromJSON(JSONObject jsonObj) throws JSONException {
		// A missing or null list key leaves the current accounts untouched rather than clearing
		// them.
		if (jsonObj.has("corporateAccountList") && !jsonObj.isNull("corporateAccountList")) {
			JSONArray corporateAccounts = jsonObj.getJSONArray("corporateAccountList");
			CorporateAccount corporateAccount; 
			
			// the stored list replaces the current one
			if (!corporateAccountList.isEmpty()) {
				corporateAccountList.clear();
			}
			
			// If one element is not an object, the exception escapes after the list was cleared,
			// leaving only the accounts parsed so far.
			for (int i = 0; i < corporateAccounts.length(); i++) {
				corporateAccount = new CorporateAccount();
				corporateAccount.fillObjectFromJSON(corporateAccounts.getJSONObject(i));
				corporateAccountList.add(corporateAccount);
			}
		}
		// Absent keys give an empty login string, autoConnectEnabled true and
		// sessionProtectionEnabled false.
		lastSignedInCorporateLogin = jsonObj.optString("lastSignedInCorporateLogin");
		autoConnectEnabled = jsonObj.optBoolean("autoConnectEnabled", true);
		sessionProtectionEnabled = jsonObj.optBoolean("sessionProtectionEnabled");
	}

	@Override
	public JSONObject parseToJSON() {
		JSONObject jsonObj = new JSONObject();
		
		try {
			// An empty list writes no key at all, so reading this JSON back into an object that
			// already holds accounts keeps them instead of emptying it.
			if (!corporateAccountList.isEmpty()) {
				JSONArray corporateAccounts = new JSONArray();
				
				for (CorporateAccount corporate : corporateAccountList) {
					corporateAccounts.put(corporate.parseToJSON());
				}
				
				jsonObj.put("corporateAccountList", corporateAccounts);
			}
			jsonObj.put("lastSignedInCorporateLogin", lastSignedInCorporateLogin);
			jsonObj.put("autoConnectEnabled", autoConnectEnabled);
			jsonObj.put("sessionProtectionEnabled", sessionProtectionEnabled);
			
			return jsonObj;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Returns the live list, so callers can change the stored accounts.
	 */
	public List<CorporateAccount> getCorporateAccountsList() {
		return corporateAccountList;
	}
	
	/**
	 * Returns the first flagged account, or a new blank one with empty login and token whose
	 * isAccountSignedIn is false, never null.
	 */
	public CorporateAccount getSignedInCorporateAccount() {
		for (CorporateAccount account : corporateAccountList) {
			if (account.isSignedIn) {
				return account;
			}
		}
		
		return new CorporateAccount();
	}
	
	public void signInCorporateAccount(CorporateAccount account) {
		// Every flag is cleared first so that after the call exactly one account, the one flagged
		// below, is signed in.
		for (CorporateAccount corporate : corporateAccountList) {
			corporate.isSignedIn = false;
		}
		// Matching uses equals, login plus password: an argument equal to a stored account is
		// swapped for the stored instance, which gets the flag, and the argument itself is not
		// added.
		if (corporateAccountList.contains(account)) {
			account = corporateAccountList.get(corporateAccountList.indexOf(account));
		} else {
			corporateAccountList.add(account);
		}
		account.isSignedIn = true;
		lastSignedInCorporateLogin = account.corporateLogin;
	}
	
	public String getLastSignedInCorporateLogin() {
		return lastSignedInCorporateLogin;
	}
	
	/**
	 * Returns true only when at least one account was flagged; lastSignedInCorporateLogin is left
	 * as it was.
	 */
	public boolean signOutAllCorporateAccounts() {
		boolean isSignedOut = false;
		for (CorporateAccount corporate : corporateAccountList) {
			if (corporate.isSignedIn) {
				corporate.isSignedIn = false;
				isSignedOut = true;
			}
		}
		
		return isSignedOut;
	}
	
	public boolean isAutoConnectEnabled() {
		return autoConnectEnabled;
	}
	
	public void setAutoConnectEnabled(boolean autoConnectEnabled) {
		this.autoConnectEnabled = autoConnectEnabled;
	}

	public boolean isSessionProtectionEnabled() {
		return sessionProtectionEnabled;
	}

	public void setSessionProtectionEnabled(boolean isSessionProtectionEnabled) {
		this.sessionProtectionEnabled = isSessionProtectionEnabled;
	}

	static public class CorporateAccount implements JSONParcelable, NullObject {
		private String corporateLogin = "";
		private String corporatePassword = "";
		private String corporateProfile;
		private String corporateToken = "";
		private boolean isSignedIn;

		@Override
		public void fillObjectFromJSON(JSONObject jsonObj) {
			corporateLogin = jsonObj.optString("corporateLogin");
			corporatePassword = jsonObj.optString("corporatePassword");
			corporateProfile = jsonObj.optString("corporateProfile");
			corporateToken = jsonObj.optString("corporateToken");
			isSignedIn = jsonObj.optBoolean("isSignedIn");

		}

		@Override
		public JSONObject parseToJSON() {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("corporateLogin", corporateLogin);
				jsonObj.put("corporatePassword", corporatePassword);
				jsonObj.put("corporateProfile", corporateProfile);
				jsonObj.put("corporateToken", corporateToken);
				jsonObj.put("isSignedIn", isSignedIn);
				return jsonObj;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public boolean equals(Object o) {
			// Only login and password decide equality; profile, token and flag are ignored.
			if (getClass() != o.getClass()) {
				return false;
			}

			CorporateAccount corporateAccount = (CorporateAccount) o;
			return TextUtils.equals(corporateAccount.corporateLogin, corporateLogin) && TextUtils.equals(corporateAccount.corporatePassword, corporatePassword);
		}

		public String getCorporateLogin() {
			return Utils.isEmptyString(corporateLogin) ? "" : corporateLogin;
		}

		public String getCorporatePassword() {
			return Utils.isEmptyString(corporatePassword) ? "" : corporatePassword;
		}
		
		public void setCorporateCredentials(String login, String password) {
			// Empty arguments keep the old value, yet the account is marked signed in even if both
			// are empty.
			if (!Utils.isEmptyString(login)) {
				corporateLogin = login;
			}
			if (!Utils.isEmptyString(password)) {
				corporatePassword = password;
			}
			isSignedIn = true;
		}

		public void setCorporateProfile(String profile) {
			// As with credentials, an empty profile is ignored but the account is still flagged
			// signed in.
			if (!Utils.isEmptyString(profile)) {
				corporateProfile = profile;
			}
			isSignedIn = true;
		}

		public String getCorporateToken() {
			return corporateToken;
		}

		public void setCorporateToken(String corporateToken) {
			this.corporateToken = corporateToken;
		}

		public boolean isAccountSignedIn() {
			return isSignedIn;
		}

		@Override
		public boolean isNil() {
			// Only login and profile are tested; password and token do not affect the result.
			return Utils.isEmptyString(corporateLogin) && Utils.isEmptyString(corporateProfile);
		}
	}
}
