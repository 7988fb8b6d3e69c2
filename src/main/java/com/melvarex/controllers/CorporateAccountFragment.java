/*
 * Shows the corporate account screen. It is either a sign-in form or, once signed in, the account
 * name with a document count per rubric and a highlighted total. State lives in the shared
 * CorporateData and the signed-in account read from it, and fillViewWithData picks the form from
 * that account's isAccountSignedIn. Sign-in goes through CorporateLoginManager, by login and
 * password or by a profile taken from an intercepted web-login page, and its callback refreshes
 * the account and redraws. Sign-out clears every corporate account and posts a
 * CorporateLoginEvent, and a ContentIdListLoadedEvent triggers a redraw. With session protection
 * on and downloads pending, both actions first ask for confirmation and cancel all downloads.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.melvarex.events.ContentIdListLoadedEvent;
import com.melvarex.events.CorporateLoginEvent;
import com.melvarex.helpers.CorporateLoginManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.CorporateAutoConnect;
import com.melvarex.model.CorporateData;
import com.melvarex.model.IssueRubric;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.corporate.CorporateAccountItemView;
import com.melvarex.views.corporate.CorporateAccountParentLayout;
import com.melvarex.views.corporate.CorporateSignInView;
import com.melvarex.views.corporate.CorporateSignOutView;
import com.melvarex.views.widget.WebWidgetLayout;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CorporateAccountFragment extends Fragment {

    // private member vars
    private CorporateData corporateData;
    /**
     * Decides which form fillViewWithData shows; it is assigned only in onCreate and in
     * connectedToCorporateWithMessage, so other changes to CorporateData reach the view only
     * through those two points.
     */
    private CorporateData.CorporateAccount corporateAccount;
    private GenericMagDataHolder genericMagDataHolder;
    private DownloadManager downloadManager;
    /**
     * Built in onCreate with corporateLoginManagerCallback attached, so its connection results
     * arrive in that callback.
     */
    private CorporateLoginManager corporateLoginManager;

    /**
     * These three views come from the inflated parent layout in onCreateView and are what every
     * redraw and callback below updates.
     */
    private CorporateSignInView corporateSignInView;
    private CorporateSignOutView corporateSignOutView;
    private CorporateAccountParentLayout corporateAccountParentLayout;

    // class methods & Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Shared instances: the data holder supplies the rubrics listed after sign-in, and the
        // download manager is checked and emptied by the session-protection dialogs.
        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        this.downloadManager = DownloadManager.getDownloadManager();

        // initialize the member vars
        this.corporateData = SecureDataHandler.getSecureDataHandler().getCorporateData();
        // The account taken here is the one fillViewWithData tests until a successful connection
        // replaces it.
        this.corporateAccount = this.corporateData.getSignedInCorporateAccount();

        this.corporateLoginManager = new CorporateLoginManager(this.genericMagDataHolder);
        // The callback field is already non-null here because field initializers run when the
        // fragment is constructed, before onCreate.
        this.corporateLoginManager.setCorporateLoginManagerCallback(this.corporateLoginManagerCallback);

        // Paired with the unregister in onDestroy; from here on onContentIdListLoaded can be
        // called.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager attaches the
        // returned view itself.
        this.corporateAccountParentLayout = (CorporateAccountParentLayout) inflater.inflate(R.layout.corporate_account_layout, container, false);

        this.corporateSignInView = this.corporateAccountParentLayout.getCorporateSignInView();
        this.corporateSignInView.setCorporateSignInViewCallback(this.corporateSignInViewCallback);

        // Page loads in the sign-in view's web login are reported to webViewDelegate, which
        // watches for the intercepted URL to start a profile login.
        this.corporateSignInView.setWebViewDelegate(this.webViewDelegate);

        this.corporateSignOutView = this.corporateAccountParentLayout.getCorporateSignOutView();
        this.corporateSignOutView.setCorporateSignOutViewCallback(this.corporateSignOutViewCallback);

        return this.corporateAccountParentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // First draw once the view exists; later redraws come from a successful connection and
        // from ContentIdListLoadedEvent.
        fillViewWithData();
    }

    /**
     * ThreadMode.MAIN delivers this on the main thread whatever thread posted the event, so the
     * view calls here run on the UI thread; it hides the sign-out loader turned on by
     * performSignIn, then rebuilds so the rubric counts are read again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContentIdListLoaded(ContentIdListLoadedEvent event) {
        this.corporateSignOutView.setLoaderVisible(false);
        fillViewWithData();
    }

    // private class methods
    private void fillViewWithData() {
        if (this.corporateAccount.isAccountSignedIn()) {
            this.corporateAccountParentLayout.showLoginInterface(false);

            CorporateSignOutView.CorporateSignOutViewAdapter adapter = new CorporateSignOutView.CorporateSignOutViewAdapter();

            adapter.accountName = this.corporateAccount.getCorporateLogin();

            // If the fragment is detached, configureCorporateSignOutAdapter returns early and the
            // adapter carries only the account name.
            configureCorporateSignOutAdapter(adapter);
            this.corporateSignOutView.fillViewWithData(adapter);

        } else {
            configureLoginInterface();
        }
    }

    private void configureLoginInterface() {
        this.corporateAccountParentLayout.showLoginInterface(true);

        CorporateSignInView.CorporateSignInViewAdapter adapter = new CorporateSignInView.CorporateSignInViewAdapter();

        adapter.title = AppParameters.CORPORATE_SIGN_IN_PAGE_TITLE;
        adapter.description = AppParameters.CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
        adapter.corporateLogin = this.corporateData.getLastSignedInCorporateLogin();
        // The forgotten-password link is shown only when a password-change URL is configured, the
        // auto-connect checkbox only for the USER_DEFINED strategy, and the login field is
        // prefilled with the last signed-in login.
        adapter.isForgottenPasswordLinkVisible = (!Utils.isEmptyString(AppParameters.CORPORATE_PASSWORD_CHANGE_URL));
        adapter.isCheckboxVisible = (AppParameters.CORPORATE_AUTO_CONNECT_STRATEGY == CorporateAutoConnect.USER_DEFINED);
        adapter.webLoginURL = AppParameters.CORPORATE_WEB_LOGIN_URL;

        this.corporateSignInView.fillViewWithData(adapter);
    }

    private void configureCorporateSignOutAdapter(CorporateSignOutView.CorporateSignOutViewAdapter adapter) {
        // getString and getResources throw IllegalStateException on a detached fragment, so this
        // return leaves the adapter with only accountName set.
        if (!isAdded()) {
            return;
        }

        /* create a temporary HashMap to store rubric names and document count
           this HashMap will keep the order of rubrics while being used
           to compute the document count for those rubrics */
        Map<String, Integer> rubricDocumentCountMap = new LinkedHashMap<>();

        // A repeated rubric name overwrites the earlier count but keeps its first position in the
        // LinkedHashMap; an empty rubric list yields no items and a total of 0.
        for (IssueRubric issueRubric : this.genericMagDataHolder.getIssueRubrics()) {
            rubricDocumentCountMap.put(issueRubric.getRubricName(), issueRubric.getIssueCount());
        }

        // total document count for all the rubrics
        int totalDocumentCount = 0;

        // add a CorporateAccountItemViewAdapter for each rubric found in the list
        Set<String> rubricNameList = rubricDocumentCountMap.keySet();

        for (String rubricName : rubricNameList) {
            CorporateAccountItemView.CorporateAccountItemViewAdapter itemAdapter = new CorporateAccountItemView.CorporateAccountItemViewAdapter();

            itemAdapter.rubricName = rubricName;

            int documentCount = rubricDocumentCountMap.get(rubricName);

            // Each item reads as the count followed by the plural word getQuantityString picks for
            // that count; rubrics with 2 and 5 documents give two items and a total of 7.
            itemAdapter.documentCount = String.format(Locale.getDefault(), "%d %s", documentCount, getResources().getQuantityString(R.plurals.documents, documentCount));

            adapter.corporateAccountItemViewAdapterList.add(itemAdapter);

            totalDocumentCount += documentCount;
        }

        // assemble global description
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getString(R.string.you_have_access));
        spannableStringBuilder.append(" ");

        // Offset recorded before appending the number, so both spans cover only the count text; a
        // 15-character prefix plus the space gives 16, and the spans run from 16 to the end.
        int numberStartsAt = spannableStringBuilder.length();

        spannableStringBuilder.append(String.format(Locale.getDefault(), "%d %s", totalDocumentCount, getResources().getQuantityString(R.plurals.documents, totalDocumentCount)));

        // set the colors and bolding for the span string
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.corporateAccountParentLayout.getContext(), R.color.colorPrimary)),
                numberStartsAt, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), numberStartsAt, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        adapter.description = spannableStringBuilder;
    }

    /**
     * displays the loader, hides the forgotten password link,
     * stores the auto connect choice then starts the connection
     *
     * @param login    corporate login
     * @param password corporate password
     */
    private void performSignIn(String login, String password) {

        // show loaders, hide forgotten password link
        this.corporateSignInView.setLoaderVisible(true);
        // The link stays hidden during the request; failedToConnectWithMessage shows it again when
        // a password-change URL is configured.
        this.corporateSignInView.setForgottenPasswordLinkVisible(false);
        // The sign-out loader is turned on too and is hidden only in onContentIdListLoaded, not by
        // the connection callbacks; the checkbox state is then saved to CorporateData before the
        // connection starts.
        this.corporateSignOutView.setLoaderVisible(true);

        // update auto connect setting
        this.corporateData.setAutoConnectEnabled(this.corporateSignInView.isCheckboxChecked());

        // tell the manager to initiate background connection to corporate
        this.corporateLoginManager.connectToCorporate(login, password);
    }

    /**
     * Accounts are cleared before the event is posted, so subscribers see the signed-out state;
     * the form is shown directly through configureLoginInterface, and corporateAccount is not
     * reassigned here.
     */
    private void performSignOut() {
        // sign out of all corporate accounts
        this.corporateData.signOutAllCorporateAccounts();

        configureLoginInterface();

        // notify everyone that we signed out of corporate
        EventBus.getDefault().post(new CorporateLoginEvent());
    }

    // callbacks & listeners
    private final CorporateSignInView.CorporateSignInViewCallback corporateSignInViewCallback = new CorporateSignInView.CorporateSignInViewCallback() {
        @Override
        public void onLoginAction(final String login, final String password) {
            // With session protection on and downloads pending, a confirmation appears first: yes
            // cancels all downloads and then signs in, while cancel has no action; otherwise
            // sign-in starts at once.
            if (corporateData.isSessionProtectionEnabled() && !downloadManager.getDownloadsList().isEmpty()) {
                MaterialDialog.MaterialDialogBuilder dialogBuilder = new MaterialDialog.MaterialDialogBuilder(CorporateAccountFragment.this.requireContext())
                        .withTitle(getString(R.string.app_name))
                        .withMessage(getString(R.string.corporate_sign_in_warning_message));

                dialogBuilder.setPositiveButton(R.string.yes, () -> {
                    // cancel all downloads
                    downloadManager.cancelAllDownloads();

                    // initiate the sign in process
                    performSignIn(login, password);
                });

                dialogBuilder.setNegativeButton(R.string.cancel);

                dialogBuilder.build().showDialog();

            } else {
                performSignIn(login, password);
            }
        }

        @Override
        public void onForgottenPasswordLinkClicked() {
            // The link is visible only when this URL is non-empty, per configureLoginInterface and
            // failedToConnectWithMessage.
            Utils.openWebPageInBrowser(requireContext(), AppParameters.CORPORATE_PASSWORD_CHANGE_URL);
        }
    };

    private final WebWidgetLayout.WebViewDelegate webViewDelegate = new WebWidgetLayout.WebViewDelegate() {
        @Override
        public void onPageStarted(String url) {
            // Any page whose URL contains the intercepted URL as a substring starts a profile
            // login; a URL ending in "?profile=abc" connects with profile "abc".
            if (url.contains(AppParameters.CORPORATE_WEB_LOGIN_INTERCEPTED_URL)) {
                Uri uri = Uri.parse(url);

                String profile = uri.getQueryParameter("profile");

                corporateLoginManager.connectToCorporateByProfile(profile);
            }
        }

        @Override
        public boolean urlLoadingHandled(String url) {
            // Returns false for every URL, so this delegate handles none of the loads itself.
            return false;
        }
    };

    /**
     * Confirmation runs in two steps: first confirm the logout, then, with session protection on
     * and downloads pending, show a second warning whose yes cancels all downloads before signing
     * out.
     */
    private final CorporateSignOutView.CorporateSignOutViewCallback corporateSignOutViewCallback = () -> {
        MaterialDialog.MaterialDialogBuilder dialogBuilder =
                new MaterialDialog.MaterialDialogBuilder(requireContext())
                        .withTitle(getString(R.string.app_name))
                        .withMessage(getString(R.string.logout_message));

        dialogBuilder.setPositiveButton(R.string.logout_confirm, () -> {
            if (corporateData.isSessionProtectionEnabled() && !downloadManager.getDownloadsList().isEmpty()) {
                MaterialDialog.MaterialDialogBuilder innerDialogBuilder =
                        new MaterialDialog.MaterialDialogBuilder(requireContext())
                                .withTitle(getString(R.string.app_name))
                                .withMessage(getString(R.string.corporate_sign_out_warning_message));

                innerDialogBuilder.setPositiveButton(R.string.yes, () -> {
                    // cancel all downloads
                    downloadManager.cancelAllDownloads();

                    performSignOut();
                });

                innerDialogBuilder.setNegativeButton(R.string.cancel);

                innerDialogBuilder.build().showDialog();

            } else {
                performSignOut();
            }
        });

        dialogBuilder.setNegativeButton(R.string.cancel);

        dialogBuilder.build().showDialog();
    };

    private final CorporateLoginManager.CorporateLoginManagerCallback corporateLoginManagerCallback = new CorporateLoginManager.CorporateLoginManagerCallback() {
        @Override
        public void connectedToCorporateWithMessage(String message) {
            // The toast is shown only when attached, since requireContext throws otherwise; the
            // view updates below still run.
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }

            // refresh member var
            corporateAccount = corporateData.getSignedInCorporateAccount();

            // end login operation
            corporateSignInView.setLoaderVisible(false);

            // fill view with data
            fillViewWithData();
        }

        // On failure the sign-in loader is hidden and the link is restored only when a
        // password-change URL exists, matching configureLoginInterface.
        @Override
        public void failedToConnectWithMessage(String message) {
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }

            // end login operation
            corporateSignInView.setLoaderVisible(false);

            // display the forgotten password link
            if (!Utils.isEmptyString(AppParameters.CORPORATE_PASSWORD_CHANGE_URL)) {
                corporateSignInView.setForgottenPasswordLinkVisible(true);
            }
        }
    };

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops EventBus from keeping a reference to the
        // destroyed fragment and delivering events to it.
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }
}
