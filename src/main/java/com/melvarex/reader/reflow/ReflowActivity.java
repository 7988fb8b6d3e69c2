/*
 * Shows an issue's reflowed articles as swipeable HTML pages and, on closing, hands back a page of
 * the issue to return to. onCreate reads the launch extras and saved preferences. It then parses
 * reflow.json into articlesList on a background task and picks a starting article from the issue
 * page when none was restored. Finally it posts back to the view to build the pager adapter and,
 * where the layout pins it, the articles list fragment. currentArticleIndex holds the article's
 * position in list order, while in right-to-left reading the pager position is its mirror, size -
 * 1 - index, so the navigation methods convert between the two. Zoom changes are saved to
 * preferences, given to the adapter for pages it creates later and broadcast on EventBus to pages
 * already created.
 */
package com.melvarex.reader.reflow;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.ReflowArticle;
import com.melvarex.reader.ReaderEventsManager;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.ObservableHandler;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

public class ReflowActivity extends AppCompatActivity implements
		ReflowArticlesListFragment.ArticleSelectedListener {

	/**
	 * Preference key for whether reflow has never been opened; it reads as true by default and is
	 * set to false during the first launch.
	 */
	private static final String FIRST_REFLOW_LAUNCH = "first_reflow_launch";
	/**
	 * Id under which the delayed tutorial hide is posted to tutorialVisibilityHandler, so a
	 * pending hide can be detected and not posted twice.
	 */
	private static final int TASK_ID = 198;
	/**
	 * Bundle key that carries currentArticleIndex across activity recreation.
	 */
	private static final String CURRENT_ARTICLE_INDEX = "CURRENT_ARTICLE_INDEX";

	private ReflowView reflowView;
	private ReflowArticlePagerAdapter reflowArticlePagerAdapter;

	private ReflowArticlesListFragment reflowArticlesListFragment;

	private List<ReflowArticle> articlesList;
	private String reflowPath;
	private String issueRootPath;
	/**
	 * Position in list order of the article being read; -1 until it is restored or derived from
	 * the launch page.
	 */
	private int currentArticleIndex;
	/**
	 * Text zoom, kept between 1 and 2 by the zoom buttons and persisted as reflow_zoom_factor.
	 */
	private float zoomFactor;

	private String issueContentId;
	private SharedPreferences.Editor editor;
	/**
	 * Read before the preference is cleared, so this launch still knows it was the first and shows
	 * the central tutorial view.
	 */
	private boolean firstReflowLaunch;
	/**
	 * Set when restoring from saved state; the tutorial arrows are then not shown again when pages
	 * load.
	 */
	private boolean isActivityRecreated;

	private ReadingDirection readingDirection;

	private ObservableHandler tutorialVisibilityHandler;

	private final ReflowView.ReflowViewCallback reflowViewCallback = new ReflowView.ReflowViewCallback() {

		private boolean selectionFromList;

		@Override
		public void onListButtonClicked() {
			initArticlesListFragment();
		}

		@Override
		public void onArticlePageChanged(int position) {
			// Pager positions run backwards in right-to-left reading: with 5 articles, pager
			// position 4 becomes list index 0.
			if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
				position = articlesList.size() - 1 - position;
			}

			if (null != reflowArticlesListFragment && !selectionFromList) {
				reflowArticlesListFragment.highlightArticleAtIndex(position,
						true);
			}
			selectionFromList = false;

			// Tutorial
			if (!tutorialVisibilityHandler.hasActiveRunnable(TASK_ID)) {
				reflowView.showTutorialArrows();
				tutorialVisibilityHandler.postDelayed(TASK_ID, 5000,
						hideTutorialViewsRunnable);
			}

			// Analytics
			ReaderEventsManager.getReaderEventsManager().tagOpenReflowAtPage(
					position);

			// Update current article index
			currentArticleIndex = position;
		}

		@Override
		public void onClose() {
			finish();
		}

		@Override
		public void onZoomInClicked() {
			// Steps of 0.2 clamped at 2: from 1.9 the sum 2.1 becomes 2.
			zoomFactor += 0.2f;

			if (zoomFactor > 2) {
				zoomFactor = 2;
			}

			updateZoomFactor();
		}

		// Persists the zoom, gives it to the adapter for pages it creates later, and posts
		// ZoomChangedEvent so ReflowArticleFragment pages already created update too.
		private void updateZoomFactor() {
			editor.putFloat("reflow_zoom_factor", zoomFactor).apply();
			reflowArticlePagerAdapter.setZoomFactor(zoomFactor);
			EventBus.getDefault().post(new ZoomChangedEvent(zoomFactor));
		}

		@Override
		public void onZoomOutClicked() {
			zoomFactor -= 0.2f;

			// Clamped at 1, so zooming out never goes below the default size.
			if (zoomFactor < 1) {
				zoomFactor = 1;
			}

			updateZoomFactor();
		}

		@Override
		public void onArrowLeftClicked() {
            // In right-to-left order the left arrow moves to the next article in the list, shown
            // at its mirrored pager position: with 5 articles and index 2 it shows pager page 1,
            // which is list index 3; left-to-right it shows index 1.
            int pageIndex = readingDirection == ReadingDirection.RIGHT_TO_LEFT
                    ? articlesList.size() - 1 - (currentArticleIndex + 1)
                    : currentArticleIndex - 1;
            reflowView.showHtmlPageAtIndex(pageIndex);

			// Where the layout does not pin the list, navigating collapses the list panel.
			if (!reflowView.articlesListMustStayVisible()) {
				reflowView.hideArticlesListContainerView();
			}
		}

		@Override
		public void onArrowRightClicked() {
			// Mirror of the left arrow: in right-to-left order this moves to the previous list
			// article, so with 5 articles and index 2 it shows pager page 3, which is list index
			// 1.
			int pageIndex = readingDirection == ReadingDirection.RIGHT_TO_LEFT
					? articlesList.size() - 1 - (currentArticleIndex - 1)
					: currentArticleIndex + 1;
            reflowView.showHtmlPageAtIndex(pageIndex);

			if (!reflowView.articlesListMustStayVisible()) {
				reflowView.hideArticlesListContainerView();
			}
		}
	};

	private final Runnable hideTutorialViewsRunnable = () -> {
		reflowView.hideTutorialArrows();
		reflowView.hideTutorialCentralView();
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fullscreen, screen kept on and no title bar; requestWindowFeature has to run before
		// setContentView adds the content.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.reflow_layout);

		reflowView = (ReflowView) findViewById(R.id.reflow_layout);

		articlesList = new ArrayList<>();

		Bundle extras = getIntent().getExtras();

		issueContentId = extras.getString("contentId");
		issueRootPath = extras.getString("ISSUE_ROOT_DIR");
		reflowPath = issueRootPath + File.separator + "reflow";

		// The extra must be exactly LEFT_TO_RIGHT or RIGHT_TO_LEFT, otherwise valueOf throws
		// IllegalArgumentException.
		readingDirection = ReadingDirection.valueOf(extras
				.getString("READING_DIRECTION"));

		// 0-based page of the issue the reader came from; used only when no article index was
		// restored.
		int currentPageIndex = extras.getInt("CURRENT_PAGE");

		// -1 marks that the starting article must be derived from the page once the articles are
		// loaded.
		if (savedInstanceState == null) {
			currentArticleIndex = -1;
		} else {
			currentArticleIndex = savedInstanceState.getInt(
					CURRENT_ARTICLE_INDEX, -1);

			isActivityRecreated = true;
		}

		reflowView.setReflowViewCallback(reflowViewCallback);
		reflowView.resolveArticleListVisibilityForOrientation();

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		editor = sharedPrefs.edit();

		zoomFactor = sharedPrefs.getFloat("reflow_zoom_factor", 1);

		firstReflowLaunch = sharedPrefs.getBoolean(FIRST_REFLOW_LAUNCH, true);
		// The stored flag is cleared at once, so only this launch sees true.
		if (firstReflowLaunch) {
			editor.putBoolean(FIRST_REFLOW_LAUNCH, false).apply();
		}

		// Parsing runs off the main thread; articlesList is filled here and reaches the adapter
		// only in the runnable posted back to reflowView afterwards.
		Utils.executeTask(() -> {

            // Read file and fill adapters
            try {
                String jsonText = GenericFileUtils.readFileFromExternalStorage(
                        reflowPath, "reflow.json");
                JSONArray jsonArray = new JSONArray(jsonText);

                for (int index = 0; index < jsonArray.length(); index++) {
                    ReflowArticle article = new ReflowArticle();
                    article.fillObjectFromJSON(jsonArray.getJSONObject(index));
                    articlesList.add(article);
                }

                // A restored index wins over the launch page, so rotation keeps the article being
                // read.
                if (currentArticleIndex == -1) {
                    currentArticleIndex = getArticleIndexForPageNumber(currentPageIndex);
                }

            } catch (JSONException e) {
                // A malformed reflow.json is reported, and any articles parsed before the failure
                // are still shown.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }


            // Adapter and list fragment are built on the UI thread; when the list is not pinned,
            // its fragment is created only when the list button is pressed.
            reflowView.post(() -> {
                fillReflowViewAdaptersFromModel();

                if (reflowView.articlesListMustStayVisible()) {
                    initArticlesListFragment();
                }
            });
        });

		// Bound to the main looper so the delayed hide runnable touches the views on the UI
		// thread.
		tutorialVisibilityHandler = new ObservableHandler(
				Looper.getMainLooper());
	}

	/**
	 * Finds the article whose page numbers come nearest to the given 0-based page; page numbers
	 * are 1-based, hence pageNumber + 1. For page 4 with articles on pages [1, 2] and [6, 7], the
	 * gaps are 4, 3 and 1, 2, so index 1 wins; on a tie the earlier article stays, and an empty
	 * list gives 0.
	 */
	private int getArticleIndexForPageNumber(int pageNumber) {
		int closestArticleIndex = 0;
		int gap = Integer.MAX_VALUE;

		for (int index = 0; index < articlesList.size(); index++) {
			ReflowArticle article = articlesList.get(index);
			for (int pageIndex : article.getAssociatedPagesNumbers()) {
				int absGap = Math.abs(pageNumber + 1 - pageIndex);
				if (absGap < gap) {
					gap = absGap;
					closestArticleIndex = index;
				}
			}
		}

		return closestArticleIndex;
	}

	/**
	 * Creates a fresh list fragment each time, starting at the current article, and replaces
	 * whatever fills list_container; commitAllowingStateLoss lets this run from the posted load
	 * callback even after the activity state was saved.
	 */
	private void initArticlesListFragment() {
		reflowArticlesListFragment = new ReflowArticlesListFragment();
		reflowArticlesListFragment.setCurrentArticleIndex(currentArticleIndex);
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();

		transaction.replace(R.id.list_container, reflowArticlesListFragment);
		transaction.commitAllowingStateLoss();
	}

	@Override
	public void onArticleSelectedAtIndex(int selectedIndex) {
		// Hide tutorial and cancel tutorial runnable
		reflowView.post(hideTutorialViewsRunnable);
		tutorialVisibilityHandler.removeCallbacks(hideTutorialViewsRunnable);

		// Highlight selected article
		if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
			// List positions are mirrored in right-to-left reading before the highlight and the
			// page jump use them.
			selectedIndex = articlesList.size() - 1 - selectedIndex;
		}
		reflowArticlesListFragment.highlightArticleAtIndex(selectedIndex, true);

		// Show matching page
		reflowView.showHtmlPageAtIndex(selectedIndex);

		if (!reflowView.articlesListMustStayVisible()) {
			reflowView.hideArticlesListContainerView();
		}
	}

	/**
	 * Builds the pager over the same articlesList object with the current zoom, then jumps to the
	 * current article; in right-to-left reading, with 5 articles, index 0 is shown at pager page
	 * 4.
	 */
	private void fillReflowViewAdaptersFromModel() {
		reflowArticlePagerAdapter = new ReflowArticlePagerAdapter(
				getSupportFragmentManager());
		reflowArticlePagerAdapter.setArticlesList(articlesList);
		reflowArticlePagerAdapter.setZoomFactor(zoomFactor);
		reflowView.getViewPager().setAdapter(reflowArticlePagerAdapter);

		if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
			reflowView.showHtmlPageAtIndex(articlesList.size()
					- currentArticleIndex - 1);
		} else {
			reflowView.showHtmlPageAtIndex(currentArticleIndex);
		}

		// The central tutorial appears only on the very first reflow launch, the arrows on every
		// launch that is not a recreation.
		if (firstReflowLaunch) {
			reflowView.showTutorialCentralView();
		}

		if (!isActivityRecreated) {
			reflowView.showTutorialArrows();
		}
	}

	/**
	 * Turns an article's 1-based page numbers into the 0-based index of its first page: pages [7,
	 * 8, 3] give 2. An index outside the list, including the initial -1, gives page 0.
	 */
	private int getFirstPageIndexForArticle(int articleIndex) {
		int pageIndex = 0;
		if (articleIndex < 0 || articleIndex >= articlesList.size()) {
			return pageIndex;
		}

		List<Integer> associatedPagesNumbers = articlesList.get(articleIndex)
				.getAssociatedPagesNumbers();

		// page numbers start at 1, page indexes at 0
		pageIndex = Collections.min(associatedPagesNumbers) - 1;

		return pageIndex;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(CURRENT_ARTICLE_INDEX, currentArticleIndex);
	}

	public String getReflowPath() {
		return reflowPath;
	}

	public String getIssueRootPath() {
		return issueRootPath;
	}

	public List<ReflowArticle> getArticlesList() {
		return articlesList;
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * Back and the close button both end here, so the result is set on either path: the first page
	 * of the current article is returned as LAST_SELECTED_PAGE and also stored under the issue's
	 * content id.
	 */
	@Override
	public void finish() {
		Intent result = new Intent();
		int lastSelectedPage = getFirstPageIndexForArticle(currentArticleIndex);
		result.putExtra("LAST_SELECTED_PAGE", lastSelectedPage);

		setResult(RESULT_OK, result);

		editor.putInt(issueContentId, lastSelectedPage).apply();

		super.finish();
	}

	/**
	 * Creates one ReflowArticleFragment per article; as a FragmentStatePagerAdapter it drops pages
	 * that scroll away and keeps only their saved state.
	 */
	private static class ReflowArticlePagerAdapter extends
			FragmentStatePagerAdapter {

		private List<ReflowArticle> articlesList;
		private float zoomFactor;

		public ReflowArticlePagerAdapter(FragmentManager fragmentManager) {
			// Only the visible page is moved to the resumed state; neighbours stay at most
			// started.
			super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		public void setZoomFactor(float zoomFactor) {
			this.zoomFactor = zoomFactor;
		}

		public void setArticlesList(List<ReflowArticle> articlesList) {
			this.articlesList = articlesList;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page gets the zoom in force when it is created; later changes reach it through
			// ZoomChangedEvent.
			return ReflowArticleFragment.newInstance(zoomFactor,
					articlesList.get(position));
		}

		@Override
		public int getCount() {
			return articlesList.size();
		}
	}

	/**
	 * Chosen by the launcher; RIGHT_TO_LEFT reverses pager order against list order.
	 */
	public enum ReadingDirection {
		LEFT_TO_RIGHT, RIGHT_TO_LEFT
	}

}
