/*
 * Turns a parsed UIAction into the matching screen or side effect. A switch on the action type
 * does one of several things: it starts an activity, shows a fragment wrapped in a
 * FullscreenFragment dialog, or opens a browser or mail chooser. Otherwise it hands the work to
 * the shared WorkerFragment or PodcastManager singletons. Parameters are read from the UIAction by
 * the keys that UIActionParser stores, such as action_url, rubricId or contentId. Dialog cases
 * cast the context to AppCompatActivity to reach its support fragment manager, so the caller must
 * pass an activity for them.
 */
package com.melvarex.actions;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.billing.PurchaseItemType;
import com.melvarex.billing.PurchasedSubscriptionOffer;
import com.melvarex.controllers.AboutFragment;
import com.melvarex.controllers.BookmarksFragment;
import com.melvarex.controllers.ContentsListActivity;
import com.melvarex.controllers.CorporateAccountFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.EditorSubscriptionFragment;
import com.melvarex.controllers.FullscreenFragment;
import com.melvarex.controllers.IssueDetailsActivity;
import com.melvarex.controllers.MCSearchFragment;
import com.melvarex.controllers.SearchActivity;
import com.melvarex.controllers.SettingsFragment;
import com.melvarex.controllers.StoreSubscriptionAvailableFragment;
import com.melvarex.controllers.StoreSubscriptionFragment;
import com.melvarex.controllers.StoreSubscriptionOwnedFragment;
import com.melvarex.controllers.WebFragment;
import com.melvarex.controllers.WebFragmentParams;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.ProtectedURLHelper;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AppParameters;
import com.melvarex.model.PodcastParams;
import com.melvarex.model.ProtectionAlgoType;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;

import java.util.Locale;

/**
 * Executes UI actions, telling the app which view to open.
 */


public class UIActionManager {

