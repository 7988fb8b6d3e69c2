/*
 * Hosts the bottom-navigation screen: each new tab selection counts toward an interstitial ad and
 * swaps one fragment into the main container, with previousMenuId stopping repeats. onCreate runs
 * in a fixed order: EventBus registration, push-action parsing, preferences, a bound cleanup
 * service, then the download, worker and podcast headless fragments, reused by tag after
 * recreation. A launch push action waits in pendingPushAction until startup completes or an
 * OverviewLoadedEvent arrives, while later intents are routed by their intent_category extra.
 * EventBus events drive the audio player, RSS push handling and interstitial display, and back
 * presses go first to a weakly held delegate.
 */
package com.melvarex.vanlife;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.DownloadIssueAction;
import com.melvarex.actions.ReadIssueAction;
import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionParser;
import com.melvarex.controllers.BookmarksParentFragment;
import com.melvarex.controllers.DialogFragmentDelegate;
import com.melvarex.controllers.LibraryFragment;
import com.melvarex.controllers.MCSearchParentFragment;
import com.melvarex.controllers.OverviewFragment;
import com.melvarex.controllers.PlusSectionFragment;
import com.melvarex.controllers.PushActionDelegate;
import com.melvarex.controllers.RssFeedParentFragment;
import com.melvarex.controllers.SASInterstitialHelper;
import com.melvarex.events.DisplayInterstitialEvent;
import com.melvarex.events.OverviewLoadedEvent;
import com.melvarex.events.PodcastEvent;
import com.melvarex.events.RssFeedLoadedEvent;
import com.melvarex.fcframework.helpers.FCAdManager;
import com.melvarex.fcframework.model.FCAdType;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.helpers.DownloadManager;
import com.melvarex.helpers.PersistentDialog;
import com.melvarex.helpers.PodcastManager;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.ObservableHandler;
import com.melvarex.utils.Utils;
import com.melvarex.views.widget.AudioPlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends AppCompatActivity implements DialogFragmentDelegate
{
	/**
	 * Bundle key for the interstitial counter, so navigation counts carry across activity
	 * recreation.
	 */
	private static final String SAS_INTERSTITIAL_COUNT = "sasInterstitialCount";

	private BottomNavigationView bottomNavigationView;
	/**
	 * Latest created instance; displayNetworkErrorDialog shows its dialog through this field's
	 * fragment manager.
	 */
	private static MainActivity activity;

	/**
	 * Held weakly so the activity does not keep a back handler alive; it starts as a reference to
	 * null.
	 */
	private WeakReference<BackButtonDelegate> backButtonDelegateWeakReference;
	private DownloadManager downloadManager;
	private PodcastManager podcastManager;
	private WorkerFragment workerFragment;
	private PushActionDelegate pushActionDelegate;
	private Toast toast;
	private GenericMagDataHolder genericMagDataHolder;
	private boolean isFragmentDialogShown;
	/**
	 * True during the 2000 ms window after a first back press; a second press inside it exits.
	 */
	private boolean isToastShown;
	/**
	 * Guards unbindService in onDestroy so it runs only after the connection was made.
	 */
	private boolean onClearFromRecentServiceBound;
	private SASInterstitialHelper sasInterstitialHelper;
	private AudioPlayerViewController audioPlayerViewController;
	/**
	 * Feed name handed to the next RSS tab fragment, reset to "" once used.
	 */
	private String selectedRssFeedTitle;
	private UIAction pendingPushAction;

	private ObservableHandler observableHandler;
	//Defines callbacks for service binding, passed to bindService()
	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// We've bound to OnClearFromRecentService, cast the IBinder and get the service instance
			OnClearFromRecentService.LocalBinder binder = (OnClearFromRecentService.LocalBinder) service;
			OnClearFromRecentService myService = binder.getService();
			Intent mIntent = new Intent(genericMagDataHolder, OnClearFromRecentService.class);
			// Starting the bound service also makes it a started service, so it keeps running
			// after onDestroy unbinds and can still receive onTaskRemoved.
			myService.startService(mIntent);
			onClearFromRecentServiceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			onClearFromRecentServiceBound = false;
		}
	};
	private final NavigationBarView.OnItemSelectedListener onItemSelectedListener = this::onNavigationItemSelected;
	/**
	 * Id of the tab last acted on; a selection equal to it is ignored, and Menu.NONE forces a
	 * reload.
	 */
	private int previousMenuId;

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		activity = this;
		EventBus.getDefault().register(this);

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		// pushActionDelegate is created inside handlePushAction, so this must run before
		// onOverviewLoaded or onRssFeedLoaded can use it.
		handlePushAction();
		parseUserPreferences();

		// Must be assigned before startWorkFragment and showOverview, which select a tab through
		// it.
		bottomNavigationView = findViewById(R.id.bottom_navigation);
		bottomNavigationView.setOnItemSelectedListener(onItemSelectedListener);
		bindService(new Intent(genericMagDataHolder, OnClearFromRecentService.class), serviceConnection, Context.BIND_AUTO_CREATE);

		sasInterstitialHelper = new SASInterstitialHelper(this);
		startDownloadFragment();
		startWorkFragment();
		startPodcastFragment();
		// An empty reference lets onBackPressed call get() without checking the reference itself.
		backButtonDelegateWeakReference = new WeakReference<>(null);
		// On a fresh start startWorkFragment may already have called showOverview; the second call
		// loads nothing because previousMenuId already equals action_home. On recreation only the
		// ad counter is read back, with 0 if absent.
		if (savedInstanceState == null) {
			showOverview();
		} else {
			sasInterstitialHelper.setCurrentCount(savedInstanceState.getInt(SAS_INTERSTITIAL_COUNT));
		}
		configureNotificationChannel();

		// Used by onBackPressed to reset the double-press window under token 201.
		observableHandler = new ObservableHandler(Looper.getMainLooper());
	}

	/**
	 * An absent or empty action extra leaves pendingPushAction null. If startup already completed
	 * the action runs at once, otherwise onOverviewLoaded runs it; clearing the field makes each
	 * action run once.
	 */
	private void handlePushAction() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			String action = bundle.getString("action");
			if (!Utils.isEmptyString(action)) {
				pendingPushAction = UIActionParser.parseUIAction(action);
			}
		}

		pushActionDelegate = new PushActionDelegate(this);
		if (pendingPushAction != null && genericMagDataHolder.isAppStartupCompleted()) {
			pushActionDelegate.handleAction(pendingPushAction);
			pendingPushAction = null;
		}
	}

	/**
	 * Push defaults to enabled, so PUSH_DISABLED is false, and wifi-only downloading defaults to
	 * off.
	 */
	private void parseUserPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		AppParameters.PUSH_DISABLED = !preferences.getBoolean(getString(R.string.activate_push_key_name), true);
		AnalyticsManager.getAnalyticsManagerInstance()
				.setUserProperty("état_activation_push", AppParameters.PUSH_DISABLED ? "desactivé" : "activé");
		AppParameters.DOWNLOAD_ON_WIFI_ONLY = preferences.getBoolean(getString(R.string.wifi_only_key_name), false);
	}

	/**
	 * Channels exist only from API 26, so older versions skip this. The push channel gets default
	 * importance, download and audio get low importance, which plays no sound. Re-creating an
	 * existing channel keeps the user's settings, so running this on each launch does not reset
	 * them.
	 */
	private void configureNotificationChannel()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			List<NotificationChannel> channelList = new ArrayList<>();

			String firebaseNotificationChannelId = getString(R.string.firebase_notification_channel_id);
			String firebaseNotificationChannelName = getString(R.string.firebase_notification_channel_name);
			NotificationChannel firebaseNotificationChannel =
				new NotificationChannel(firebaseNotificationChannelId, firebaseNotificationChannelName, NotificationManager.IMPORTANCE_DEFAULT);
			channelList.add(firebaseNotificationChannel);

			String downloadNotificationChannelId = getString(R.string.download_notification_channel_id);
			String downloadNotificationChannelName = getString(R.string.download_notification_channel_name);
			NotificationChannel downloadNotificationChannel =
				new NotificationChannel(downloadNotificationChannelId, downloadNotificationChannelName, NotificationManager.IMPORTANCE_LOW);
			channelList.add(downloadNotificationChannel);

			String audioNotificationChannelId = getString(R.string.audio_notification_channel_id);
			String audioNotificationChannelName = getString(R.string.audio_notification_channel_name);
			NotificationChannel audioNotificationChannel =
				new NotificationChannel(audioNotificationChannelId, audioNotificationChannelName, NotificationManager.IMPORTANCE_LOW);
			channelList.add(audioNotificationChannel);

			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannels(channelList);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Read back in onCreate when savedInstanceState is non-null.
		outState.putInt(SAS_INTERSTITIAL_COUNT, sasInterstitialHelper.getCurrentCount());
		super.onSaveInstanceState(outState);
	}

	@Subscribe (threadMode = ThreadMode.MAIN)
	public void onOverviewLoaded(OverviewLoadedEvent overviewLoadedEvent)
	{
		// Acts only when a launch action was deferred because startup was not complete.
		if (pendingPushAction == null) {
			return;
		}
		pushActionDelegate.handleAction(pendingPushAction);
		pendingPushAction = null;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRssFeedLoaded(RssFeedLoadedEvent rssFeedLoadedEvent) {
		pushActionDelegate.handleRssFeedLoadedEvent(rssFeedLoadedEvent);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		// Only intents delivered to the running activity arrive here; handlePushAction reads the
		// launch intent alone.
		processIntentAction(intent);
		super.onNewIntent(intent);
	}

	private void processIntentAction(Intent intent)
	{
		// Routing uses the intent_category string extra, not the Intent's categories; a missing or
		// unknown value is ignored.
		String category = intent.getStringExtra("intent_category");
		if (TextUtils.equals(category, "com.melvarex.vanlife.category.DOWNLOAD")) {
			handleDownloadIntent(intent);
		} else if (TextUtils.equals(category, "com.melvarex.vanlife.category.PODCAST")) {
			handlePodcastIntent(intent);
		} else if (TextUtils.equals(category, "com.melvarex.vanlife.category.ACTION")) {
			handleActionIntent(intent);
		}
	}

	private void handleDownloadIntent(Intent intent)
	{
		String contentId = intent.getStringExtra("contentId");
		// Only cancel and read use this issue; stop and resume act on DownloadManager's current
		// download.
		Issue selectedIssue = genericMagDataHolder.getIssueByContentId(contentId);

		// An intent without an action, or with an unlisted one, does nothing.
		if (intent.getAction() != null) {
			switch (intent.getAction()) {
				case "com.melvarex.vanlife.action.CANCEL_DOWNLOAD":
					downloadManager.cancelDownload(selectedIssue);
					break;
				case "com.melvarex.vanlife.action.STOP_DOWNLOAD":
					downloadManager.stopDownload();
					break;
				case "com.melvarex.vanlife.action.RESUME_DOWNLOAD":
					DownloadIssueAction.execute(getBaseContext(), downloadManager.getCurrentlyDownloadingIssue());
					break;
				case "com.melvarex.vanlife.action.READ":
					// All the app's notifications are dismissed before the issue opens.
					NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(genericMagDataHolder);
					notificationManagerCompat.cancelAll();

					ReadIssueAction readIssueAction = new ReadIssueAction(this);
					readIssueAction.execute(selectedIssue);
					break;
			}
		}
	}

	private void handlePodcastIntent(Intent intent)
	{
		podcastManager.handlePodcastIntent(intent);
	}

	/**
	 * Unlike the launch path, an action arriving this way runs at once without waiting for
	 * startup.
	 */
	private void handleActionIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras == null) {
			return;
		}

		String action = extras.getString("action");
		if (!Utils.isEmptyString(action)) {
			pushActionDelegate.handleAction(UIActionParser.parseUIAction(action));
		}
	}

	private void startDownloadFragment()
	{
		// Looking up by tag first lets a recreated activity reuse the restored fragment instead of
		// adding a duplicate; commitAllowingStateLoss allows the add even after state was saved.
		downloadManager = (DownloadManager) getSupportFragmentManager().findFragmentByTag("download_fragment");

		if (downloadManager == null) {
			downloadManager = new DownloadManager();
			getSupportFragmentManager().beginTransaction().add(downloadManager, "download_fragment").commitAllowingStateLoss();
		}
	}

	private void startWorkFragment()
	{
		workerFragment = (WorkerFragment) getSupportFragmentManager().findFragmentByTag("work_fragment");

		if (workerFragment == null) {
			workerFragment = new WorkerFragment();
			getSupportFragmentManager().beginTransaction().add(workerFragment, "work_fragment").commitAllowingStateLoss();

			// The overview tab is selected only when a new worker fragment had to be created.
			showOverview();
		}
	}

	private void startPodcastFragment()
	{
		podcastManager = (PodcastManager) getSupportFragmentManager().findFragmentByTag("podcast_fragment");
		if (podcastManager == null) {
			podcastManager = new PodcastManager();
			getSupportFragmentManager().beginTransaction().add(podcastManager, "podcast_fragment").commitAllowingStateLoss();
		}
		// Rebuilt on each onCreate because the player view belongs to the new layout, while
		// podcastManager may be a restored instance.
		AudioPlayerView audioPlayerView = findViewById(R.id.audio_player_view);
		audioPlayerViewController = new AudioPlayerViewController(podcastManager, audioPlayerView);
	}

	private boolean isActivityResumed()
	{
		// True only between onResume and onPause, so interstitials are skipped otherwise.
		return this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		audioPlayerViewController.setUpAudioPlayerView();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// onRestart follows a stop, never the first start, so data calls relaunch when the user
		// returns; the retry dialog passes false instead.
		workerFragment.launchDataWebServicesCalls(true);
	}

	public void displayNetworkErrorDialog()
	{
		PersistentDialog.newInstance(getString(R.string.app_name), getString(R.string.internet_first_launch), R.string.retry, () -> {
			workerFragment.launchDataWebServicesCalls(false);
		}).show(MainActivity.activity.getSupportFragmentManager(), "persistent_dialog_tag");
	}

	public void setBackButtonDelegate(BackButtonDelegate delegate)
	{
		// Replaces any earlier delegate; passing null turns delegation off.
		this.backButtonDelegateWeakReference = new WeakReference<>(delegate);
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onPodcastEvent(PodcastEvent podcastEvent) {
		audioPlayerViewController.handlePodcastEvent(podcastEvent);
	}

	public boolean isFragmentDialogShown()
	{
		return isFragmentDialogShown;
	}

	public void showOverview()
	{
		// Selecting the item runs onNavigationItemSelected, which loads OverviewFragment unless
		// home was already previousMenuId; setting the field afterwards makes repeated calls do
		// nothing.
		bottomNavigationView.setSelectedItemId(R.id.action_home);
		previousMenuId = R.id.action_home;
	}

	/**
	 * The tab is found by title because onNavigationItemSelected dispatches by title.
	 * previousMenuId is set to Menu.NONE first so the listener reloads even when RSS is already
	 * current, where an equal id would return early. If no item has that title nothing happens.
	 */
	public void showRssFragmentForName(final String rssName)
		{
			final Menu menu = bottomNavigationView.getMenu();
		int menuSize = menu.size();
		for (int i = 0; i < menuSize; i++) {
			final MenuItem item = menu.getItem(i);
			if (TextUtils.equals(item.getTitle(), getString(R.string.rss_feed))) {
				selectedRssFeedTitle = rssName;
				previousMenuId = Menu.NONE;
				bottomNavigationView.setSelectedItemId(item.getItemId());
				previousMenuId = item.getItemId();
				break;
			}
		}
	}

	/**
	 * A new tab counts toward the interstitial before its fragment loads. Titles are compared with
	 * string resources, so both search titles open MCSearchParentFragment with that title and an
	 * unmatched title loads nothing; returning true keeps the item shown as selected.
	 */
	private boolean onNavigationItemSelected(MenuItem item)
	{
		int menuId = item.getItemId();
		item.setChecked(true);
		if (menuId == previousMenuId) {
			return true;
		}
		previousMenuId = menuId;
		incrementSASInterstitialCount();

		String menuTitle = item.getTitle().toString();
		if (TextUtils.equals(menuTitle, getString(R.string.home))) {
			loadFragment(new OverviewFragment());
		} else if (TextUtils.equals(menuTitle, getString(R.string.rss_feed))) {
			loadFragment(RssFeedParentFragment.newInstance(selectedRssFeedTitle));
			// A later plain tap on the RSS tab then gets no preselected feed.
			selectedRssFeedTitle = "";
		} else if (TextUtils.equals(menuTitle, getString(R.string.rvf_search))
			|| TextUtils.equals(menuTitle, getString(R.string.mci_search)))
		{
			loadFragment(MCSearchParentFragment.newInstance(menuTitle));
		} else if (TextUtils.equals(menuTitle, getString(R.string.my_editions))) {
			loadFragment(new LibraryFragment());
		} else if (TextUtils.equals(menuTitle, getString(R.string.bookmarks))) {
			loadFragment(new BookmarksParentFragment());
		} else if (TextUtils.equals(menuTitle, getString(R.string.more))) {
			loadFragment(new PlusSectionFragment());
		}

		return true;
	}

	/**
	 * Each navigation either shows the SAS interstitial, when the helper allows it, or adds one to
	 * its counter, never both.
	 */
	private void incrementSASInterstitialCount()
	{
		if (sasInterstitialHelper.isInterstitialAllowedToDisplay()) {
			sasInterstitialHelper.displaySASInterstitial(AppParameters.SAS_SITE_ID, AppParameters.SAS_INTERSTITIAL_PAGE_ID,
				AppParameters.SAS_INTERSTITIAL_FORMAT_ID);
		} else {
			sasInterstitialHelper.incrementCount();
		}
	}

	private void loadFragment(Fragment fragment)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.main_fragment_container, fragment);
		// Each tab switch is pushed on the back stack; commitAllowingStateLoss avoids an exception
		// if the switch comes after state was saved.
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
	}

	@Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
	public void onDisplayInterstitialEventReceived(DisplayInterstitialEvent displayInterstitialEvent)
	{
		// The displayed tag is sent right after the request; the selected tag is sent from the
		// callback given to displayInterstitial.
		if (isActivityResumed() && displayInterstitialEvent.getFcAdType() == FCAdType.INTERSTITIAL) {
			FCAdManager.getInstance(this).displayInterstitial(this,
				() -> sendInterstitialTag(displayInterstitialEvent, "interstitiel_selectionné"));

			sendInterstitialTag(displayInterstitialEvent, "interstitiel_affiché");
		}
	}

	private void sendInterstitialTag(DisplayInterstitialEvent displayInterstitialEvent, String status) {
		AnalyticTag analyticTag = AnalyticTag.newInstance(status);
		analyticTag.addParameter("nom", displayInterstitialEvent.getAdName());
		AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
	}

	@Override
	public void onShowDialog()
	{
		isFragmentDialogShown = true;
	}

	@Override
	public void onDismissDialog()
	{
		isFragmentDialogShown = false;
	}

	@Override
	public void onBackPressed()
	{
		// A delegate reporting the press as handled ends it here. super.onBackPressed is not
		// called, so exiting happens only through finishAndRemoveTask.
		if (backButtonDelegateWeakReference.get() == null || !backButtonDelegateWeakReference.get().onBackButtonPressedEventHandled()) {
			// Presses at 0 ms and 1500 ms exit; presses at 0 ms and 2500 ms show the toast twice,
			// since the reset has cleared isToastShown.
			if (toast == null || !isToastShown) {
				toast = Toast.makeText(this, getString(R.string.back_toast_message), Toast.LENGTH_SHORT);
				toast.show();
				isToastShown = true;

				// Token 201 keeps a second reset from being queued while one is pending.
				if (!observableHandler.hasActiveRunnable(201)) {
					observableHandler.postDelayed(201, 2000L, () -> {
						isToastShown = false;
						observableHandler.removeCallbacks();
					});
				}
			} else {
				finishAndRemoveTask();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		if (onClearFromRecentServiceBound) {
			unbindService(serviceConnection);
			onClearFromRecentServiceBound = false;
		}
		sasInterstitialHelper.destroySASInterstitial();
		// Matches the register in onCreate, so a destroyed instance receives no more events.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
