/*
 * Builds the home screen as a vertical list of modules from the overview entries held in the
 * shared GenericMagDataHolder, and keeps those modules current through EventBus events. Each
 * rebuild clears the container, then walks the entries in order and hands each one to a configure
 * method chosen by its entry type; that method creates the view, fills it, adds it and attaches a
 * callback. Rubric preview, RSS feed and SAS banner modules are driven by delegates held in
 * fields, which the event handlers then notify of unlocks, downloads and feed loads. Click
 * callbacks resolve the clicked entry by identifier and run its UIAction.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.actions.OnBillingEventAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.adapters.ApplicationsPagerAdapter;
import com.melvarex.events.BillingEvent;
import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PushActivationEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.events.UnlockContentEvent;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadEventVisitor;
import com.melvarex.helpers.IssueBinderVisitor;
import com.melvarex.helpers.SecureDataHandler;
import com.melvarex.helpers.TriangleViewBinder;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.ALaUneEntry;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.AssociatedApplicationsEntry;
import com.melvarex.model.BannerEntry;
import com.melvarex.model.HighlightEntry;
import com.melvarex.model.InfoEntry;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueRubric;
import com.melvarex.model.OverviewEntry;
import com.melvarex.model.RssFeedEntry;
import com.melvarex.model.RubricPreviewEntry;
import com.melvarex.model.RubricShortcutEntry;
import com.melvarex.model.SASBannerEntry;
import com.melvarex.model.SearchMode;
import com.melvarex.model.SubscriptionHighlightEntry;
import com.melvarex.model.WebLink;
import com.melvarex.model.WebLinksEntry;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.MainActivity;
import com.melvarex.vanlife.R;
import com.melvarex.views.overview.ALaUneView;
import com.melvarex.views.overview.AssociatedApplicationsView;
import com.melvarex.views.overview.BannerView;
import com.melvarex.views.overview.InfoView;
import com.melvarex.views.overview.OverviewView;
import com.melvarex.views.overview.RssFeedView;
import com.melvarex.views.overview.RubricShortcutsView;
import com.melvarex.views.overview.SASBannerLayout;
import com.melvarex.views.overview.SubscriptionHighlightView;
import com.melvarex.views.overview.WebLinksView;
import com.melvarex.views.widget.BannerWidget;
import com.melvarex.views.widget.HorizontalCoverListWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OverviewFragment extends Fragment {

    /**
     * Identifier of the highlight entry that advertises a store subscription; used both to skip
     * building it and to remove it once a subscription exists.
     */
    private static final String STORE_SUB_BANNER_IDENTIFIER = "highlightSubscription";

    // Models.
    private GenericMagDataHolder genericMagDataHolder;

    // Views and adapters.
    private OverviewView overviewView;
    /**
     * Set by configureALaUneView and read by onIssueDownloadEventReceived to push download
     * progress onto the main cover.
     */
    private ALaUneView aLaUneView;
    private ALaUneView.ALaUneViewAdapter aLaUneViewAdapter;

    // Module delegates.
    private SubscriptionHighlightModuleDelegate subscriptionHighlightModuleDelegate;
    /**
     * One delegate per RUBRIC_PREVIEW entry of the current build, emptied at the start of each
     * rebuild so events only reach modules that are on screen.
     */
    private List<RubricPreviewModuleDelegate> rubricPreviewModuleDelegateList;
    /**
     * Created once in onCreate and reused across rebuilds; it skips SAS entries for subscribers
     * and holds the banner layouts so they can be reloaded on unlock.
     */
    private SASBannerModuleDelegate sasBannerModuleDelegate;
    private List<RssFeedModuleDelegate> rssFeedModuleDelegateList;

    /**
     * Issue shown by the A la une module; its contentId is matched against incoming download
     * events.
     */
    private Issue aLaUneIssue;

    private OnBillingEventAction onBillingEventAction;


    //--------------------------------------
    // Lifecycle implementation
    //--------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Models
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        // Initializations.
        rubricPreviewModuleDelegateList = new ArrayList<>();
        // Created here rather than at build time because configureSASBannerView asks it whether
        // SAS banners are hidden for subscribers before any banner exists.
        sasBannerModuleDelegate = new SASBannerModuleDelegate();
        rssFeedModuleDelegateList = new ArrayList<>();

        // An empty Issue gives onIssueDownloadEventReceived something to compare against before
        // any A_LA_UNE entry has been configured.
        aLaUneIssue = new Issue();

        // Register to the event bus.
        EventBus.getDefault().register(this);
    }

    /**
     * The root of overview_layout is cast to OverviewView; attachToRoot is false because the
     * fragment manager adds the returned view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        overviewView = (OverviewView) inflater.inflate(R.layout.overview_layout, container, false);
        overviewView.setOverviewViewCallback(overviewViewCallback);
        return overviewView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built here because it needs a Context, which requireContext only supplies once the
        // fragment is attached.
        onBillingEventAction = new OnBillingEventAction(requireContext());

        // Create overview programmatically.
        if (!genericMagDataHolder.getOverviewEntries().isEmpty()) {
            // Covers the case where entries were loaded before this view existed; otherwise the
            // build waits for OverviewLoadedEvent, which calls createOverviewFromData again.
            createOverviewFromData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOverviewLoaded(OverviewLoadedEvent overviewLoadedEvent) {
        // Rebuilds from scratch on every load event, so a second load replaces the modules instead
        // of appending to them.
        createOverviewFromData();

        // The feedback invite is only considered while app startup is not yet marked complete.
        if (!genericMagDataHolder.isAppStartupCompleted()) {
            processUserFeedbackInvite();
        }
    }

    private void processUserFeedbackInvite() {
        UserFeedbackManager userFeedbackManager = new UserFeedbackManager(requireContext());
        if (userFeedbackManager.isUserFeedbackAvailable()) {
            UserFeedbackPopup userFeedbackPopup = new UserFeedbackPopup();
            // commitAllowingStateLoss keeps the add from throwing when the event lands after state
            // was saved; the popup is then simply lost on restore.
            getChildFragmentManager().beginTransaction().add(userFeedbackPopup, "user_feedback_fragment").commitAllowingStateLoss();
        }
    }

    /**
     * Rebuilds the whole overview, so it may run more than once per view; every step below must
     * leave the fragment as if the build were the first.
     */
    private void createOverviewFromData() {
        overviewView.setEditorSubscriptionButtonVisible(AppParameters.EDITOR_SUBSCRIPTION_ENABLED);
        overviewView.setSearchButtonVisible(AppParameters.SEARCH_MODE == SearchMode.WEB);
        overviewView.setCorporateSignInButtonVisible(AppParameters.IS_APPLICATION_A_CORPORATE);

        // Clear preview modules.
        if (!rubricPreviewModuleDelegateList.isEmpty()) {
            rubricPreviewModuleDelegateList.clear();
        }

        // Clear web rss preview modules.
        if (!rssFeedModuleDelegateList.isEmpty()) {
            rssFeedModuleDelegateList.clear();
        }

        // Reset so the first RUBRIC_PREVIEW of this build, not of the fragment's lifetime, is
        // flagged as first.
        isFirstRubricPreview = true;

        // Clear all overview views.
        overviewView.clearOverview();

        // Modules appear in the same order as the entries; an entryType with no case below adds
        // nothing. Each cast relies on the entry's subclass matching its entryType.
        for (OverviewEntry overviewEntry : genericMagDataHolder.getOverviewEntries()) {

            switch (overviewEntry.entryType) {

                case A_LA_UNE:
                    configureALaUneView((ALaUneEntry) overviewEntry);
                    break;

                case RUBRIC_SHORTCUT:
                    configureRubricShortcutsView((RubricShortcutEntry) overviewEntry);
                    break;

                case SUBSCRIPTION_HIGHLIGHT:
                    configureSubscriptionHighlightView((SubscriptionHighlightEntry) overviewEntry);
                    break;

                case RUBRIC_PREVIEW:
                    configureRubricPreviewView((RubricPreviewEntry) overviewEntry);
                    break;

                case HIGHLIGHT:
                    configureHighlightView((HighlightEntry) overviewEntry);
                    break;

                case BANNER:
                    configureBannerView((BannerEntry) overviewEntry);
                    break;

                case ASSOCIATED_APPLICATIONS:
                    configureAssociatedApplicationsView((AssociatedApplicationsEntry) overviewEntry);
                    break;

                case SAS_BANNER:
                    configureSASBannerView((SASBannerEntry) overviewEntry);
                    break;

                case RSS_FEED:
                    configureRSSFeedView((RssFeedEntry) overviewEntry);
                    break;

                case INFO:
                    configureInfoView((InfoEntry) overviewEntry);
                    break;

                case WEB_LINKS:
                    configureWebLinksView((WebLinksEntry) overviewEntry);
                    break;
            }
        }

        // The push advice banner always goes last, after all entry modules.
        if (AppParameters.PUSH_DISABLED) {
            addPushActivationAdvice();
        }

        // A trailing spacer is added only when there are at least two entries; a single entry such
        // as a lone info view is left without it.
        if (genericMagDataHolder.getOverviewEntries().size() > 1) {
            overviewView.addSpaceBetweenViews();
        }
    }

    /**
     * The banner's plain tag is the activate_push_description string, the same value
     * onPushActivationEventReceived passes to removeChildViewWithTag.
     */
    private void addPushActivationAdvice() {
        BannerWidget.BannerWidgetAdapter bannerWidgetAdapter = new BannerWidget.BannerWidgetAdapter();
        bannerWidgetAdapter.text = getString(R.string.activate_push_description);
        bannerWidgetAdapter.buttonTitle = getString(R.string.activate_push);

        BannerWidget bannerWidget = new BannerWidget(requireContext());
        bannerWidget.fillViewWithData(bannerWidgetAdapter);
        bannerWidget.setTag(getString(R.string.activate_push_description));
        overviewView.addSpaceBetweenViews();
        overviewView.addChildView(bannerWidget);
        bannerWidget.setBannerWidgetCallback(activatePushBannerCallback);
    }

    /**
     * Fills aLaUneView, aLaUneViewAdapter and aLaUneIssue fields; if several A_LA_UNE entries
     * exist, the last one configured is the one download events update.
     */
    private void configureALaUneView(ALaUneEntry aLaUneEntry) {
        aLaUneView = new ALaUneView(requireContext());
        aLaUneView.setTag(R.string.view_tag_key, aLaUneEntry.identifier);
        overviewView.addChildView(aLaUneView);

        // Models.
        aLaUneIssue = genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
        IssueRubric aLaUneIssueRubric = genericMagDataHolder.getRubricForContentId(aLaUneEntry.contentId);

        // Populate adapter.
        aLaUneViewAdapter = new ALaUneView.ALaUneViewAdapter();
        aLaUneViewAdapter.rubricName = aLaUneIssueRubric.getRubricName();
        // The HD cover is the main image, the standard cover serves as placeholder while it loads,
        // and the HD spare URL is passed along as an alternative.
        aLaUneViewAdapter.coverUrl = aLaUneIssue.coverHDURL;
        aLaUneViewAdapter.placeHolderUrl = aLaUneIssue.coverURL;
        aLaUneViewAdapter.coverSpareUrl = aLaUneIssue.coverHDSpareURL;
        aLaUneViewAdapter.coverTimestamp = aLaUneIssue.coverTimestamp;
        // Cover layer state such as download progress is derived from the issue;
        // onIssueDownloadEventReceived rebuilds this same adapter after each download update.
        aLaUneViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(aLaUneIssue).getAdapterForCoverLayerView();

        TriangleViewBinder triangleViewBinder = new TriangleViewBinder();
        aLaUneViewAdapter.triangleViewAdapter = triangleViewBinder.getTriangleViewAdapterForIssue(aLaUneIssue);

        aLaUneViewAdapter.coverName = aLaUneIssue.issueName;
        aLaUneViewAdapter.accessibilityDescription = getString(R.string.access_a_la_une_description, aLaUneIssueRubric.getRubricName(), aLaUneIssue.issueName);

        // Bind Views with data.
        aLaUneView.bindAdapterToView(aLaUneViewAdapter);
        aLaUneView.setALaUneViewCallback(aLaUneViewCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUnlockContentEventReceived(UnlockContentEvent unlockContentEvent) {

        // Settings which needs to be executed whether the dialog is opened or not.
        if (isResumed() && hasStoreSubscription()) {
            // Drops the store subscription banner once a purchase is recorded, matching the skip
            // in configureHighlightView for later rebuilds.
            overviewView.removeChildViewWithTag(STORE_SUB_BANNER_IDENTIFIER);
        }

        // The progress message belongs to the billing flow run by onBillingEventAction, so it is
        // only dismissed when no dialog fragment is showing and this screen is resumed.
        if (isResumed() && !((MainActivity) requireActivity()).isFragmentDialogShown()) {
            onBillingEventAction.dismissProgressMessageIfAny();
        }

        // Specific features.
        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList) {
            // Unlocking changes which covers are accessible, so every rubric preview refreshes
            // whether or not the screen is visible.
            rubricPreviewModuleDelegate.refreshCovers();
        }

        sasBannerModuleDelegate.handleUnlockContentEvent();

        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList) {
            rssFeedModuleDelegate.handleUnlockContentEvent();
        }

        if (AppParameters.CLOSE_LOGIN_VIEW_AFTER_SIGN_IN) {
            Utils.closeEditorSubscriptionScreen(requireActivity());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBillingEventReceived(BillingEvent billingEvent) {
        // Handle billing events only when no fragment dialog is shown over the main activity.
        if (isResumed() && !((MainActivity) requireActivity()).isFragmentDialogShown()) {
            // The overview view is passed so the action has a view to show its billing feedback
            // on.
            onBillingEventAction.handleBillingEvent(billingEvent, overviewView);
        }
    }

    /**
     * Returns an empty Issue when no entry has the identifier, so callers can test isNil on the
     * result instead of handling a missing entry. The cast assumes the identifier belongs to an
     * ALaUneEntry.
     */
    private Issue getAlaUneIssue(String aLaUneIdentifier) {

        if (genericMagDataHolder.getOverviewEntryById(aLaUneIdentifier).isNil()) {
            return new Issue();
        }

        ALaUneEntry aLaUneEntry = (ALaUneEntry) genericMagDataHolder.getOverviewEntryById(aLaUneIdentifier);
        return genericMagDataHolder.getIssueByContentId(aLaUneEntry.contentId);
    }

    private void configureRubricShortcutsView(RubricShortcutEntry rubricShortcutEntry) {
        overviewView.addSpaceBetweenViews();

        RubricShortcutsView rubricShortcutsView = new RubricShortcutsView(requireContext());

        // Each map key is shown as the link label and its value is the content id handed back by
        // the click callback; links follow the map's iteration order.
        for (Map.Entry<String, String> entry : rubricShortcutEntry.getAllShortcuts().entrySet()) {

            final String rubricName = entry.getKey();
            final String contentId = entry.getValue();

            rubricShortcutsView.addLink(rubricName, contentId);
        }

        overviewView.addChildView(rubricShortcutsView);
        rubricShortcutsView.setRubricShortcutsViewCallback(rubricShortcutsViewCallback);
    }

    private void configureSubscriptionHighlightView(SubscriptionHighlightEntry subscriptionHighlightEntry) {
        overviewView.addSpaceBetweenViews();

        SubscriptionHighlightView subscriptionHighlightView = new SubscriptionHighlightView(requireActivity());
        // The field holds only the delegate of the most recent SUBSCRIPTION_HIGHLIGHT entry.
        subscriptionHighlightModuleDelegate = new SubscriptionHighlightModuleDelegate(requireActivity());
        subscriptionHighlightModuleDelegate.configureSubscriptionHighlightView(subscriptionHighlightEntry, subscriptionHighlightView);
        overviewView.addChildView(subscriptionHighlightView);
    }

    private void configureHighlightView(HighlightEntry highlightEntry) {

        // Skip STORE-SUBSCRIPTION-BANNER if user has already subscription on the Store.
        if (TextUtils.equals(highlightEntry.identifier, STORE_SUB_BANNER_IDENTIFIER)
                && hasStoreSubscription()) {
            return;
        }

        overviewView.addSpaceBetweenViews();

        BannerWidget.BannerWidgetAdapter bannerWidgetAdapter = new BannerWidget.BannerWidgetAdapter();
        bannerWidgetAdapter.text = highlightEntry.title;
        bannerWidgetAdapter.buttonTitle = highlightEntry.buttonTitle;
        bannerWidgetAdapter.iconURL = highlightEntry.iconUrl;
        bannerWidgetAdapter.textColor = highlightEntry.titleColor;
        bannerWidgetAdapter.backgroundColor = highlightEntry.backgroundColor;
        bannerWidgetAdapter.backgroundURL = highlightEntry.backgroundURL;

        BannerWidget bannerWidget = new BannerWidget(requireContext());
        // The keyed tag carries the identifier the way the other modules do; the plain tag is what
        // removeChildViewWithTag matches when the store subscription banner is removed after an
        // unlock.
        bannerWidget.setTag(R.string.view_tag_key, highlightEntry.identifier);
        bannerWidget.setTag(highlightEntry.identifier);
        bannerWidget.fillViewWithData(bannerWidgetAdapter);
        overviewView.addChildView(bannerWidget);
        bannerWidget.setBannerWidgetCallback(bannerWidgetCallback);
    }

    private boolean hasStoreSubscription() {
        // True as soon as at least one purchased subscription is recorded, whatever product it is
        // for.
        return !SecureDataHandler.getSecureDataHandler().getAllPurchasedSubscriptions().isEmpty();
    }

    /**
     * Flags the first rubric preview of each build; reset by createOverviewFromData and cleared
     * after the first RUBRIC_PREVIEW is configured.
     */
    private boolean isFirstRubricPreview = true;

    private void configureRubricPreviewView(RubricPreviewEntry rubricPreviewEntry) {
        overviewView.addSpaceBetweenViews();

        HorizontalCoverListWidget horizontalCoverListWidget = new HorizontalCoverListWidget(requireActivity());
        overviewView.addChildView(horizontalCoverListWidget);

        // Instantiate new RubricPreview module delegate.
        RubricPreviewModuleDelegate rubricPreviewModuleDelegate = new RubricPreviewModuleDelegate(requireContext());
        // Registered at once so unlock, download and data events reach this module from this build
        // on.
        rubricPreviewModuleDelegateList.add(rubricPreviewModuleDelegate);

        // Populate data.
        final boolean isFirst = isFirstRubricPreview;
        // post defers filling until the widget is in the hierarchy and the current build has
        // finished on the UI thread.
        overviewView.post(() -> rubricPreviewModuleDelegate.configureRubricPreviewView(rubricPreviewEntry, horizontalCoverListWidget, isFirst));

        isFirstRubricPreview = false;
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so each download event is handled in
     * posting order and never inside the poster's own call stack.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onIssueDownloadEventReceived(IssueDownloadEvent issueDownloadEvent) {

        // Main cover.
        if (TextUtils.equals(issueDownloadEvent.getIssueContentId(), aLaUneIssue.contentId)) {

            DownloadEventVisitor downloadEventVisitor = new DownloadEventVisitor(issueDownloadEvent);
            // Applies the event to the cover layer already on screen, then the adapter is rebuilt
            // from the issue so a later rebind matches what is displayed.
            downloadEventVisitor.visit(aLaUneView.getCoverLayerView());

            // Update aLaUneViewAdapter with updated CoverLayerViewAdapter.
            aLaUneViewAdapter.coverLayerViewAdapter = new IssueBinderVisitor(aLaUneIssue).getAdapterForCoverLayerView();
        }

        // Every preview delegate sees every download event, including the one that matched the
        // main cover.
        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList) {
            rubricPreviewModuleDelegate.handleDownloadEvent(issueDownloadEvent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDataLoaded(DataLoadedEvent dataLoadedEvent) {
        // Newly loaded data may change covers, so every rubric preview redraws.
        for (RubricPreviewModuleDelegate rubricPreviewModuleDelegate : rubricPreviewModuleDelegateList) {
            rubricPreviewModuleDelegate.refreshCovers();
        }
    }

    private void configureBannerView(BannerEntry bannerEntry) {
        overviewView.addSpaceBetweenViews();

        BannerView.BannerViewAdapter bannerViewAdapter = new BannerView.BannerViewAdapter();
        bannerViewAdapter.frontUrl = bannerEntry.frontImageURL;
        bannerViewAdapter.backgroundURL = bannerEntry.backImageUrl;

        BannerView bannerView = new BannerView(requireActivity());
        bannerView.setTag(R.string.view_tag_key, bannerEntry.identifier);
        bannerView.fillViewWithData(bannerViewAdapter);
        overviewView.addChildView(bannerView);
        bannerView.setBannerViewCallback(bannerViewCallback);
    }

    private void configureAssociatedApplicationsView(AssociatedApplicationsEntry associatedApplicationsEntry) {
        overviewView.addSpaceBetweenViews();

        AssociatedApplicationsView.AssociatedApplicationsViewAdapter adapter = new AssociatedApplicationsView.AssociatedApplicationsViewAdapter();
        adapter.title = associatedApplicationsEntry.title;
        // The more button is shown only when a store URL is configured, since its callback opens
        // that URL.
        adapter.isMoreButtonEnabled = !Utils.isEmptyString(AppParameters.MOZZO_STORE_URL);
        // One page indicator dot per associated application, matching the pages the pager adapter
        // gets below.
        adapter.dotsCount = associatedApplicationsEntry.getAssociatedApplicationList().size();

        AssociatedApplicationsView associatedApplicationsView = new AssociatedApplicationsView(requireContext());
        // The child fragment manager is used because the pager's pages are fragments nested inside
        // this one.
        ApplicationsPagerAdapter applicationsPagerAdapter = new ApplicationsPagerAdapter(getChildFragmentManager());
        applicationsPagerAdapter.setAssociatedApplicationsList(associatedApplicationsEntry.getAssociatedApplicationList());

        associatedApplicationsView.getViewPager().setAdapter(applicationsPagerAdapter);
        associatedApplicationsView.fillViewWithData(adapter);
        associatedApplicationsView.setTag(R.string.view_tag_key, associatedApplicationsEntry.identifier);
        overviewView.addChildView(associatedApplicationsView);
        associatedApplicationsView.setAssociatedApplicationsViewCallback(associatedApplicationsViewCallback);
    }

    private void configureSASBannerView(SASBannerEntry sasBannerEntry) {

        // Only if SAS banners is not disabled for subscribers.
        if (sasBannerModuleDelegate.isSASHiddenForSubscribers()) {
            return;
        }

        overviewView.addSpaceBetweenViews();

        SASBannerLayout sasBannerLayout = new SASBannerLayout(requireContext());

        // Add SAS banner view to the SAS banner module delegate. It will be used later for reloads.
        sasBannerModuleDelegate.addSASBanner(sasBannerLayout);
        sasBannerLayout.fillViewWithData(AppParameters.SAS_SITE_ID, sasBannerEntry.pageId, sasBannerEntry.formatId);
        overviewView.addChildView(sasBannerLayout);
    }

    private void configureRSSFeedView(RssFeedEntry rssFeedEntry) {
        overviewView.addSpaceBetweenViews();

        RssFeedView rssFeedItemModule = new RssFeedView(requireContext());
        overviewView.addChildView(rssFeedItemModule);

        // Instantiate rss feed module delegate.
        RssFeedModuleDelegate rssFeedModuleDelegate = new RssFeedModuleDelegate(rssFeedItemModule);
        rssFeedModuleDelegateList.add(rssFeedModuleDelegate);

        // Populate data.
        overviewView.post(() -> rssFeedModuleDelegate.configureRSSFeedView(rssFeedItemModule, rssFeedEntry));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
        // Each delegate is given every feed-loaded event.
        for (RssFeedModuleDelegate rssFeedModuleDelegate : rssFeedModuleDelegateList) {
            rssFeedModuleDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
        }
    }

    private void configureInfoView(InfoEntry infoEntry) {
        overviewView.addSpaceBetweenViews();

        InfoView.InfoViewAdapter infoViewAdapter = new InfoView.InfoViewAdapter();
        infoViewAdapter.description = infoEntry.description;
        infoViewAdapter.buttonTitle = infoEntry.buttonTitle;
        infoViewAdapter.backgroundURL = infoEntry.backgroundURL;

        InfoView infoView = new InfoView(requireContext());
        infoView.fillViewWithData(infoViewAdapter);
        infoView.setTag(R.string.view_tag_key, infoEntry.identifier);
        overviewView.addChildView(infoView);

        // Force vertical centering if there is one info view only.
        if (genericMagDataHolder.getOverviewEntries().size() == 1) {
            overviewView.centerContent();
        }

        infoView.setInfoViewCallback(infoViewCallback);
    }

    private void configureWebLinksView(WebLinksEntry webLinksEntry) {
        overviewView.addSpaceBetweenViews();

        WebLinksView.WebLinksViewAdapter webLinksViewAdapter = new WebLinksView.WebLinksViewAdapter();
        webLinksViewAdapter.title = webLinksEntry.title;

        // Links are added in list order, and webLinksViewCallback reads back the clicked link by
        // position in this same list, so the two orders must stay aligned.
        for (WebLink webLink : webLinksEntry.getWebLinkList()) {
            webLinksViewAdapter.addWebLink(webLink.iconURL, webLink.label);
        }

        WebLinksView webLinksView = new WebLinksView(requireContext());
        webLinksView.fillViewWithData(webLinksViewAdapter);
        webLinksView.setTag(R.string.view_tag_key, webLinksEntry.identifier);
        overviewView.addChildView(webLinksView);
        webLinksView.setWebLinksViewCallback(webLinksViewCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushActivationEventReceived(PushActivationEvent pushActivationEvent) {
        // If user has accepted push and push banner exists then remove it.
        if (!AppParameters.PUSH_DISABLED) {
            overviewView.removeChildViewWithTag(getString(R.string.activate_push_description));
        }
    }

    private final OverviewView.OverviewViewCallback overviewViewCallback = new OverviewView.OverviewViewCallback() {
        @Override
        public void onEditorLoginButtonClicked() {
            UIActionManager.performUIAction(requireContext(), new UIAction(UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
        }

        @Override
        public void onSearchButtonClicked() {
            UIActionManager.performUIAction(requireContext(), new UIAction(UIAction.UIActionType.OPEN_SEARCH_VIEW));
        }

        @Override
        public void onCorporateConnectionButtonClicked() {
            UIActionManager.performUIAction(requireContext(), new UIAction(UIAction.UIActionType.OPEN_CORPORATE_SIGN_IN));
        }
    };

    private final ALaUneView.ALaUneViewCallback aLaUneViewCallback = new ALaUneView.ALaUneViewCallback() {
        @Override
        public void onDetailsButtonPressed(String identifier) {
            // The entry is resolved again on click, so an identifier no longer present in the
            // loaded overview does nothing.
            if (getAlaUneIssue(identifier).isNil()) {
                return;
            }

            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_ISSUE_VIEW);
            uiAction.addParameter("contentId", getAlaUneIssue(identifier).contentId);
            UIActionManager.performUIAction(requireContext(), uiAction);
        }
    };

    private final RubricShortcutsView.RubricShortcutsViewCallback rubricShortcutsViewCallback = new RubricShortcutsView.RubricShortcutsViewCallback() {
        @Override
        public void onLinkClicked(String contentId) {
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_RUBRIC_VIEW);
            // The shortcut's content id is sent under the rubricId parameter.
            uiAction.addParameter("rubricId", contentId);
            UIActionManager.performUIAction(requireContext(), uiAction);
        }
    };

    private final BannerWidget.BannerWidgetCallback bannerWidgetCallback = new BannerWidget.BannerWidgetCallback() {
        @Override
        public void onButtonClicked(String identifier) {
            // Entries are resolved at click time because the overview may have been reloaded since
            // the banner was built; a missing identifier is ignored.
            if (genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
                return;
            }

            HighlightEntry highlightEntry = (HighlightEntry) genericMagDataHolder.getOverviewEntryById(identifier);

            if (highlightEntry.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY) {
                // For pages opened inside the app, the banner title goes along as
                // fullscreen_fragment.
                highlightEntry.action.addParameter("fullscreen_fragment", highlightEntry.title);
            }

            UIActionManager.performUIAction(requireActivity(), highlightEntry.action);
        }
    };

    /**
     * The identifier is ignored; the push advice banner always opens the settings view.
     */
    private final BannerWidget.BannerWidgetCallback activatePushBannerCallback = (identifier) -> UIActionManager.performUIAction(requireActivity(), new UIAction(UIAction.UIActionType.OPEN_SETTINGS_VIEW));

    private final BannerView.BannerViewCallback bannerViewCallback = new BannerView.BannerViewCallback() {
        @Override
        public void onBannerClicked(String identifier) {
            if (genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
                return;
            }

            BannerEntry bannerEntry = (BannerEntry) genericMagDataHolder.getOverviewEntryById(identifier);
            // The click runs whatever action the banner entry carries.
            UIActionManager.performUIAction(requireActivity(), bannerEntry.action);
        }
    };

    private final AssociatedApplicationsView.AssociatedApplicationsViewCallback associatedApplicationsViewCallback = new AssociatedApplicationsView.AssociatedApplicationsViewCallback() {
        @Override
        public void onPlusButtonClicked(String identifier) {
            // The identifier is ignored; the plus button always opens MOZZO_STORE_URL externally.
            UIAction uiAction = new UIAction(UIAction.UIActionType.OPEN_WEB_PAGE_EXTERNALLY);
            uiAction.addParameter("action_url", AppParameters.MOZZO_STORE_URL);
            UIActionManager.performUIAction(requireActivity(), uiAction);
        }
    };

    private final InfoView.InfoViewCallback infoViewCallback = new InfoView.InfoViewCallback() {
        @Override
        public void onButtonClicked(String identifier) {
            if (genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
                return;
            }

            InfoEntry infoEntry = (InfoEntry) genericMagDataHolder.getOverviewEntryById(identifier);
            UIActionManager.performUIAction(requireActivity(), infoEntry.action);
        }
    };

    private final WebLinksView.WebLinksViewCallback webLinksViewCallback = (identifier, position) -> {
        if (genericMagDataHolder.getOverviewEntryById(identifier).isNil()) {
            return;
        }

        WebLinksEntry webLinksEntry = (WebLinksEntry) genericMagDataHolder.getOverviewEntryById(identifier);
        // The position indexes the entry's web link list, in the order the links were added in
        // configureWebLinksView.
        WebLink webLink = webLinksEntry.getWebLinkList().get(position);

        if (webLink.action.getActionType() == UIAction.UIActionType.OPEN_WEB_PAGE_INTERNALLY) {
            webLink.action.addParameter("fullscreen_fragment", webLinksEntry.getWebLinkList().get(position).label);
        }

        // Every link passes its protection algorithm type as a string, whatever the action type.
        webLink.action.addParameter("protection_algorithm", webLink.protectionAlgoType.toString());
        UIActionManager.performUIAction(requireActivity(), webLink.action);

        // Analytics.
        AnalyticTag analyticTag = AnalyticTag.newInstance("lien_web_ouvert");
        // The analytics tag reads action_url from the action after it was performed, recording the
        // URL that was opened.
        analyticTag.addParameter("url", webLink.action.getParameterValue("action_url"));
        AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
    };

    @Override
    public void onDestroy() {
        // Unregistering here mirrors the registration in onCreate, so events are received from
        // creation until destruction.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