    // Entry point: execute the given action
    public static void performUIAction(Context context, UIAction uiAction) {
        // A null context ends the call before the action type is read, so nothing is shown or
        // started. The branches below assume uiAction itself is not null.
        if (context == null) {
            return;
        }

        // Types with no case below, including NONE, fall through to default and do nothing.
        switch (uiAction.getActionType()) {
            case OPEN_STORE_SUBSCRIPTION:
                handleOpenStoreSubscription(context, uiAction);
                break;

            case OPEN_EDITOR_SUBSCRIPTION:
                EditorSubscriptionFragment editorSubFragment = new EditorSubscriptionFragment();

                // The child fragment and its title are set before show(). The tag passed to show()
                // lets the fragment manager find this dialog later by tag.
                FullscreenFragment fullscreenEditorSubFrag = FullscreenFragment.newInstance(-1);
                fullscreenEditorSubFrag.setChildFragment(editorSubFragment, context.getString(R.string.editor_subscription_screen_title));
                fullscreenEditorSubFrag.show(((AppCompatActivity)context).getSupportFragmentManager(), "editor_subscription_fragment");

                break;

            case OPEN_CORPORATE_SIGN_IN:
                CorporateAccountFragment corpoSubFragment = new CorporateAccountFragment();

                FullscreenFragment fullscreenCorpoSubFrag = new FullscreenFragment();
                fullscreenCorpoSubFrag.setChildFragment(corpoSubFragment, context.getString(R.string.corpo_connection_screen_title));
                fullscreenCorpoSubFrag.show(((AppCompatActivity)context).getSupportFragmentManager(), "corporate_connection_fragment");

                break;

            case OPEN_SEARCH_VIEW:
                context.startActivity(new Intent(context, SearchActivity.class));
                break;

            case OPEN_WEB_PAGE_EXTERNALLY:
                String actionUrl = uiAction.getParameterValue("action_url");
                String algo = uiAction.getParameterValue("protection_algorithm");
                // The algorithm name is parsed from its parameter, and ProtectedURLHelper rewrites
                // the URL before the browser receives it.
                ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.parseName(algo);

                Utils.openWebPageInBrowser(context, ProtectedURLHelper.buildProtectedWebLink(actionUrl, protectionAlgoType));
                break;

            case OPEN_WEB_PAGE_INTERNALLY:
                // The context is cast to AppCompatActivity here. openWebPageInWebView also casts
                // it to DialogFragmentDelegate, so the activity must be both.
                openWebPageInWebView((AppCompatActivity)context, uiAction);
                break;

            case OPEN_SETTINGS_VIEW:
                SettingsFragment settingsFragment = new SettingsFragment();

                FullscreenFragment fullscreenSettingsFragment = new FullscreenFragment();
                fullscreenSettingsFragment.setChildFragment(settingsFragment, context.getString(R.string.settings_screen_title));
                fullscreenSettingsFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "settings_fragment");
                break;

            case CONTACT_SUPPORT:
                sendMailToSupport(context);
                break;

            case OPEN_CREDITS_VIEW:
                AboutFragment aboutFragment = new AboutFragment();

                FullscreenFragment fullscreenFragment = new FullscreenFragment();
                // The dialog title is taken from the action's fullscreen_fragment parameter rather
                // than from a string resource.
                fullscreenFragment.setChildFragment(aboutFragment, uiAction.getParameterValue("fullscreen_fragment"));
                fullscreenFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), "about_fragment");

                break;

            case OPEN_ISSUE_VIEW:
                String contentId = uiAction.getParameterValue("contentId");
                // The activity starts only when the shared data holder knows an issue with this
                // content id; otherwise the action is dropped without feedback.
                if(!GenericMagDataHolder.getSharedInstance().getIssueByContentId(contentId).isNil()) {
                    Intent intent = new Intent(context, IssueDetailsActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing
                    // IssueDetailsActivity in the task rather than stacking a new copy on top of
                    // them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("contentId", contentId);
                    context.startActivity(intent);
                }
                break;

            case OPEN_RUBRIC_VIEW:
                Intent intent = new Intent(context, ContentsListActivity.class);
                intent.putExtra("rubricId", uiAction.getParameterValue("rubricId"));
                context.startActivity(intent);
                break;

            case OPEN_BOOKMARKS_VIEW:
                BookmarksFragment bmFragment = new BookmarksFragment();

                FullscreenFragment fullBookmarksFrag = new FullscreenFragment();
                fullBookmarksFrag.setChildFragment(bmFragment, context.getString(R.string.bookmarks));
                fullBookmarksFrag.show(((AppCompatActivity)context).getSupportFragmentManager(), "bookmarks_fragment");
                break;

            case OPEN_APPLICATION:
                Utils.openWebPageInBrowser(context, uiAction.getParameterValue("action_store_url"));
                break;

            case SEND_MAIL:
                // The recipient comes from the to parameter and the body is empty. sendMail leaves
                // EXTRA_EMAIL unset when the recipient is empty.
                sendMail(context, uiAction.getParameterValue("to"), context.getString(R.string.email_subject, context.getString(R.string.app_name)), "");
                break;

            case RESET_DATA:
                // Only the cached issue timestamps are reset, through the shared WorkerFragment
                // instance.
                WorkerFragment.getWorkerFragment().resetAllCachedIssuesTimestamps();
                break;

            case PURCHASE_ARTICLE:
                String articleId = uiAction.getParameterValue("articleId");
                String productId = uiAction.getParameterValue("productId");
                // Articles are bought as CONSUMABLE items, identified by both the article id and
                // the store product id.
                WorkerFragment.getWorkerFragment().purchaseItem(articleId, productId, PurchaseItemType.CONSUMABLE);
                break;

            case OPEN_AUDIO_PLAYER:
                String title = uiAction.getParameterValue("title");
                String actionURL = uiAction.getParameterValue("action_url");
                // The title doubles as the podcast id, so two actions with the same title produce
                // the same id.
                PodcastParams params = PodcastParams.newBuilder().setId(title).setTitle(title).setAudioURL(actionURL).build();
                PodcastManager.getPodcastManager().playAudio(params);
                break;

            default:
                break;
        }
    }

    /**
     * Picks which subscription screen to show. The owned screen is used only when
     * display_available_subs is not true and a still-valid purchase covers rubricId.
     * Boolean.parseBoolean treats null, or anything but a case-insensitive "true", as false.
     * Example: display_available_subs="TRUE" always shows the available screen, even to a
     * subscriber.
     */
    private static void handleOpenStoreSubscription(Context context, UIAction uiAction) {
        SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
        String rubricId = uiAction.getParameterValue("rubricId");

        StoreSubscriptionFragment storeSubFragment;
        String tagFragmentStoreSubscription;

        if ((!Boolean.parseBoolean(uiAction.getParameterValue("display_available_subs"))) && purchasedSubscriptionGrantsRubric(secureDataHandler, rubricId)) {
            storeSubFragment = StoreSubscriptionOwnedFragment.newInstance(rubricId);
            tagFragmentStoreSubscription = "store_subscription_owned_fragment";
        }
        else {
            storeSubFragment = StoreSubscriptionAvailableFragment.newInstance(rubricId);
            tagFragmentStoreSubscription = "store_subscription_available_fragment";
        }

        // Unlike the other dialogs here, this one is created with the slide animation style.
        FullscreenFragment fullFragment = FullscreenFragment.newInstance(R.style.DialogAnimationSlide);
        fullFragment.setChildFragment(storeSubFragment, context.getString(R.string.subscriptions_screen_title));
        fullFragment.show(((AppCompatActivity)context).getSupportFragmentManager(), tagFragmentStoreSubscription);
    }

    /**
     * Scans the store subscriptions known to the shared data holder and skips hidden offers. The
     * first visible offer whose purchase exists and is still valid decides the result and ends the
     * search. With an empty rubricId any such purchase counts; otherwise the rubric must be listed
     * by that offer's subscription. Returns false when no visible offer has a valid purchase.
     */
    private static boolean purchasedSubscriptionGrantsRubric(SecureDataHandler secureDataHandler, String rubricId) {
        for (StoreSubscription storeSubscription : GenericMagDataHolder.getSharedInstance().getStoreSubscriptions()) {
            for (StoreSubscription.StoreSubscriptionOffer subscriptionOffer : storeSubscription.storeSubscriptionOfferList) {

                if (!subscriptionOffer.visible) {
                    // keep looping if subscriptionOffer is not visible (can not be available)
                    continue;
                }

                PurchasedSubscriptionOffer purchasedSubscriptionOffer = secureDataHandler.getPurchasedSubscriptionOfferByProductId(subscriptionOffer.productId);
                if (!purchasedSubscriptionOffer.isNil()) {
                    if (purchasedSubscriptionOffer.isSubscriptionStillValid()) {
                        if (Utils.isEmptyString(rubricId)) {
                            return true;
                        }
                        return storeSubscription.associatedRubricIds.contains(rubricId);
                    }
                }
            }
        }
        return false;
    }

    /**
     * The identifiers rvfSearch and mciSearch are routed to the search dialog. Any other
     * identifier, including a missing one, loads the URL in a WebFragment.
     */
    private static void openWebPageInWebView(AppCompatActivity appCompatActivity, UIAction uiAction) {
        String urlIdentifier = uiAction.getParameterValue("action_identifier");

        if(TextUtils.equals(urlIdentifier, "rvfSearch") || TextUtils.equals(urlIdentifier, "mciSearch")) {
            displayMCSearch(appCompatActivity, urlIdentifier);
        }
        else {
            String urlTitle = uiAction.getParameterValue("fullscreen_fragment");
            String actionUrl = uiAction.getParameterValue("action_url");
            final String algo = uiAction.getParameterValue("protection_algorithm");
            ProtectionAlgoType protectionAlgoType = ProtectionAlgoType.parseName(algo);

            // The protected link is not built here. The lambda captures the URL and algorithm and
            // builds the link only when WebFragment calls the resolver.
            WebFragment webFragment = WebFragment.newInstance(new WebFragmentParams.Builder()
                    .withTitle(urlTitle)
                    .withProtectedURLResolver(() -> ProtectedURLHelper.buildProtectedWebLink(actionUrl, protectionAlgoType))
                    .build());
            // The activity becomes the dialog's delegate, so it must implement
            // DialogFragmentDelegate or this cast throws ClassCastException.
            webFragment.setDialogFragmentDelegate((DialogFragmentDelegate)appCompatActivity);
            webFragment.show(appCompatActivity.getSupportFragmentManager(), "web_fragment");
        }
    }

    private static void displayMCSearch(AppCompatActivity appCompatActivity, String urlIdentifier) {
        // Only rvfSearch gets the rvf title; mciSearch, the only other value the caller passes,
        // gets the mci title.
        String fullScreenTitle = TextUtils.equals(urlIdentifier, "rvfSearch") ? appCompatActivity.getString(R.string.rvf_search) : appCompatActivity.getString(R.string.mci_search);

        MCSearchFragment mcSearchFragment = new MCSearchFragment();
        FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(-1);
        fullscreenFragment.setChildFragment(mcSearchFragment, fullScreenTitle);
        fullscreenFragment.show(appCompatActivity.getSupportFragmentManager(), "mc_search_web_fragment");
    }

    /**
     * Builds a support mail whose body fills the email_body format string in this order: the app
     * name, the OS release and the manufacturer and model. Then come the default language and
     * country and the Android ID from Settings.Secure. Two fixed strings and the reader mode text
     * close the list.
     */
    private static void sendMailToSupport(Context context) {
        String osVersion = Build.VERSION.RELEASE; // e.g. "8.1.0"
        String deviceModel = String.format("%s %s", Build.MANUFACTURER, Build.MODEL); // e.g. "samsung SM-N960F"

        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        String androidId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        String body = context.getString(R.string.email_body, context.getString(R.string.app_name), osVersion, deviceModel, language, country, androidId,
                "5.5", "5.5", getMozzoDeviceInfo(context));

        sendMail(context, AppParameters.SUPPORT_SERVICE_EMAIL, context.getString(R.string.email_subject, context.getString(R.string.app_name)), body);
    }

    /**
     * Both flags are tested together first, because tested alone either single-flag branch would
     * match and hide the combined mode. Returns an empty string when neither flag is set.
     */
    private static String getMozzoDeviceInfo(Context context) {
        if (AppParameters.IS_FREE_DEVICE && AppParameters.IS_MOZZO_READER_DEVICE) {
            return context.getString(R.string.mozzo_and_free_reader_device_mode);
        }
        else if (AppParameters.IS_FREE_DEVICE) {
            return context.getString(R.string.free_reader_mode);
        }
        else if (AppParameters.IS_MOZZO_READER_DEVICE) {
            return context.getString(R.string.mozzo_reader_mode);
        }
        return "";
    }

    /**
     * Sends through a chooser so the user picks the app. The message/rfc822 type limits the
     * candidates to apps that declare they handle mail.
     */
    private static void sendMail(Context context, String recipient, String subject, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        // With an empty recipient no address is set, leaving the user to fill in the To field.
        if (!Utils.isEmptyString(recipient))
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { recipient });

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.choose_email_client)));
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(context, context.getString(R.string.no_email_client), Toast.LENGTH_LONG).show();
        }
    }

}
