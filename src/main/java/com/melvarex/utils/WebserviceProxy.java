package com.melvarex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.melvarex.model.AppParameters;
import com.melvarex.vanlife.BuildConfig;
import com.melvarex.vanlife.GenericMagDataHolder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls a webservice of the backend: a form-urlencoded POST of the parameters plus the standard properties,
 * sent through the application's Volley queue, answered by a JSON object.
 * <ul>
 * <li>a JSON object without "errorCode" goes to onJSONObjectReturned, with isCachedValue = true;</li>
 * <li>a JSON object with "errorCode" (and "errorMessage") goes to onServiceError;</li>
 * <li>no connection to the server gives onNetworkError with -11, any other failure the HTTP status (or -1).</li>
 * </ul>
 * A call built with saveToInternalStorage() first replays the answer saved by its last success (same URL and
 * parameters) with isCachedValue = false, then saves the new answer. With applyDelayBetweenCalls(true), the server
 * isn't called again while its last success is younger than REFRESH_DATA_FREQ_IN_SECONDS.
 * Callbacks run on the main thread; none comes after cancelWebserviceCall().
 */
public class WebserviceProxy {

    public interface WebserviceProxyCallback {
        void onJSONObjectReturned(int taskCode, boolean isCachedValue, JSONObject jsonObject);

        void onServiceError(int taskCode, JSONObject errorJsonObject);

        void onNetworkError(int taskCode, int errorCode);
    }

    private static final int NO_NETWORK_ERROR_CODE = -11;
    private static final String WEBSERVICE_PREFS = "webservice_proxy_prefs";

    private final Context context;
    private final String url;
    private final Map<String, String> parameters;
    private final WebserviceProxyCallback callback;
    private final boolean saveToInternalStorage;
    private final boolean applyDelayBetweenCalls;
    private final int taskCode;
    private final String storageKey;
    private volatile boolean isCancelled;
    private Request<JSONObject> request;

    private WebserviceProxy(WebserviceProxyBuilder builder) {
        context = builder.context.getApplicationContext();
        url = builder.url;
        callback = builder.callback;
        saveToInternalStorage = builder.saveToInternalStorage;
        applyDelayBetweenCalls = builder.applyDelayBetweenCalls;
        taskCode = builder.taskCode;

        parameters = new TreeMap<>();
        for (Map.Entry<String, String> parameter : builder.parameters.entrySet()) {
            parameters.put(parameter.getKey(), parameter.getValue() == null ? "" : parameter.getValue());
        }
        storageKey = "webservice_" + Utils.md5(url + parameters);
        addStandardPropertiesToMap(context, parameters);
    }

