package com.melvarex.fcframework.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.melvarex.fcframework.controllers.FCInterstitialFragment;
import com.melvarex.fcframework.model.AdOrientation;
import com.melvarex.fcframework.model.FCAdData;
import com.melvarex.fcframework.model.FCAdParams;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.fcframework.model.FCConst;
import com.melvarex.fcframework.model.FCInterstitialListener;
import com.melvarex.fcframework.model.FCInterstitialParams;
import com.melvarex.utils.InputStreamRequest;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.vanlife.GenericMagDataHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the interstitial Ad of a campaign: asks the Ad server for its data, downloads its background images,
 * then tells the FCAdListener, and displays it on demand.
 */
public class FCAdManager {

    public interface FCAdListener {
        /**
         * Triggered when the Ad and its images are loaded
         */
        void onAdLoaded(FCAdType adType, String campaignName);
    }

    private static FCAdManager fcAdManager;

    private final Context context;
    private WebserviceProxy webserviceProxy;
    private Request<byte[]> imageRequest;
    private FCAdData loadingAdData;
    private FCAdData interstitialAdData;

    private FCAdManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static FCAdManager getInstance(Context context) {
        if (fcAdManager == null) {
            fcAdManager = new FCAdManager(context);
        }
        return fcAdManager;
    }

    public void loadInterstitial(FCAdParams adParams) {
        cleanup();

        Map<String, String> parameters = new HashMap<>();
        if (adParams.getParameters() != null) {
            parameters.putAll(adParams.getParameters());
        }
        parameters.put("adId", adParams.getAdId());

        webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, adParams.getServerUrl())
                .withParameters(parameters)
                .responseCallback(new WebserviceProxy.WebserviceProxyCallback() {
                    @Override
                    public void onJSONObjectReturned(int taskCode, boolean isCachedValue, JSONObject jsonObject) {
                        loadingAdData = parseAdData(jsonObject, adParams.getFilePath());
                        downloadImages(loadingAdData, adParams.getListener());
                    }

                    @Override
                    public void onServiceError(int taskCode, JSONObject errorJsonObject) {
                        // No Ad to display
                    }

                    @Override
                    public void onNetworkError(int taskCode, int errorCode) {
                        // No Ad to display
                    }
                })
                .build();
        webserviceProxy.callWebservice();
    }

    private FCAdData parseAdData(JSONObject jsonObject, String filePath) {
        FCAdData adData = new FCAdData();
        adData.campaignName = jsonObject.optString("campaignName");
        adData.adType = FCAdType.fromString(jsonObject.optString("adType"));
        adData.redirectionURL = jsonObject.optString("redirectionURL");
        adData.durationInSeconds = jsonObject.optInt("durationInSeconds");
        adData.adOrientation = AdOrientation.fromString(jsonObject.optString("adOrientation"));
        adData.portraitImageURL = jsonObject.optString("portraitImageURL");
        adData.landscapeImageURL = jsonObject.optString("landscapeImageURL");
        adData.modificationTimestamp = jsonObject.optLong("modificationTimestamp");
        adData.isMediaEnabled = jsonObject.optBoolean("isMediaEnabled");
        if (!Utils.isEmptyString(adData.portraitImageURL)) {
            adData.portraitImagePath = filePath + File.separator + FCConst.BACKGROUND_PORTRAIT_NAME;
        }
        if (!Utils.isEmptyString(adData.landscapeImageURL)) {
            adData.landscapeImagePath = filePath + File.separator + FCConst.BACKGROUND_LANDSCAPE_NAME;
        }
        return adData;
    }

    private void downloadImages(FCAdData adData, FCAdListener listener) {
        downloadImage(adData.portraitImageURL, adData.portraitImagePath, () ->
                downloadImage(adData.landscapeImageURL, adData.landscapeImagePath, () -> {
                    if (adData != loadingAdData) {
                        return;
                    }
                    adData.isContentDelivered = true;
                    interstitialAdData = adData;
                    if (listener != null) {
                        listener.onAdLoaded(adData.adType, adData.campaignName);
                    }
                }));
    }

    /**
     * Saves the image at the given URL in the given file, then runs onImageSaved on the main thread
     */
    private void downloadImage(String imageURL, String imagePath, Runnable onImageSaved) {
        if (Utils.isEmptyString(imageURL)) {
            onImageSaved.run();
            return;
        }

        imageRequest = new InputStreamRequest(imageURL, response -> Utils.executeTask(() -> {
            File imageFile = new File(imagePath);
            imageFile.getParentFile().mkdirs();
            try (FileOutputStream output = new FileOutputStream(imageFile)) {
                output.write(response);
            } catch (IOException e) {
                return;
            }
            new Handler(Looper.getMainLooper()).post(onImageSaved);
        }), error -> {
            // No Ad to display
        });
        GenericMagDataHolder.getSharedInstance().getVolleyRequestQueue().add(imageRequest);
    }

    public void displayInterstitial(FragmentActivity activity, FCInterstitialListener listener) {
        if (interstitialAdData == null || !interstitialAdData.isContentDelivered) {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(FCConst.INTERSTITIAL_FRAGMENT_TAG) != null) {
            return;
        }

        FCInterstitialParams fcInterstitialParams = new FCInterstitialParams.Builder()
                .withAdOrientation(interstitialAdData.adOrientation)
                .withDurationInSeconds(interstitialAdData.durationInSeconds)
                .withPortraitImagePath(interstitialAdData.portraitImagePath)
                .withLandscapeImagePath(interstitialAdData.landscapeImagePath)
                .withRedirectionURL(interstitialAdData.redirectionURL)
                .withListener(listener)
                .build();
        FCInterstitialFragment.newInstance(fcInterstitialParams).show(fragmentManager, FCConst.INTERSTITIAL_FRAGMENT_TAG);
    }

    /**
     * Cancels the loading in progress and forgets the loaded Ad
     */
    public void cleanup() {
        if (webserviceProxy != null) {
            webserviceProxy.cancelWebserviceCall();
        }
        if (imageRequest != null) {
            imageRequest.cancel();
        }
        loadingAdData = null;
        interstitialAdData = null;
    }
}
