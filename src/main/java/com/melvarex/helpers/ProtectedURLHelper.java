/*
 * Appends a signed token to URLs that need protection, so a server can check the request came from
 * this app for the logged-in editor subscriber. The two public builders supply different token
 * inputs, one for plain web links and one for an RSS article that also uses its URN and algorithm
 * index, through a small resolver passed to `buildProtectedUrl`. That method skips signing when
 * the protection type is `NONE` or no editor subscription is connected. Otherwise it hashes the
 * resolved token, signs it with the algorithm's secret and adds token, sign, timestamp and login
 * as query parameters. The raw token strings and secrets come from native methods.
 */
package com.melvarex.helpers;

import android.net.Uri;

import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.utils.Utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class ProtectedURLHelper {
    public interface ProtectedURLResolver {
        String resolveProtectedUrl();
    }

    private interface TokenResolver {
        String resolveToken(String timestamp, String login);
    }

    public static String buildProtectedWebLink(String url, ProtectionAlgoType protectionAlgoType) {
        return buildProtectedUrl(url, protectionAlgoType, (timestamp, login) -> getTokenForWebLink(timestamp, login, AppParameters.APP_ID));
    }

    public static String buildRssArticleProtectedUrl(String url, String articleURN, ProtectionAlgoType protectionAlgoType) {
        // The enum's ordinal is the algorithm index passed to native code, so reordering
        // `ProtectionAlgoType` constants changes which algorithm is chosen.
        return buildProtectedUrl(url, protectionAlgoType, (timestamp, login) -> getTokenForRSSWithIndex(timestamp, login, articleURN, AppParameters.APP_ID, protectionAlgoType.ordinal()));
    }

    public static String getProtectionAlgorithmSecret(ProtectionAlgoType protectionAlgoType) {
        return getProtectionAlgorithmSecretByIndex(protectionAlgoType.ordinal());
    }

    private static String buildProtectedUrl(String finalUrl, ProtectionAlgoType protectionAlgoType, TokenResolver tokenResolver) {
        if (protectionAlgoType == ProtectionAlgoType.NONE) {
            return finalUrl;
        }

        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        if (!secureDataHandler.getActiveEditorSubscription().isConnectedToEditor()) {
            // Not connected to an editor subscription.
            return finalUrl;
        }
        // A millisecond timestamp goes into both the token input and the query, so each call
        // produces a different token.
        String timestamp = Long.toString(System.currentTimeMillis());
        String login = secureDataHandler.getActiveEditorSubscription().getEditorSubscriptionLogin();

        // The native resolver's output is SHA-1 hashed, and the hash is what gets sent and signed.
        String token = Utils.sha1(tokenResolver.resolveToken(timestamp, login));
        String sign = "";
        // If the HMAC throws, sign stays the empty string and the URL is still built with an empty
        // sign parameter.
        try {
            sign = Utils.HMAC(token, getProtectionAlgorithmSecret(protectionAlgoType));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }

        // `appendQueryParameter` encodes each value and keeps any query already present in the
        // URL.
        Uri uriTemplate = Uri.parse(finalUrl);
        return uriTemplate.buildUpon()
                .appendQueryParameter("token", token)
                .appendQueryParameter("sign", sign)
                .appendQueryParameter("timestamp", timestamp)
                .appendQueryParameter("login", login)
                .build().toString();
    }

    private static native String getTokenForWebLink(String timestamp, String login, String appIdentifier);

    private static native String getTokenForRSSWithIndex(String timestamp, String login, String rssItemURN, String appIdentifier, int algorithmIndex);

    private static native String getProtectionAlgorithmSecretByIndex(int algorithmIndex);
}