    /**
     * Adds the properties sent with every call: appId, deviceId, platform, version and lang
     */
    public static void addStandardPropertiesToMap(Context context, Map<String, String> parameters) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        parameters.put("appId", AppParameters.APP_ID == null ? "" : AppParameters.APP_ID);
        parameters.put("deviceId", deviceId == null ? "" : deviceId);
        parameters.put("platform", "android");
        parameters.put("version", BuildConfig.VERSION_NAME);
        parameters.put("lang", Locale.getDefault().getLanguage());
    }

    public void callWebservice() {
        if (TextUtils.isEmpty(url)) {
            new Handler(Looper.getMainLooper()).post(() -> onError(new VolleyError("No URL")));
            return;
        }

        if (saveToInternalStorage) {
            GenericFileUtils.readEncryptedFileFromInternalStorageAsynchronously(context, storageKey, savedAnswer -> {
                boolean isAnswerReplayed = replaySavedAnswer(savedAnswer);
                if (!isAnswerReplayed || !isCallDelayed()) {
                    sendRequest();
                }
            });
        } else if (!isCallDelayed()) {
            sendRequest();
        }
    }

    public void cancelWebserviceCall() {
        isCancelled = true;
        if (request != null) {
            request.cancel();
        }
    }

    private boolean replaySavedAnswer(String savedAnswer) {
        if (TextUtils.isEmpty(savedAnswer)) {
            return false;
        }
        try {
            JSONObject jsonObject = new JSONObject(savedAnswer);
            if (!isCancelled && callback != null) {
                callback.onJSONObjectReturned(taskCode, false, jsonObject);
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private boolean isCallDelayed() {
        long lastSuccessTime = context.getSharedPreferences(WEBSERVICE_PREFS, Context.MODE_PRIVATE).getLong(storageKey, 0);
        return applyDelayBetweenCalls && System.currentTimeMillis() - lastSuccessTime < AppParameters.REFRESH_DATA_FREQ_IN_SECONDS * 1000L;
    }

    private void sendRequest() {
        if (isCancelled) {
            return;
        }

        request = new Request<JSONObject>(Request.Method.POST, url, this::onError) {
            @Override
            protected Map<String, String> getParams() {
                return parameters;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    return Response.success(parseJSONObject(response), null);
                } catch (JSONException e) {
                    return Response.error(new ParseError(response));
                }
            }

            @Override
            protected void deliverResponse(JSONObject response) {
                onResponse(response);
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(request);
    }

    private static JSONObject parseJSONObject(NetworkResponse response) throws JSONException {
        return new JSONObject(new String(response.data, StandardCharsets.UTF_8));
    }

    private void onResponse(JSONObject jsonObject) {
        if (isCancelled) {
            return;
        }
        if (jsonObject.has("errorCode")) {
            if (callback != null) {
                callback.onServiceError(taskCode, jsonObject);
            }
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(WEBSERVICE_PREFS, Context.MODE_PRIVATE);
        preferences.edit().putLong(storageKey, System.currentTimeMillis()).apply();
        if (saveToInternalStorage) {
            GenericFileUtils.saveEncryptedDataInPrivateStorageAsynchronously(context, storageKey, jsonObject.toString(), null);
        }
        if (callback != null) {
            callback.onJSONObjectReturned(taskCode, true, jsonObject);
        }
    }

    private void onError(VolleyError error) {
        if (isCancelled || callback == null) {
            return;
        }

        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {
            try {
                JSONObject errorJsonObject = parseJSONObject(response);
                if (errorJsonObject.has("errorCode")) {
                    callback.onServiceError(taskCode, errorJsonObject);
                    return;
                }
            } catch (JSONException ignored) {
                // not a service error
            }
        }

        if (error instanceof NoConnectionError || error instanceof TimeoutError) {
            callback.onNetworkError(taskCode, NO_NETWORK_ERROR_CODE);
        } else {
            callback.onNetworkError(taskCode, response != null ? response.statusCode : -1);
        }
    }

    public static class WebserviceProxyBuilder {
        private final Context context;
        private final String url;
        private Map<String, String> parameters = new HashMap<>();
        private WebserviceProxyCallback callback;
        private boolean saveToInternalStorage;
        private boolean applyDelayBetweenCalls;
        private int taskCode;

        public WebserviceProxyBuilder(Context context, String url) {
            this.context = context;
            this.url = url;
        }

        public WebserviceProxyBuilder withParameters(Map<String, String> parameters) {
            this.parameters = parameters;
            return this;
        }

        public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback callback) {
            this.callback = callback;
            return this;
        }

        public WebserviceProxyBuilder saveToInternalStorage() {
            this.saveToInternalStorage = true;
            return this;
        }

        public WebserviceProxyBuilder applyDelayBetweenCalls(boolean applyDelayBetweenCalls) {
            this.applyDelayBetweenCalls = applyDelayBetweenCalls;
            return this;
        }

        public WebserviceProxyBuilder withTaskCode(int taskCode) {
            this.taskCode = taskCode;
            return this;
        }

        public WebserviceProxy build() {
            return new WebserviceProxy(this);
        }
    }
}
