/*
 * Shows the details page for one issue, looked up by the content id passed to newInstance: a
 * header with cover, purchase or read actions and optional extras, then the issue's supplements
 * and a few related issues from its rubric. generateViewAdapters fills the layout's adapter list
 * and issueList side by side, so a position in one always names the same entry in the other;
 * section titles get a blank Issue to keep them aligned. EventBus events for price results,
 * unlocks, billing and downloads update the header button, the cover progress layers or the whole
 * list. The fragment is registered from onCreate until onDestroy.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.QueryPriceResultEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.LocalStorageManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.CoverLayerView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.cover.IssueDetailsHeaderView;
import com.melvarex.views.cover.IssueDetailsLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IssueDetailsFragment extends Fragment {

    private GenericMagDataHolder genericMagDataHolder;
    private WorkerFragment workerFragment;
    private SecureDataHandler secureDataHandler;
    private DownloadManager downloadManager;
    private LocalStorageManager localStorageManager;
    private OnBillingEventAction onBillingEventAction;
    private ImageFetcher imageFetcher;

    /**
     * Resolved in onCreate from the content id argument; the rubric lookup and every later method
     * read it, so it must resolve to an issue.
     */
    private Issue issue;
    private IssueRubric issueRubric;
    /**
     * Filled by configureExtractsList and handed to the extracts slideshow when the header's
     * extract button is pressed.
     */
    private List<ExtractsSlideshowFragment.IssueExtract> extractList;
    /**
     * Kept aligned with the layout's adapter list: index 0 is the issue itself, and each title
     * string has a blank Issue at its index, so click and download handlers can turn a list index
     * into an Issue.
     */
    private List<Issue> issueList;
    private IssueDetailsLayout issueDetailsLayout;

    /**
     * onCreate reads the id back with requireArguments(), which throws if there are no arguments,
     * so the fragment has to be created through this factory.
     */
    public static IssueDetailsFragment newInstance(String contentId) {
        IssueDetailsFragment fragment = new IssueDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("contentId" , contentId);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the handlers below can run at any
        // point in that span.
        EventBus.getDefault().register(this);

        String contentId = requireArguments().getString("contentId");

        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        workerFragment = WorkerFragment.getWorkerFragment();
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
        downloadManager = DownloadManager.getDownloadManager();
        localStorageManager = LocalStorageManager.getLocalStorageManagerSharedInstance();
        onBillingEventAction = new OnBillingEventAction(requireActivity());

        issue = genericMagDataHolder.getIssueByContentId(contentId);
        // Uses issue.contentId, so this line throws if the lookup above found nothing.
        issueRubric = genericMagDataHolder.getRubricForContentId(issue.contentId);

        // Created empty here; generateViewAdapters and configureExtractsList clear and refill them
        // on each call.
        extractList = new ArrayList<>();
        issueList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself;
        // the layout callback receives taps on list items by index.
        issueDetailsLayout = (IssueDetailsLayout) inflater.inflate(R.layout.issue_details_layout , container , false);
        issueDetailsLayout.setIssueDetailsLayoutCallback(issueDetailsLayoutCallback);

        return issueDetailsLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only purchasable issues ask the store for a price; the answer arrives later as a
        // QueryPriceResultEvent. Until then the button shows the placeholder from
        // resolveMainButtonTitle.
        if (!issue.isNotPurchasable) {
            workerFragment.queryPriceForIssues(issue.productId);
        }

        // The fetcher made here is kept for sharing. The header callback is set and the adapters
        // are built before updateViews, which draws from that list.
        downloadIssueCover();
        issueDetailsLayout.setHeaderViewCallback(headerViewCallback);
        generateViewAdapters();
        issueDetailsLayout.updateViews();
        configureExtractsList();

        // Sends the page-opened tag with the issue's codes through sendAnalyticTag.
        sendAnalyticTag("fiche_\u00e9dition_ouverte");
    }

    /**
     * Fetches the standard cover into local storage. onShareButtonPressed attaches that file when
     * it exists; no new load starts if it is already there.
     */
    private void downloadIssueCover() {
        imageFetcher = new ImageFetcher(requireActivity(), issue.coverURL, issue.coverTimestamp, Bitmap.CompressFormat.JPEG);

        if (!imageFetcher.isImageDownloaded()) {
            imageFetcher.loadImage();
        }
    }

    /**
     * The adapter order is: header at index 0, then an optional supplements title, the
     * supplements, an optional more-editions title, and the related issues. For example, 2
     * supplements and a rubric with 5 issues whose first 3 ids include the current one give 7
     * adapters: header, title, s1, s2, title, r1, r2. issueList then holds issue, blank, s1, s2,
     * blank, r1, r2.
     */
    private void generateViewAdapters() {
        // Clearing both lists lets the method rebuild from scratch, as it does again after an
        // unlock.
        if (!issueDetailsLayout.getViewAdaptersList().isEmpty()) {
            issueDetailsLayout.getViewAdaptersList().clear();
        }

        if (!issueList.isEmpty()) {
            issueList.clear();
        }

        IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter= new IssueDetailsHeaderView.HeaderViewAdapter();

        headerViewAdapter.coverUrl = issue.coverHDURL;
        headerViewAdapter.coverTimestamp = issue.coverTimestamp;
        headerViewAdapter.placeHolderUrl = issue.coverURL;
        headerViewAdapter.coverSpareUrl = issue.coverSpareURL;
        headerViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(issue).getAdapterForCoverLayerView();
        // The header and supplement cover layers get the stop and restart callback; related issue
        // covers get none.
        headerViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        headerViewAdapter.title = issue.issueName;
        headerViewAdapter.date = Utils.timestampToDateString(issue.publicationTimestamp);
        headerViewAdapter.enrichmentAvailable = issue.hasEnrichment;
        headerViewAdapter.reflowAvailable = issue.hasReflow;
        headerViewAdapter.extractAvailable = !issue.getExtractPagesList().isEmpty();
        headerViewAdapter.tableOfContentsAvailable = issue.hasTableOfContents;
        // Each of these reads the ownership, download and price state at build time. Later events
        // update the main button through refreshMainButtonTitle or rebuild everything.
        headerViewAdapter.mainAction = resolveMainButtonTitle();
        headerViewAdapter.subscriptionAvailable = resolveSubscriptionButtonVisibility();
        headerViewAdapter.signInAvailable = resolveSignInButtonVisibility();
        headerViewAdapter.accessibilityDescription = buildAccessibilityDescription();

        issueDetailsLayout.getViewAdaptersList().add(headerViewAdapter);
        issueList.add(issue);

        if (!issue.getSupplementsList().isEmpty()) {
            // The supplement count only picks the plural form here; no format argument is passed.
            issueDetailsLayout.getViewAdaptersList().add(getResources().getQuantityString(R.plurals.associated_supplements, this.issue.getSupplementsList().size()));
            issueList.add(new Issue());
        }

        for (Issue supplement : this.issue.getSupplementsList()) {
            IssueBinderVisitor supplementBinderVisitor = new IssueBinderVisitor(supplement);
            IssueCoverView.IssueCoverViewAdapter supplementAdapter = supplementBinderVisitor.getFullAdapterForCoverThumb();
            supplementAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;

            issueDetailsLayout.getViewAdaptersList().add(supplementAdapter);
            issueList.add(supplement);
        }

        // A more-editions title appears only when the rubric holds another issue besides this one.
        if (this.issueRubric.getIssueCount() > 1) {
            issueDetailsLayout.getViewAdaptersList().add(getString(R.string.more_edition));
            issueList.add(new Issue());
        }

        List<Issue> relatedIssuesList = new ArrayList<>();

        // Stops at the smaller of the issue count and the display range. With 10 issues and a
        // range of 4 it reads ids 0 to 3, so the related id list must have at least that many
        // entries.
        for (int i = 0; i < this.issueRubric.getIssueCount() && i < this.issueRubric.getOverviewIssueDisplayRange(); i++) {

            Issue relatedIssue = genericMagDataHolder.getIssueByContentId(issueRubric.getRelatedContentIdsList().get(i));

            // Nil results and the current issue are skipped, so fewer related covers than the
            // range can appear.
            if (!relatedIssue.isNil() && !relatedIssue.equals(this.issue)) {
                relatedIssuesList.add(relatedIssue);
            }
        }

        for (Issue relatedIssue : relatedIssuesList) {
            IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(relatedIssue);
            IssueCoverView.IssueCoverViewAdapter relatedIssueCoverAdapter = issueBinderVisitor.getFullAdapterForCoverThumb();
            issueDetailsLayout.getViewAdaptersList().add(relatedIssueCoverAdapter);
            issueList.add(relatedIssue);
        }
    }

    /**
     * The first match wins: a download state label if the issue is owned; an empty title if it is
     * not purchasable; "..." while no price is known yet; otherwise the purchase text with the
     * price.
     */
    private String resolveMainButtonTitle() {
        String issueDownloadState = getMainButtonTitleIfIssueDownloaded();

        if (!Utils.isEmptyString(issueDownloadState)) {
            return issueDownloadState;
        } else if (this.issue.isNotPurchasable) {
            return "";
        }

        String priceForView = secureDataHandler.getPriceForProductId(this.issue.productId);

        if (Utils.isEmptyString(priceForView)) {
            return "...";
        } else {
            return getString(R.string.purchase, priceForView);
        }
    }

    /**
     * Returns false for an owned issue; otherwise returns true if any store subscription lists
     * this issue's rubric id.
     */
    private boolean resolveSubscriptionButtonVisibility() {

        if (secureDataHandler.isIssueOwned(issue)) {
            return false;
        }

        for (StoreSubscription subscription : genericMagDataHolder.getStoreSubscriptions()) {

            if (subscription.associatedRubricIds.contains(issueRubric.getRubricId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Shown only when editor subscriptions are enabled and the issue is not yet owned.
     */
    private boolean resolveSignInButtonVisibility() {
        return AppParameters.EDITOR_SUBSCRIPTION_ENABLED && !secureDataHandler.isIssueOwned(issue);
    }

    /**
     * Builds one spoken sentence from the name and date, a reflow note, the supplement count and
     * the access status. A stored copy is reported before ownership.
     */
    private String buildAccessibilityDescription() {
        StringBuilder accessibilityDescriptionStringBuilder = new StringBuilder();

        accessibilityDescriptionStringBuilder.append(getString(R.string.access_issue_description, issue.issueName, Utils.timestampToDateString(issue.publicationTimestamp)));

        if (issue.hasReflow) {
            accessibilityDescriptionStringBuilder.append(" ").append(getString(R.string.access_reflow_available));
        }

        if (!this.issue.getSupplementsList().isEmpty()) {
            // The size is passed twice: once to pick the plural form and once as the format
            // argument.
            accessibilityDescriptionStringBuilder.append(" ").append(getResources().getQuantityString(R.plurals.access_available_supplements, issue.getSupplementsList().size(), issue.getSupplementsList().size()));
        }

        // This space is added even when neither status below applies, so the text can end in a
        // space.
        accessibilityDescriptionStringBuilder.append(" ");

        if (localStorageManager.isIssueOnStorage(issue)) {
            accessibilityDescriptionStringBuilder.append(getString(R.string.access_downloaded));
        } else if (secureDataHandler.isIssueOwned(issue)) {
            accessibilityDescriptionStringBuilder.append(getString(R.string.access_available));
        }

        return accessibilityDescriptionStringBuilder.toString();
    }

    /**
     * Turns each extract page number into an HD and a small thumbnail URL pair for the slideshow.
     */
    private void configureExtractsList() {
        if (!extractList.isEmpty()) {
            extractList.clear();
        }

        for (Integer pageIndex : this.issue.getExtractPagesList()) {
            // Page numbers start at 1 and image indexes at 0, so page 3 becomes index 2.
            pageIndex = pageIndex - 1; // get image page index instead of page number

            String hdThumbUrl = Utils.getHDThumbUrlForIssueAtPageIndex(this.issue, pageIndex);
            String smallThumbUrl = Utils.getSmallThumbUrlForIssueAtPageIndex(this.issue, pageIndex);

            ExtractsSlideshowFragment.IssueExtract issueExtract = new ExtractsSlideshowFragment.IssueExtract(hdThumbUrl, smallThumbUrl);

            this.extractList.add(issueExtract);
        }
    }

    /**
     * Runs on the main thread. An owned issue's button shows a download state, so prices are
     * ignored then, as are results with no new data.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQueryPriceResultEventReceived(QueryPriceResultEvent event) {

        if (!secureDataHandler.isIssueOwned(this.issue) && event.areNewDataAvailable()) {
            refreshMainButtonTitle(resolveIssuePriceString());
        }
    }

    /**
     * Runs after the price query has finished, so an empty price now means the store had none:
     * this reports a billing error and shows the unavailable text instead of "...".
     */
    private String resolveIssuePriceString() {
        String priceForView = secureDataHandler.getPriceForProductId(this.issue.productId);

        if (Utils.isEmptyString(priceForView)) {
            MonitoringManager.sendMonitoringMessage(this.requireContext(), MonitoringManager.MonitoringActionType.BILLING_ERROR, this.issue.productId);
            return getString(R.string.unavailable);
        } else {
            return getString(R.string.purchase, priceForView);
        }
    }

    /**
     * Writes the title into the header adapter at index 0 so a later rebind keeps it, and also
     * pushes it to the header view if that view currently exists.
     */
    private void refreshMainButtonTitle(String mainActionButtonTitle) {
        IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter = (IssueDetailsHeaderView.HeaderViewAdapter) issueDetailsLayout.getViewAdaptersList().get(0);
        headerViewAdapter.mainAction = mainActionButtonTitle;

        if (issueDetailsLayout.getHeaderView() != null) {
            issueDetailsLayout.getHeaderView().setMainActionText(headerViewAdapter.mainAction);
        }
    }

    /**
     * MAIN_ORDERED queues the call on the main thread. An unlock changes ownership, which changes
     * the button titles and the subscription, sign-in and supplement states, so the whole adapter
     * list is rebuilt and redrawn.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onUnlockContentEventReceived(UnlockContentEvent event) {
        if (this.isResumed()) {
            // The progress message is dismissed only while the fragment is resumed.
            this.onBillingEventAction.dismissProgressMessageIfAny();
        }

        generateViewAdapters();
        issueDetailsLayout.updateViews();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent event) {
        // Billing results are handled only while the fragment is resumed, through the shared
        // billing action, which receives the layout.
        if (this.isResumed()) {
            this.onBillingEventAction.handleBillingEvent(event, issueDetailsLayout);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent event) {
        // An event for the current issue updates the header; any other event is matched against
        // issueList below.
        boolean isEventForCurrentIssue = TextUtils.equals(event.getIssueContentId(), this.issue.contentId);
        int eventIssueIndexInList = -1;

        if (isEventForCurrentIssue) {
            // The title is left alone while the state is RUNNING; other states can change it
            // between cancel, read and download.
            if (event.getDownloadState() != IssueDownloadEvent.DownloadState.RUNNING) {
                refreshMainButtonTitle(getMainButtonTitleIfIssueDownloaded());
            }

            // A fresh cover layer adapter, with the stop and restart callback, replaces the one in
            // the header adapter so later rebinds show the new state.
            IssueCoverView.IssueCoverViewAdapter issueCoverViewAdapter = new IssueBinderVisitor(this.issue).getFullAdapterForCoverThumb();
            issueCoverViewAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;

            IssueDetailsHeaderView.HeaderViewAdapter headerViewAdapter = (IssueDetailsHeaderView.HeaderViewAdapter) issueDetailsLayout.getViewAdaptersList().get(0);
            headerViewAdapter.coverLayerViewAdapter = issueCoverViewAdapter.coverLayerViewAdapter;

            // Without a header view on screen the layout rebinds index 0 from the adapter;
            // otherwise the visitor applies the event straight to the live cover layer.
            if (issueDetailsLayout.getHeaderView() == null) {
                issueDetailsLayout.refreshCoverAtIndex(0);
            } else {
                DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(event);
                downloadEventVisitor.visit(issueDetailsLayout.getHeaderView().getCoverLayerView());
            }

            // Returning here keeps the event from also matching index 0 in the search below.
            return;
        }

        // Linear search by content id; the first match in the list order is used.
        for (int i = 0; i < issueList.size(); i++) {
            if (TextUtils.equals(event.getIssueContentId(), issueList.get(i).contentId)) {
                eventIssueIndexInList = i;
                break;
            }
        }

        if (eventIssueIndexInList < 0) {
            return;
        }

        Issue eventIssue = issueList.get(eventIssueIndexInList);

        IssueBinderVisitor issueBinderVisitor = new IssueBinderVisitor(eventIssue);
        IssueCoverView.IssueCoverViewAdapter fullCoverAdapter = issueBinderVisitor.getFullAdapterForCoverThumb();

        // Only supplements get the stop and restart callback, as in generateViewAdapters.
        if (this.issue.getSupplementsList().contains(eventIssue)) {
            fullCoverAdapter.coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        }

        // Replacing the adapter keeps the list in sync for later rebinds. An off-screen cell is
        // refreshed from it, and a visible cell is updated by the visitor.
        issueDetailsLayout.getViewAdaptersList().set(eventIssueIndexInList, fullCoverAdapter);
        IssueCoverView currentIssueCoverView = issueDetailsLayout.getIssueCoverViewAtIndex(eventIssueIndexInList);

        if (currentIssueCoverView == null) {
            issueDetailsLayout.refreshCoverAtIndex(eventIssueIndexInList);
        } else {
            DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(event);
            downloadEventVisitor.visit(currentIssueCoverView);
        }
    }

    /**
     * Returns an empty string for an issue that is not owned; resolveMainButtonTitle takes that as
     * a signal to fall through to the price logic.
     */
    private String getMainButtonTitleIfIssueDownloaded() {
        if (secureDataHandler.isIssueOwned(this.issue)) {
            // An issue counts as in progress if it is the download manager's current issue,
            // compared by reference, or if it waits in the queue.
            if (downloadManager.getCurrentlyDownloadingIssue() == this.issue || downloadManager.isIssueInDownloadQueue(this.issue)) {
                return getString(R.string.cancel);
            } else if (localStorageManager.isIssueOnStorage(this.issue)) {
                return getString(R.string.read);
            } else {
                return getString(R.string.download);
            }
        }

        return "";
    }

    /**
     * Shared by the header and supplement cover layers.
     */
    private final CoverLayerView.CoverLayerViewCallback coverLayerViewCallback = new CoverLayerView.CoverLayerViewCallback() {
        @Override
        public void onStopDownloadButtonClicked() {
            // Stop acts only while a download runs, and restart only while none runs.
            if (downloadManager.isDownloadRunning()) {
                downloadManager.stopDownload();
            }
        }

        @Override
        public void onRestartDownloadButtonClicked() {
            if (!downloadManager.isDownloadRunning()) {
                // Restart resumes whichever issue the download manager reports as current, not
                // necessarily this one.
                downloadManager.continueDownloadForIssue(downloadManager.getCurrentlyDownloadingIssue());
            }
        }
    };

    private final IssueDetailsHeaderView.HeaderViewCallback headerViewCallback = new IssueDetailsHeaderView.HeaderViewCallback() {
        @Override
        public void onCoverPressed() {
            // Passes false, so pressing the cover never cancels a download; it reads or downloads
            // an owned issue, or starts a purchase.
            performedOnMainActionPerformed(false);
        }

        @Override
        public void onExtractButtonPressed() {
            ExtractsSlideshowFragment extractsSlideshowFragment = ExtractsSlideshowFragment.newInstance(extractList);
            extractsSlideshowFragment.show(requireActivity().getSupportFragmentManager(), "extracts_fragment");
        }

        @Override
        public void onTableOfContentsButtonPressed() {
            TableOfContentsFragment tableOfContentsFragment = TableOfContentsFragment.newInstance(issue.contentId);
            FullscreenFragment fullscreenFragment = FullscreenFragment.newInstance(-1);

            fullscreenFragment.setChildFragment(tableOfContentsFragment, getString(R.string.contents));
            fullscreenFragment.show(requireActivity().getSupportFragmentManager(), "table_of_contents");
        }

        @Override
        public void onShareButtonPressed() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The wildcard type lets one intent carry the text and, when available, the cover
            // image.
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_edition_title, getString(R.string.app_name)));
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_edition_message, issue.issueName, getString(R.string.app_name), AppParameters.SHARE_APP_URL));

            // The cover is attached only when the fetcher has stored it. The authority is the
            // package name plus ".provider", which must match a FileProvider declared by the app.
            if (imageFetcher.isImageDownloaded()) {
                Uri imageUri = FileProvider.getUriForFile(requireContext().getApplicationContext(), requireContext().getPackageName()
                        + ".provider", new File(imageFetcher.getImageFilePath()));

                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                // Grants the receiving app read access to the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            startActivity(Intent.createChooser(intent, getString(R.string.select_app_to_share)));
            sendAnalyticTag("\u00e9dition_partag\u00e9e");
        }

        @Override
        public void onMainActionButtonPressed() {
            performedOnMainActionPerformed(true);
        }

        @Override
        public void onSubscribeButtonPressed() {
            // Opens the store subscription screen for this issue's rubric.
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION);
            uiAction.addParameter("rubricId", issueRubric.getRubricId());

            UIActionManager.performUIAction(requireActivity(), uiAction);
        }

        @Override
        public void onSignInButtonPressed() {
            UIActionManager.performUIAction(requireActivity(), new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
        }
    };

    /**
     * If the issue is not owned, the worker fragment starts a purchase, and the results come back
     * as billing and unlock events. If it is owned, the main button cancels an active or queued
     * download; otherwise a stored issue opens for reading, and a missing one is queued for a full
     * download.
     */
    private void performedOnMainActionPerformed(boolean fromMainActionButton) {
        if (secureDataHandler.isIssueOwned(this.issue)) {
            if (fromMainActionButton && (downloadManager.getCurrentlyDownloadingIssue() == this.issue || downloadManager.isIssueInDownloadQueue(this.issue))) {
                downloadManager.cancelDownload(this.issue);
            } else {
                if (localStorageManager.isIssueOnStorage(this.issue)) {
                    ReadIssueAction readIssueAction = new ReadIssueAction(requireContext());
                    readIssueAction.execute(this.issue, new Bundle());
                } else {
                    this.issue.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                    DownloadIssueAction.execute(requireContext(), this.issue);
                    // Rebinds the header cover layer right away so download controls show without
                    // waiting for the first download event.
                    configureCoverLayer();
                }
            }
        } else {
            workerFragment.purchaseItem(this.issue.contentId, this.issue.productId, this.issue.purchaseItemType);
        }
    }

    /**
     * Reads getHeaderView() without a null check, so it expects the header view to exist, as it
     * does after a header press.
     */
    private void configureCoverLayer() {
        CoverLayerView.CoverLayerViewAdapter coverLayerViewAdapter = new IssueBinderVisitor(this.issue).getAdapterForCoverLayerView();
        coverLayerViewAdapter.coverLayerViewCallback = coverLayerViewCallback;
        issueDetailsLayout.getHeaderView().getCoverLayerView().fillViewWithData(coverLayerViewAdapter);
    }

    /**
     * The index comes from the layout and is read from issueList, which relies on the two lists
     * staying aligned.
     */
    private final IssueDetailsLayout.IssueDetailsLayoutCallback issueDetailsLayoutCallback = index -> {
        if (issueList.get(index).isSupplement) {
            // Access to a supplement depends on owning the parent issue, not the supplement
            // itself.
            if (secureDataHandler.isIssueOwned(this.issue)) {
                Issue supplement = issueList.get(index);

                if (localStorageManager.isIssueOnStorage(supplement)) {
                    ReadIssueAction readSupplementAction = new ReadIssueAction(requireActivity());
                    readSupplementAction.execute(supplement);
                } else {
                    supplement.addPartToBeDownloaded(Issue.PartToDownload.ALL);
                    DownloadIssueAction.execute(requireActivity(), supplement);
                }
            } else {
                MaterialDialog.MaterialDialogBuilder dialog = new MaterialDialog.MaterialDialogBuilder(requireActivity())
                        .withTitle(getString(R.string.app_name))
                        .withMessage(getString(R.string.buy_issue_to_access_supplement));

                // Confirming buys the parent issue, which then unlocks its supplements.
                dialog.setPositiveButton(R.string.purchase_action, () -> workerFragment.purchaseItem(this.issue.contentId, this.issue.productId, this.issue.purchaseItemType));

                dialog.build().showDialog();
            }
        } else {
            // Every entry that is not a supplement, including the blank title entries, opens an
            // issue view by its content id.
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
            uiAction.addParameter("contentId", issueList.get(index).contentId);
            UIActionManager.performUIAction(requireActivity(), uiAction );
        }
    };

    /**
     * Every tag carries the issue's publisher id and content id.
     */
    private void sendAnalyticTag(String tagName) {
        AnalyticTag analyticTag = AnalyticTag.newInstance(tagName);
        analyticTag.addParameter("code", issue.idForPublisher);
        analyticTag.addParameter("contentId", issue.contentId);
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy(), ending the span that began in onCreate.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
