package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;

import com.melvarex.actions.UIAction;
import com.melvarex.actions.UIActionManager;
import com.melvarex.model.AppParameters;
import com.melvarex.model.RssFeedItem;
import com.melvarex.model.SubscriptionType;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.rss.RssAudioItemView;
import com.melvarex.views.rss.RssFeedItemViewAdapter;
import com.melvarex.views.rss.RssWebItemViewAdapter;

/**
 * Builds the display adapter for a feed item, including its lock state and comment label.
 */
public class RssFeedItemHelper extends ContextWrapper {

	private final SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
	private final PodcastManager podcastManager = PodcastManager.getPodcastManager();

	private RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback;

	public RssFeedItemHelper(Context base) {
		super(base);
	}

	public void setRssAudioItemViewCallback(RssAudioItemView.RssAudioItemViewCallback rssAudioItemViewCallback) {
		this.rssAudioItemViewCallback = rssAudioItemViewCallback;
	}

	/**
	 * Get the RssFeedItemViewAdapter adapter related to the current lock
	 * RssFeedItem receive in parameter
	 * @param rssItem The current RssFeedItem you want to get his
	 *                RssFeedItemViewAdapter adapter
	 * @return The RssFeedItemViewAdapter adapter of the RssFeedItem receive
	 *         in parameter
	 */
	public RssFeedItemViewAdapter getRssFeedItemViewAdapter(RssFeedItem rssItem) {
		RssFeedItemViewAdapter adapter;

		// Only AUDIO items get the audio adapter; every other type falls through to the web
		// adapter.
		if (rssItem.rssFeedItemType == RssFeedItem.FeedItemType.AUDIO) {
			adapter = getAudioRssItemViewAdapter(rssItem);
		} else {
			adapter = getWebRssItemViewAdapter(rssItem);
		}

		adapter.feedItemType = rssItem.rssFeedItemType;
		adapter.imageUrl = rssItem.imageLink;
		// Only the first tag is shown, and an item with no tags shows "".
		adapter.tag = rssItem.getTagsList().isEmpty() ? "" : rssItem.getTagsList().get(0);
		adapter.title = rssItem.title;
		adapter.author = rssItem.author;
		adapter.authorDescription = rssItem.authorDescription;
		adapter.time = Utils.timestampToDateString(rssItem.publishedOn);
		adapter.areCommentsClickable = !Utils.isEmptyString(rssItem.commentsURL);

		// A positive count gives the plural text. A zero count with a comments URL gives the plain
		// label, and otherwise comments is left unset.
		if (rssItem.commentsCount > 0) {
			adapter.comments = getResources().getQuantityString(R.plurals.comments_count, rssItem.commentsCount, rssItem.commentsCount);
		} else if (adapter.areCommentsClickable) {
			adapter.comments = getString(R.string.comments);
		}

		return adapter;
	}

	private RssFeedItemViewAdapter getAudioRssItemViewAdapter(RssFeedItem rssItem) {
		RssAudioItemView.RssAudioItemViewAdapter adapter = new RssAudioItemView.RssAudioItemViewAdapter();
		adapter.subTitle = rssItem.subtitle;
		adapter.duration = Utils.milliSecondsToHourString(rssItem.duration);
		// Audio items are locked only by their access permission; paid-link ownership is not
		// checked here.
		adapter.isLockVisible = !isRssFeedItemAccessible(rssItem.accessPermission);

		// The item shows as playing only when it is the current audio and that audio is loading or
		// playing.
		adapter.isPlaying = TextUtils.equals(rssItem.getRssItemId(), podcastManager.getAudioId()) && (podcastManager.isAudioLoading() || podcastManager.isAudioPlaying());

		if (rssAudioItemViewCallback != null) {
			adapter.rssAudioItemViewCallback = rssAudioItemViewCallback;
		}

		return adapter;
	}

