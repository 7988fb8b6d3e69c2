/*
 * Shows the table of contents of one issue, identified by a content id passed as an argument. Once
 * the view exists, it asks IssueTableContentsHelper to load the contents asynchronously and shows
 * a progress indicator until the callback runs. A non-empty result makes refreshAdapters read the
 * theme list the helper now holds and turn it into header and article rows. An empty result shows
 * an offline message only when the network is unreachable.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.Issue;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.IssueTableContentsItemView;
import com.melvarex.views.cover.IssueTableContentsView;

import java.util.ArrayList;
import java.util.List;

public class TableOfContentsFragment extends Fragment {

    /**
     * Argument key shared by newInstance and onViewCreated.
     */
    private static final String SELECTED_ISSUE = "selectedIssue";

    private IssueTableContentsView issueTableContentsView;

    private IssueTableContentsHelper issueTableContentsHelper;

    public static TableOfContentsFragment newInstance(String contentId) {

        TableOfContentsFragment tableOfContentsFragment = new TableOfContentsFragment();

        Bundle args = new Bundle();
        args.putString(SELECTED_ISSUE, contentId);
        tableOfContentsFragment.setArguments(args);

        return tableOfContentsFragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        issueTableContentsView = (IssueTableContentsView) inflater.inflate(R.layout.issue_table_contents_layout, container, false);
        return issueTableContentsView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A missing argument falls back to an empty content id rather than null.
        String selectedIssueContentId = requireArguments().getString(SELECTED_ISSUE, "");

        Issue issue = GenericMagDataHolder.getSharedInstance().getIssueByContentId(selectedIssueContentId);

        issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();

        issueTableContentsView.setProgressVisible(true);

        issueTableContentsHelper.loadTableOfContentsForIssue(issue, result -> {

            issueTableContentsView.setProgressVisible(false);

            // With an empty result on a reachable network, nothing is shown beyond hiding the
            // progress indicator.
            if (Utils.isEmptyString(result)) {

                if (!Utils.isNetworkReachable(requireContext())) {

                    issueTableContentsView.showOfflineMessage();
                }
            }
            else {

                refreshAdapters();
            }
        });
    }

    /**
     * Flattens the themes in helper order: a non-default theme gets a header row before its
     * articles, while the default theme's articles have none. A default theme with 2 articles
     * followed by a theme with 1 article gives 4 rows: 2 articles, 1 header, 1 article.
     */
    private void refreshAdapters() {

        List<IssueTableContentsItemView.IssueTableContentsItemViewAdapter> adapters = new ArrayList<>();

        for (IssueTableOfContentsTheme issueTableOfContentsTheme : issueTableContentsHelper.getIssueTableOfContentsThemeList()) {

            if (!issueTableOfContentsTheme.isDefaultTheme()) {

                IssueTableContentsItemView.IssueTableContentsItemViewAdapter headerAdapter = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();

                headerAdapter.isHeader = true;
                headerAdapter.theme = issueTableOfContentsTheme.themeTitle;

                adapters.add(headerAdapter);
            }

            IssueTableContentsItemView.IssueTableContentsItemViewAdapter articleAdapter;

            for (IssueTableOfContentsTheme.ArticleEntry articleEntry : issueTableOfContentsTheme.getArticlesList()) {

                articleAdapter = new IssueTableContentsItemView.IssueTableContentsItemViewAdapter();

                articleAdapter.isHeader = false;
                articleAdapter.title = articleEntry.title;
                articleAdapter.description = articleEntry.description;

                adapters.add(articleAdapter);
            }
        }

        issueTableContentsView.fillListViewWithAdapters(adapters);
    }
}
