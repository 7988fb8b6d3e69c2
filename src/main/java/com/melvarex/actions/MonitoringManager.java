/*
 * Sends one monitoring report to the monitoring web service. The action type picks a localized
 * context label and a message template, and the caller's message is formatted into that template.
 * Both strings are posted as the "context" and "message" parameters. Nothing is sent without a
 * context, with an empty message, or when the network is not reachable.
 */
package com.melvarex.actions;

import android.content.Context;

import com.melvarex.model.AppParameters;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.vanlife.R;

import java.util.HashMap;
import java.util.Map;

public class MonitoringManager {

    public static void sendMonitoringMessage(Context context, MonitoringActionType actionType, String message) {
        // Returning early means reports raised while offline are dropped, not stored for later.
        if(context == null || Utils.isEmptyString(message) || !Utils.isNetworkReachable(context.getApplicationContext())) {
            return;
        }

        // Both start empty, so a type that reaches the default branch still sends a request with
        // an empty context and message.
        String savedContext = "";
        String errorMessage = "";

        switch (actionType){
            case DATA_PARSING_ERROR:
                savedContext = context.getString(R.string.monitoring_webservice_context);
                errorMessage = context.getString(R.string.monitoring_webservice_message, message);
                break;
            case BILLING_ERROR:
                savedContext = context.getString(R.string.monitoring_billing_context);
                errorMessage = context.getString(R.string.monitoring_billing_message, message);
                break;
            case IMAGE_UNREACHABLE_ERROR:
                savedContext = context.getString(R.string.monitoring_download_context);
                errorMessage = context.getString(R.string.monitoring_download_cover_message, message);
                break;
            // Image and file failures share the download context label and differ only in their
            // message template.
            case FILE_UNREACHABLE_ERROR:
                savedContext = context.getString(R.string.monitoring_download_context);
                errorMessage = context.getString(R.string.monitoring_download_file_message, message);
                break;
            case USER_FEEDBACK:
                savedContext = context.getString(R.string.monitoring_user_feedback_context);
                errorMessage = context.getString(R.string.monitoring_user_feedback_message, message);
                break;
            default:
                break;
        }

        Map<String, String> params = new HashMap<>();
        params.put("context", savedContext);
        params.put("message", errorMessage);

        // The proxy is built and called at once, and the result of the call is not read here.
        WebserviceProxy.WebserviceProxyBuilder webserviceProxyBuilder = new WebserviceProxy.WebserviceProxyBuilder(context.getApplicationContext(), AppParameters.MONITORING_URL).withParameters(params);
        webserviceProxyBuilder.build().callWebservice();
    }

    /**
     * Selects which context label and message template sendMonitoringMessage uses.
     */
    public enum MonitoringActionType {
        DATA_PARSING_ERROR,
        BILLING_ERROR,
        IMAGE_UNREACHABLE_ERROR,
        FILE_UNREACHABLE_ERROR,
        USER_FEEDBACK,
    }
}