	private RssFeedItemViewAdapter getWebRssItemViewAdapter(RssFeedItem rssItem) {
		RssWebItemViewAdapter adapter = new RssWebItemViewAdapter();
		adapter.description = rssItem.description;

		boolean isAccessible = isRssFeedItemAccessible(rssItem.accessPermission);

		// A paid link that has not been bought locks the article even when its permission allows
		// access.
		adapter.isLockVisible = !isAccessible || (!Utils.isEmptyString(rssItem.articlePaidLink) && !secureDataHandler.isArticleOwned(rssItem));

		// This must run after isLockVisible is set, because the description adds the
		// subscribers-only text from it.
		adapter.accessibilityDescription = buildAccessibilityDescription(rssItem, adapter);

		return adapter;
	}

	private String buildAccessibilityDescription(RssFeedItem rssItem, RssWebItemViewAdapter adapter) {
		final StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.access_rss_article_description, rssItem.title, Utils.timestampToDateString(rssItem.publishedOn)));

		if (adapter.isLockVisible) {
			builder.append(" ");
			builder.append(getString(R.string.access_rss_article_for_subscribers));
		}

		builder.append(" ");
		builder.append(getString(R.string.access_rss_article_summary, adapter.description));

		return builder.toString();
	}

	/**
	 * Will return true if current app is free or the RssFeedItem receive in
	 * parameter is FREE or if the user is logged and has specific subscription
	 * @param accessPermission RssFeedItem to check
	 * @return True if user has access to the current RssFeedItem
	 */
	public boolean isRssFeedItemAccessible(RssFeedItem.AccessPermission accessPermission) {
		// Is Application free ?
		if(AppParameters.IS_APPLICATION_FREE || AppParameters.IS_FREE_DEVICE || accessPermission == RssFeedItem.AccessPermission.FREE) {
			// The free-app and free-device flags grant access before the item's permission is
			// looked at.
			return true;
		}

		// Does user has an editor subscription ?
		boolean hasActiveEditorSubscription = accessPermission == RssFeedItem.AccessPermission.EDITOR_SUBSCRIBERS && secureDataHandler.getActiveEditorSubscription().isConnectedToEditor();

		if(hasActiveEditorSubscription) {
			return true;
		}

		// Does user has store subscription ?
		boolean hasActiveStoreSubscription = accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS && secureDataHandler.hasActiveStoreSubscription();

		if(hasActiveStoreSubscription) {
			return true;
		}

		// Does user has either subscription when both are accepted ?
		return accessPermission == RssFeedItem.AccessPermission.ALL_SUBSCRIBERS && // Check if has an active editor subscription OR active store subscription
			(secureDataHandler.hasActiveStoreSubscription() || secureDataHandler.getActiveEditorSubscription().isConnectedToEditor());
	}

	/**
	 * This method will display a dialog to inform the user that the content he is trying to read is
	 * subscribers only
	 * @param accessPermission AccessPermission type
	 */
	public void showContentLockedDialog(RssFeedItem.AccessPermission accessPermission) {
		// Every permission except STORE_SUBSCRIBERS, ALL_SUBSCRIBERS included, shows the editor
		// message and the login button.
		String message = getString(R.string.you_need_editor_subscription);
		int buttonTitleStringId = R.string.login_action;

		if(accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS) {
			message = getString(R.string.you_need_store_subscription);
			buttonTitleStringId = R.string.subscribe;
		}

		new MaterialDialog.MaterialDialogBuilder(getBaseContext())
			.withTitle(getString(R.string.app_name))
			.withMessage(message)
			.setNegativeButton(R.string.cancel)
			.setPositiveButton(buttonTitleStringId, () -> {
				// Pick the subscription type matching the current permission
				boolean openStoreSubscription = accessPermission == RssFeedItem.AccessPermission.STORE_SUBSCRIBERS;

				// Set the default subscription type if all subscription are available
				if (accessPermission == RssFeedItem.AccessPermission.ALL_SUBSCRIBERS) {
					// For ALL_SUBSCRIBERS, the configured default decides which subscription
					// screen opens.
					openStoreSubscription = AppParameters.DEFAULT_SUBSCRIPTION_REDIRECTION == SubscriptionType.STORE;
				}

				UIActionManager.performUIAction(getBaseContext(), new UIAction(openStoreSubscription ? UIAction.UIActionType.OPEN_STORE_SUBSCRIPTION : UIAction.UIActionType.OPEN_EDITOR_SUBSCRIPTION));
			})
			.build()
			.showDialog();
	}
}
