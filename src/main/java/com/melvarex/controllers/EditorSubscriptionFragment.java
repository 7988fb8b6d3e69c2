/*
 * Shows the publisher subscription screen. It is either a login form or, once connected, the
 * account name with a summary built in one of two ways. With no subscription periods, content ids
 * are grouped and counted by rubric. With periods, the first period's rubrics are named and each
 * period is listed with its start and end dates. Login goes through EditorSubscriptionManager,
 * whose callback is attached on each login action and either redraws on success or restores the
 * account links on failure; logout asks for confirmation, tells the manager to log out and shows
 * the form again.
 */
package com.melvarex.controllers;

import android.graphics.Typeface;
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

import com.melvarex.helpers.EditorSubscriptionManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.IssueRubric;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.subscription.EditorSubscriptionItemView;
import com.melvarex.views.subscription.EditorSubscriptionLoginView;
import com.melvarex.views.subscription.EditorSubscriptionLogoutView;
import com.melvarex.views.subscription.EditorSubscriptionParentLayout;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class EditorSubscriptionFragment extends Fragment {

    // private member vars
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Assigned only in onCreate, so every redraw tests isConnectedToEditor on this same object.
     */
    private EditorSubscription editorSubscription;
    /**
     * Constructed without a callback; onLoginAction attaches one before each login.
     */
    private EditorSubscriptionManager editorSubscriptionManager;

    private EditorSubscriptionLoginView editorSubscriptionLoginView;
    private EditorSubscriptionLogoutView editorSubscriptionLogoutView;
    private EditorSubscriptionParentLayout editorSubscriptionParentLayout;

    // class methods & Lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        this.editorSubscription = SecureDataHandler.getSecureDataHandler().getActiveEditorSubscription();

        this.editorSubscriptionManager = new EditorSubscriptionManager(this.genericMagDataHolder);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager attaches the
        // returned view itself.
        this.editorSubscriptionParentLayout = (EditorSubscriptionParentLayout) inflater.inflate(R.layout.editor_subscription_layout, container, false);

        this.editorSubscriptionLoginView = this.editorSubscriptionParentLayout.getEditorSubscriptionLoginView();
        this.editorSubscriptionLoginView.setEditorSubscriptionLoginViewCallback(this.editorSubscriptionLoginViewCallback);

        this.editorSubscriptionLogoutView = this.editorSubscriptionParentLayout.getEditorSubscriptionLogoutView();
        this.editorSubscriptionLogoutView.setEditorSubscriptionLogoutViewCallback(this.logoutViewCallback);

        return this.editorSubscriptionParentLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // First draw; the only later redraw here comes from a successful login.
        fillViewWithData();
    }

    private void fillViewWithData() {
        if (this.editorSubscription.isConnectedToEditor()) {
            this.editorSubscriptionParentLayout.showLoginInterface(false);

            EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter = new EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter();

            adapter.accountName = this.editorSubscription.getEditorSubscriptionLogin();

            // An empty period list selects the per-content issue summary; otherwise the per-period
            // summary is used.
            if (this.editorSubscription.getAvailablePeriodsList().isEmpty()) {
                configureAdapterForSubByContent(adapter);
            } else {
                configureAdapterForSubByPeriod(adapter);
            }

            this.editorSubscriptionLogoutView.fillViewWithData(adapter);

        } else {
            configureLoginInterface();
        }
    }

    private void configureLoginInterface() {
        this.editorSubscriptionParentLayout.showLoginInterface(true);

        EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter adapter = new EditorSubscriptionLoginView.EditorSubscriptionLoginViewAdapter();

        adapter.title = AppParameters.EDITOR_SUBSCRIPTION_PAGE_TITLE;
        adapter.description = AppParameters.EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
        // The link and the create-account button are shown only when their URLs are non-empty.
        adapter.isForgottenPasswordLinkVisible = (!Utils.isEmptyString(AppParameters.EDITOR_PASSWORD_CHANGE_URL));
        adapter.isCreateAccountButtonVisible = (!Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL));

        this.editorSubscriptionLoginView.fillViewWithData(adapter);
    }

    private void configureAdapterForSubByContent(EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter) {
        // getString and getResources throw on a detached fragment, so this return leaves title and
        // description unset, with only accountName filled.
        if (!isAdded()) {
            return;
        }

        adapter.title = getString(R.string.your_subscription);

        // total issue count for all the rubrics
        int totalIssueCount = 0;

        /* create a temporary HashMap to store rubric names and issue count
         *  this HashMap will keep the order of rubrics while being used
         *  to compute the issue count for those rubrics
         */
        Map<String, Integer> rubricIssueCountMap = new LinkedHashMap<>();

        // Each content id adds one to its rubric's count, and ids whose rubric isNil are skipped;
        // ids a, b, c with a and c in rubric X and b in Y give {X:2, Y:1}, listed X then Y.
        for (String contentId : editorSubscription.getAvailableContentIdList()) {
            IssueRubric issueRubric = this.genericMagDataHolder.getRubricForContentId(contentId);

            // check found rubric
            if (issueRubric.isNil()) {
                continue;
            }

            int issueCount = 0;
            // A rubric not yet in the map starts from 0, and the prefix increment stores the new
            // count.
            Integer count = rubricIssueCountMap.get(issueRubric.getRubricName());

            if (count != null) {
                issueCount = count;
            }

            rubricIssueCountMap.put(issueRubric.getRubricName(), ++issueCount);
        }

        // add an EditorSubscriptionItemViewAdapter for each rubric found in the list
        Set<String> rubricNameList = rubricIssueCountMap.keySet();

        for (String rubricName : rubricNameList) {
            EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemAdapter = new EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter();

            itemAdapter.viewType = EditorSubscriptionItemView.ViewType.ISSUE_COUNT;
            itemAdapter.rubricName = rubricName;

            // Holds the rubric's issue count.
            int documentCount = rubricIssueCountMap.get(rubricName);

            itemAdapter.issueCount = String.format(Locale.getDefault(), "%d %s", documentCount, getResources().getQuantityString(R.plurals.issues, documentCount));

            // Both branches leave the running sum; with {X:2, Y:1} the total is 3, and with no
            // rubrics it stays 0.
            if (totalIssueCount == 0) {
                totalIssueCount = documentCount;
            } else {
                totalIssueCount += documentCount;
            }

            adapter.editorSubscriptionItemViewAdapterList.add(itemAdapter);

        }

        // assemble global description
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(getString(R.string.you_have));
        spannableStringBuilder.append(" ");

        // Offset taken before the number is appended, so the spans style only the count text.
        int numberStartsAt = spannableStringBuilder.length();

        spannableStringBuilder.append(String.format(Locale.getDefault(), "%d %s", totalIssueCount, getResources().getQuantityString(R.plurals.issues, totalIssueCount)));

        // set the colors and bolding for the span string
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)),
                numberStartsAt, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), numberStartsAt, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // end the global description
        spannableStringBuilder.append(" ");
        // Appended after the spans are set; EXCLUSIVE_EXCLUSIVE spans do not grow over text
        // inserted at their end, so this plural word, picked by the total (3 in the example),
        // stays unstyled.
        spannableStringBuilder.append(getResources().getQuantityString(R.plurals.available, totalIssueCount));

        adapter.description = spannableStringBuilder;
    }

    private void configureAdapterForSubByPeriod(EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewAdapter adapter) {
        if (!isAdded()) {
            return;
        }

        adapter.title = getString(R.string.periodic_subscription);

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

        spannableStringBuilder.append(getString(R.string.you_are_subscribed_to_offer));

        // The spans start right after the prefix text.
        int rubricNameStartsAt = spannableStringBuilder.length();

        // get(0) relies on fillViewWithData calling this only with a non-empty period list; only
        // the first period's rubrics are named, each appended as a space, the
        // rubric_name_in_quotes text for its name, then a comma.
        for (String rubricId : editorSubscription.getAvailablePeriodsList().get(0).getRelatedRubricsList()) {
            spannableStringBuilder.append(" ");

            IssueRubric issueRubric = this.genericMagDataHolder.getRubricById(rubricId);

            spannableStringBuilder.append(getString(R.string.rubric_name_in_quotes, issueRubric.getRubricName()));
            spannableStringBuilder.append(",");
        }

        // set the formatting
        spannableStringBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.editorSubscriptionParentLayout.getContext(), R.color.colorPrimary)),
                rubricNameStartsAt, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The styling covers everything from the end of the prefix through the last comma.
        spannableStringBuilder.setSpan(new StyleSpan(Typeface.BOLD), rubricNameStartsAt, spannableStringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.append(" ");
        // The plural is chosen by the number of periods; two periods select the form for 2.
        spannableStringBuilder.append(getResources().getQuantityString(R.plurals.subscribed_on_following_periods, editorSubscription.getAvailablePeriodsList().size()));

        adapter.description = spannableStringBuilder;

        // add period items
        for (EditorSubscription.SubscriptionPeriod subscriptionPeriod : this.editorSubscription.getAvailablePeriodsList()) {
            // One PERIOD item is added for each period, not only the first, with its start and end
            // dates passed into editor_subscription_from_to.
            EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter itemAdapter = new EditorSubscriptionItemView.EditorSubscriptionItemViewAdapter();

            itemAdapter.viewType = EditorSubscriptionItemView.ViewType.PERIOD;
            itemAdapter.period = getString(R.string.editor_subscription_from_to,
                    subscriptionPeriod.getStartDate(),
                    subscriptionPeriod.getEndDate());

            adapter.editorSubscriptionItemViewAdapterList.add(itemAdapter);
        }
    }

    /**
     * Turns the link and button back on only when their URLs are non-empty and never hides them;
     * called after a failed login to undo the hiding done in onLoginAction.
     */
    private void configureAccountActions() {

        if (!Utils.isEmptyString(AppParameters.EDITOR_PASSWORD_CHANGE_URL)) {
            this.editorSubscriptionLoginView.setForgottenPasswordLinkVisible(true);
        }

        if (!Utils.isEmptyString(AppParameters.EDITOR_SUBSCRIPTION_URL)) {
            this.editorSubscriptionLoginView.setCreateAnAccountButtonVisible(true);
        }
    }

    // callbacks & listeners
    private final EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback = new EditorSubscriptionLoginView.EditorSubscriptionLoginViewCallback() {
        @Override
        public void onLoginAction(String login, String password) {
            // Attached on each login action so the manager's result reaches
            // editorSubscriptionManagerCallback.
            editorSubscriptionManager.setEditorSubscriptionManagerCallback(editorSubscriptionManagerCallback);

            // The loader shows and the account links are hidden while the request runs; both
            // callbacks hide the loader again.
            editorSubscriptionLoginView.setLoaderVisible(true);
            editorSubscriptionLoginView.setForgottenPasswordLinkVisible(false);
            editorSubscriptionLoginView.setCreateAnAccountButtonVisible(false);

            editorSubscriptionManager.loginToEditorSubscription(login, password);
        }

        @Override
        public void onForgottenPasswordLinkClicked() {
            Utils.openWebPageInBrowser(requireContext(), AppParameters.EDITOR_PASSWORD_CHANGE_URL);
        }

        @Override
        public void onCreateAccountButtonClicked() {
            Utils.openWebPageInBrowser(requireContext(), AppParameters.EDITOR_SUBSCRIPTION_URL);
        }
    };

    private final EditorSubscriptionLogoutView.EditorSubscriptionLogoutViewCallback logoutViewCallback = () -> {
        MaterialDialog.MaterialDialogBuilder dialogBuilder =
                new MaterialDialog.MaterialDialogBuilder(requireContext())
                        .withTitle(getString(R.string.app_name))
                        .withMessage(getString(R.string.logout_message));

        // After the manager logs out, the form is shown directly without re-reading
        // editorSubscription.
        dialogBuilder.setPositiveButton(R.string.logout_confirm, () -> {
            // tell editorSubscriptionManager to logout of the active subscription
            editorSubscriptionManager.logoutEditorSubscription();

            configureLoginInterface();
        });

        dialogBuilder.setNegativeButton(R.string.cancel);

        dialogBuilder.build().showDialog();
    };

    private final EditorSubscriptionManager.EditorSubscriptionManagerCallback editorSubscriptionManagerCallback = new EditorSubscriptionManager.EditorSubscriptionManagerCallback() {
        @Override
        public void connectedToEditorSubscriptionWithMessage(String message) {
            // The toast is shown only when attached, since requireContext throws otherwise.
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }

            editorSubscriptionLoginView.setLoaderVisible(false);

            // The redraw reads isConnectedToEditor from the object held since onCreate.
            fillViewWithData();
        }

        @Override
        public void failedToConnectWithMessage(String message) {
            if (isAdded()) {
                Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
            }

            // On failure the loader is hidden and the view stays on the login form.
            editorSubscriptionLoginView.setLoaderVisible(false);

            // display the forgotten password link and create account button
            configureAccountActions();
        }
    };

}
