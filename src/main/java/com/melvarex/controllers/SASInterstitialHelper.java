/*
 * Loads and shows interstitial ads from the SAS ad library through reflection only, so no library
 * type appears in the signatures or the compiled references. displaySASInterstitial builds an ad
 * placement and an interstitial manager by class name, attaches a dynamic proxy as the manager's
 * listener, and starts loading the ad. When the proxy sees the loaded callback it posts a
 * main-thread task that checks the ad status and calls show. A page counter, incremented on every
 * display call, lets callers decide when an interstitial is due. If a library class or method is
 * missing, the reflective exception is caught and printed, and no ad appears.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.os.HandlerCompat;

import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Helper class to display Smart ad interstitial.
 * This class avoids handling SAS library classes directly and thus resolving compilation errors if library is not included.
 */
public class SASInterstitialHelper extends ContextWrapper {
    private static final String SAS_INTERSTITIAL_MANAGER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager";
    private static final String INTERSTITIAL_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASInterstitialManager$InterstitialListener";
    private static final String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";
    private static final String AD_STATUS_CLASS_NAME = "com.smartadserver.android.library.model.SASAdStatus";
    /**
     * Holds the last manager created by displaySASInterstitial; the listener proxy and
     * destroySASInterstitial both act on it.
     */
    private Object interstitialManager;
    /**
     * setCurrentCount is the only shown way to move the counter back; displaySASInterstitial and
     * incrementCount both raise it by one.
     */
    private int currentCount;

    public SASInterstitialHelper(final Context context) {
        super(context);
    }

    public int getCurrentCount() {
        return currentCount;
    }

    public void setCurrentCount(final int currentCount) {
        this.currentCount = currentCount;
    }

    public void incrementCount() {
        this.currentCount++ ;
    }

    public boolean isInterstitialAllowedToDisplay() {
        // True only one step before the configured page count: with a page count of 5, only a
        // count of 4 qualifies.
        return this.currentCount == AppParameters.SAS_INTERSTITIAL_PAGE_COUNT -1 ;
    }

    public void displaySASInterstitial(final int siteID, final String pageID, final long formatID) {
        // The count rises even when the subscriber check below returns early.
        currentCount++ ;
        final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        // A device counts as linked with an active store subscription or an editor subscription
        // connected to the editor.
        final boolean isDeviceLinked = secureDataHandler.hasActiveStoreSubscription() || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();
        if (isDeviceLinked && AppParameters.SAS_HIDDEN_FOR_SUBSCRIBERS){ // Do not display interstitial for subscribers
            return;
        }

        try {

            final Class<?> sasAdPlacementClass = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);
            // The int siteID is widened to the constructor's long parameter by the reflective
            // call.
            final Constructor<?> sasAdPlacementConstructor = sasAdPlacementClass.getConstructor(long.class,String.class,long.class,String.class,boolean.class);
            final Object sasAdPlacementInstance = sasAdPlacementConstructor.newInstance(siteID,pageID,formatID,"", Boolean.TRUE);
            final Class<?> sasInterstitialManagerClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
            final Constructor<?> sasInterstitialManagerConstructor = sasInterstitialManagerClass.getConstructor(Context.class,sasAdPlacementClass);
            interstitialManager = sasInterstitialManagerConstructor.newInstance(getBaseContext(), sasAdPlacementInstance);

            // The listener proxy is created in the manager's class loader, so the interface it
            // implements matches the one setInterstitialListener expects.
            ClassLoader classLoader = sasInterstitialManagerClass.getClassLoader();
            final Class<?> interstitialListenerClass = Class.forName(INTERSTITIAL_LISTENER_CLASS_NAME);
            final Object interstitialListener = Proxy.newProxyInstance(classLoader, new Class[]{interstitialListenerClass}, invocationHandler);

            final Method setInterstitialListenerMethod =  sasInterstitialManagerClass.getMethod("setInterstitialListener", interstitialListenerClass);
            // The listener must be attached before loadAd, so the loaded callback reaches the
            // proxy.
            setInterstitialListenerMethod.invoke(interstitialManager, interstitialListenerClass.cast(interstitialListener));

            final Method loadMethod = sasInterstitialManagerClass.getMethod("loadAd");
            loadMethod.invoke(interstitialManager);

        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | InstantiationException e) {
            e.printStackTrace();
        }
    }

    public void destroySASInterstitial(){
        // Nothing to release if no interstitial was ever created.
        if (this.interstitialManager == null){
            return ;
        }
        try {
            final Class<?> sasInterstitialManagerClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
            final Method destroyMethod = sasInterstitialManagerClass.getMethod("onDestroy");
            destroyMethod.invoke(interstitialManager);
        } catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reacts only to onInterstitialAdLoaded; any other listener method passes through without
     * action.
     */
    private final InvocationHandler invocationHandler = ((proxy, method, args) -> {
        if(method.getName().equals("onInterstitialAdLoaded")) {
            // The show step runs later on the main thread's looper rather than inside the listener
            // callback.
            Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
            mainHandler.post(() -> {
                try {
                    final Class<?> sasInterstitialManagerClass = Class.forName(SAS_INTERSTITIAL_MANAGER_CLASS_NAME);
                    final Method getAdStatusMethod = sasInterstitialManagerClass.getMethod("getAdStatus");
                    final Object currentAdStatusObject = getAdStatusMethod.invoke(interstitialManager);
                    final Class<?> adStatusClass = Class.forName(AD_STATUS_CLASS_NAME);
                    final Object currentAdStatus = adStatusClass.cast(currentAdStatusObject);
                    // The status enum is compared by string against its third constant in
                    // declaration order, and show is called only on a match.
                    if (TextUtils.equals(currentAdStatus.toString(),adStatusClass.getEnumConstants()[2].toString())) {
                        final Method showMethod = sasInterstitialManagerClass.getMethod("show");
                        showMethod.invoke(interstitialManager);
                    }
                } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                    e.printStackTrace();
                }
            });
        }
        return proxy;
    });
}
