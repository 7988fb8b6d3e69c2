/*
 * Shows a search web page in a web widget and opens it at a URL signed for each request, using the
 * app id, a random value, a timestamp and the user's subscription type. onViewCreated creates the
 * web controller and loads the signed URL. An unlock event clears the history and loads a newly
 * signed URL, so the subscription type sent is current. Back presses go to the web controller
 * first, and its state is saved with the fragment.
 */
package com.melvarex.controllers;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.ProtectedUrl;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.BackButtonDelegate;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.MainActivity;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.WebWidgetLayout;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment Class to handle mcsearch interactions
 *
 */
public class MCSearchFragment extends Fragment {

    private WebWidgetController webWidgetController;
    private WebWidgetLayout webWidgetLayout;
    /**
     * Back press is consumed only when the web controller reports that it intercepted it.
     */
    private final BackButtonDelegate backButtonDelegate = () -> webWidgetController.isBackPressedEventIntercepted();

    public MCSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lasts from onCreate to onDestroy, so unlock events can arrive at any time
        // in between.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        webWidgetLayout = (WebWidgetLayout) inflater.inflate(R.layout.mc_search_layout, container, false);
        ((MainActivity) requireActivity()).setBackButtonDelegate(backButtonDelegate);
        return webWidgetLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The controller must exist before buildAndCallUrl, which reads its current URL while
        // building the request.
        this.webWidgetController = new WebWidgetController(requireActivity(), webWidgetLayout);
        buildAndCallUrl();
    }

    private void buildAndCallUrl() {
        webWidgetController.setUrl(getMCSearchUrl());
        webWidgetController.loadWebView();
    }

    /**
     * Uses the first protected URL whose algorithm is MC_1 or MC_2; when there is none, an empty
     * string is returned and still passed to the controller.
     */
    private String getMCSearchUrl(){
        for(final ProtectedUrl url : GenericMagDataHolder.getSharedInstance().getProtectedUrlList()){
            if (url.getProtectionAlgorithm() == ProtectionAlgoType.MC_1 || url.getProtectionAlgorithm() == ProtectionAlgoType.MC_2) {
                return buildMCSearchUrl(url.getBaseURL(), url.getProtectionAlgorithm());
            }
        }
        return "";
    }

    /**
     * Native method that supplies the base string, which buildMCSearchUrl then hashes and signs.
     */
    private static native String getBaseMCToken(String appId, String requestTimestamp, String randomString, String subscriptionType);

    /**
     * Create a tokenized URL string to be called in the webview
     *
     * @param baseUrl    String base url of service to call
     * @param algoType   ProtectionAlgoType
     * @return The constructed tokenized URL String
     */
    private String buildMCSearchUrl(String baseUrl, ProtectionAlgoType algoType) {
        final SecureRandom random = new SecureRandom();
        // nextInt gives 0 to 999999999, and adding 100000 puts the value between 100000 and
        // 1000099999.
        final int randomInt = random.nextInt(1000000000) + 100000;
        final String randomString = Integer.toString(randomInt);
        final String requestTimestamp = Long.toString(System.currentTimeMillis());
        String subscriptionType;
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // Subscription type is STORE for a store subscription, otherwise the editor profile when
        // connected to an editor; an empty result, including an empty profile, becomes NONE.
        if (secureDataHandler.hasActiveStoreSubscription()) {
            subscriptionType = "STORE";
        } else if (secureDataHandler.getActiveEditorSubscription().isConnectedToEditor()) {
            subscriptionType = secureDataHandler.getActiveEditorSubscription().getProfile();
        } else {
            subscriptionType = "";
        }
        if (Utils.isEmptyString(subscriptionType)) {
            subscriptionType = "NONE";
        }

        // The token is the SHA-1 of the native base string, then an HMAC keyed with the secret for
        // this algorithm; if the HMAC throws, the exception is printed and the SHA-1 value is sent
        // unchanged.
        String requestToken = Utils.sha1(getBaseMCToken(AppParameters.APP_ID, requestTimestamp, randomString, subscriptionType));

        try {
            requestToken = Utils.HMAC(requestToken, ProtectedURLHelper.getProtectionAlgorithmSecret(algoType));

        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            e.printStackTrace();
        }
        final Uri.Builder builder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("randomString", randomString)
                .appendQueryParameter("requestTimestamp", requestTimestamp)
                .appendQueryParameter("requestToken", requestToken)
                .appendQueryParameter("subscriptionType", subscriptionType);
        // When the web view already has a URL, it is sent as redirectURL; otherwise the parameter
        // is left out.
        if (!Utils.isEmptyString(webWidgetController.getCurrentUrl())) {
            builder.appendQueryParameter("redirectURL", webWidgetController.getCurrentUrl());
        }
        return builder.build().toString();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webWidgetController != null) {
            // State can be saved before onViewCreated has created the controller, hence the null
            // check.
            webWidgetController.saveStateToBundle(outState);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {
        //clear webview history and reload start url
        webWidgetController.clearHistory();
        buildAndCallUrl();
    }

    @Override
    public void onDestroyView() {
        // The web page is torn down with the view, before the superclass destroys it.
        webWidgetController.destroyWebPage();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
