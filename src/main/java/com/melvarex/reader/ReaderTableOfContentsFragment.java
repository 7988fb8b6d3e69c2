/*
 * Full-screen dialog that lists an issue's table of contents and sends the reader to a chosen
 * article. Once its view exists, it finds the reader's viewer controller, shows progress, and asks
 * a shared helper to load contents for the activity's content id. When the loaded JSON is
 * non-empty, the helper's themes are flattened into header and article rows and handed to the
 * view. Tapping a row goes to that row's page and dismisses the dialog, and the slide window
 * animation is turned off in onPause and restored half a second after onResume.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melvarex.helpers.IssueTableContentsHelper;
import com.melvarex.model.IssueTableOfContentsTheme;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.viewer.controller.ReaderViewController;

import java.util.ArrayList;
import java.util.List;

public class ReaderTableOfContentsFragment extends DialogFragment {

    private List<ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter> readerTableOfContentsItemViewAdapterList;

    private ReaderTableOfContentsView readerTableOfContentsView;
    private ReaderViewController readerViewController;
    private IssueTableContentsHelper issueTableContentsHelper;

    /**
     * The position indexes the flattened row list, so header rows count toward positions.
     */
    private final ReaderTableOfContentsView.ReaderTableOfContentsViewCallback readerTableOfContentsViewCallback =
            position -> {
                readerViewController.goToPage(readerTableOfContentsItemViewAdapterList.get(position).pageNumber);
                dismissAllowingStateLoss();
            };

    public static ReaderTableOfContentsFragment newInstance() {
        final ReaderTableOfContentsFragment readerTableOfContentsFragment = new ReaderTableOfContentsFragment();
        final Bundle args = new Bundle();
        readerTableOfContentsFragment.setArguments(args);
        return readerTableOfContentsFragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style must be set here, before onCreateDialog builds the dialog, for the full-screen
        // theme to apply.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        issueTableContentsHelper = IssueTableContentsHelper.getIssueTableContentsHelper();
        readerTableOfContentsItemViewAdapterList = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_table_of_contents_layout, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The viewer controller is taken from the parent fragment manager by container id, so it
        // must already be attached there when this view is created.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        readerTableOfContentsView = (ReaderTableOfContentsView) view;
        readerTableOfContentsView.setReaderTableOfContentsViewCallback(readerTableOfContentsViewCallback);

        readerTableOfContentsView.setProgressVisible(true);
        // The hosting activity must be a ReaderActivity, or this cast fails.
        final String contentId = ((ReaderActivity) requireActivity()).getIssueContentId();
        issueTableContentsHelper.loadTableOfContentsForContentId(contentId,
                (readerTableOfContentsJSON) -> {
                    // An empty result leaves the progress indicator showing and the list unfilled.
                    if (!Utils.isEmptyString(readerTableOfContentsJSON)) {
                        fillViewAdaptersFromModel();
                        readerTableOfContentsView.setProgressVisible(false);
                    }
                });
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Clearing first keeps a repeated load from duplicating rows. A default theme adds no header,
     * so themes [default with 2 articles, Travel with 1] produce the rows: article, article,
     * Travel header, article.
     */
    private void fillViewAdaptersFromModel() {
        if (!readerTableOfContentsItemViewAdapterList.isEmpty()) {
            readerTableOfContentsItemViewAdapterList.clear();
        }

        for (final IssueTableOfContentsTheme issueTableOfContentsTheme : issueTableContentsHelper.getIssueTableOfContentsThemeList()) {
            // theme header object
            if (!issueTableOfContentsTheme.isDefaultTheme()) {
                final ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter themeAdapter = new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter();
                themeAdapter.isHeader = true;
                themeAdapter.theme = issueTableOfContentsTheme.themeTitle;
                readerTableOfContentsItemViewAdapterList.add(themeAdapter);
            }

            // article objects
            for (final IssueTableOfContentsTheme.ArticleEntry articleEntry : issueTableOfContentsTheme.getArticlesList()) {
                final ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter articleAdapter = new ReaderTableOfContentsItemView.ReaderTableOfContentsItemViewAdapter();
                articleAdapter.isHeader = false;
                // Model pages are one-based and the viewer expects zero-based indices, so page 5
                // becomes index 4.
                articleAdapter.pageNumber = articleEntry.page - 1; // 0-indexed page number
                articleAdapter.title = articleEntry.title;
                articleAdapter.description = articleEntry.description;
                readerTableOfContentsItemViewAdapterList.add(articleAdapter);
            }
        }

        readerTableOfContentsView.fillViewWithData(readerTableOfContentsItemViewAdapterList);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The animation is set on the window attributes so it applies when the dialog first
        // appears.
        final WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
        layoutParams.windowAnimations = R.style.DialogAnimationSlide;

        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();

        // disable the window animation while paused
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() == null) {
            return;
        }
        // restore the slide animation shortly after the view is shown
        requireView().postDelayed(() -> {
            if (getDialog() != null) {
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
            }
        }, 500);
    }
}
