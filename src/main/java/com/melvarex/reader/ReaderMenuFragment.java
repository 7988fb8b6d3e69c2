/*
 * Runs the reader's menu dialog. newInstance packs the search, index and table-of-contents flags
 * into fragment arguments. onViewCreated reads them back, looks up the hosting ReaderActivity and
 * the ReaderViewController fragment, and fills ReaderMenuView. User actions return through one
 * callback object, which opens another dialog fragment or the inline search view, or applies
 * reading options. Applied options go to the controller and the parent layout, are saved to
 * default SharedPreferences and are tagged through ReaderEventsManager. Every action except home
 * and the options toggle ends by dismissing this dialog.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.melvarex.vanlife.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;

/*
 *  Full screen menu dialog of the reader, giving access to search, bookmarks, table of contents,
 *  railway and reading options.
 */
public class ReaderMenuFragment extends AppCompatDialogFragment {
    private static final String HAS_TABLE_OF_CONTENTS = "has_table_of_contents", HAS_INDEXES = "has_indexes", SEARCH_ENABLED = "search_enabled";
    /**
     * Preference keys written when options are confirmed; they are package-visible, so other
     * classes in this package can use the same keys.
     */
    static final String NIGHT_MODE_PREF_NAME = "night_mode_activated";
    static final String TWIN_VIEW_PREF_NAME = "twin_view_activated";
    static final String SINGLE_PAGE_PREF_NAME = "single_page_activated";

    private ReaderEventsManager readerEventsManager;

    private ReaderDataHolder readerDataHolder;

    private ReaderViewController readerViewController;

    private ReaderMenuView readerMenuView;

    private ReaderParentLayout readerParentLayout;

    private ReaderActivity readerActivity;

    private SharedPreferences.Editor preferencesEditor;

    /**
     * Kept as a field because onSearchButtonClicked uses it to choose between the search list
     * dialog and the inline search view.
     */
    private boolean documentHasIndexes;

    public static class ReaderMenuOptions {
        public boolean documentHasIndexes;
        public boolean hasTableOfContents;
        public boolean isSearchEnabled;
    }

    /**
     * The options are copied into an argument Bundle, so they survive re-creation through the
     * empty constructor.
     */
    public static ReaderMenuFragment newInstance(ReaderMenuOptions readerMenuOptions) {
        ReaderMenuFragment readerMenuFragment = new ReaderMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean(SEARCH_ENABLED, readerMenuOptions.isSearchEnabled);
        args.putBoolean(HAS_INDEXES, readerMenuOptions.documentHasIndexes);
        args.putBoolean(HAS_TABLE_OF_CONTENTS, readerMenuOptions.hasTableOfContents);
        readerMenuFragment.setArguments(args);
        return readerMenuFragment;
    }

    /**
     * The framework needs this public no-argument constructor to re-create the fragment; all setup
     * comes from arguments.
     */
    public ReaderMenuFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-frame style with the full-screen theme makes the dialog cover the reader.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        readerEventsManager = ReaderEventsManager.getReaderEventsManager();
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_menu_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Makes the dialog window 90% opaque, so the reader stays faintly visible behind the menu.
        requireDialog().getWindow().getAttributes().alpha = 0.9F;

        // The cast assumes the host is ReaderActivity; any other host throws ClassCastException.
        readerActivity = (ReaderActivity) requireActivity();
        readerParentLayout = readerActivity.getReaderParentLayout();
        // The controller is looked up by container id in the same fragment manager that shows this
        // dialog. The option callbacks dereference it, so it must be present when they fire.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);

        // Missing flags default to false, so a menu created without newInstance has search and the
        // table of contents disabled.
        Bundle args = requireArguments();
        boolean isSearchEnabled = args.getBoolean(SEARCH_ENABLED, false);
        documentHasIndexes = args.getBoolean(HAS_INDEXES, false);
        boolean hasTableOfContents = args.getBoolean(HAS_TABLE_OF_CONTENTS, false);

        SharedPreferences readerPreferences = PreferenceManager.getDefaultSharedPreferences(requireActivity());
        // One editor is kept for the dialog's lifetime and is committed with apply when options
        // are confirmed.
        preferencesEditor = readerPreferences.edit();

        readerMenuView = (ReaderMenuView) view;
        ReaderMenuView.ReaderMenuViewAdapter readerMenuViewAdapter = new ReaderMenuView.ReaderMenuViewAdapter();
        readerMenuViewAdapter.isSearchEnabled = isSearchEnabled;
        readerMenuViewAdapter.isTableOfContentsEnabled = hasTableOfContents;
        readerMenuView.fillViewWithData(readerMenuViewAdapter);
        // The callback field is set at construction, so it is ready before it is attached here.
        readerMenuView.setMenuViewCallback(readerMenuViewCallback);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog animatedDialog = super.onCreateDialog(savedInstanceState);
        // Sets the slide animation on the window attributes at creation; onPause and onResume
        // switch it off and back on later.
        animatedDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;

        return animatedDialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    /*
     * Animations are disabled in onPause; they are set back shortly after the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The delayed restore is posted on the view, so nothing is scheduled when there is no
        // view.
        if (getView() == null) return;

        requireView().postDelayed(() -> {
            // The dialog may be gone when the 500 ms delay ends, for instance after a dismiss;
            // this check keeps requireDialog from throwing IllegalStateException.
            if (getDialog() == null)  return;
            requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
        }, 500);
    }

    private final ReaderMenuView.ReaderMenuViewCallback readerMenuViewCallback = new ReaderMenuView.ReaderMenuViewCallback() {
        @Override
        public void onHomeButtonClicked() {
            readerActivity.finishActivity();
        }

        @Override
        public void onSearchButtonClicked() {
            // Documents with indexes get the search list dialog; the others get the inline search
            // view in the parent layout, opened with animation.
            if (documentHasIndexes) {
                ReaderSearchListFragment readerSearchListFragment = ReaderSearchListFragment.newInstance();
                readerSearchListFragment.show(getParentFragmentManager(), "reader_search_list_fragment");
            } else {
                readerParentLayout.openReaderSearchViewAnimated(true);
            }
            // dismissAllowingStateLoss lets the menu close even after the host state was saved,
            // where plain dismiss would throw.
            dismissAllowingStateLoss();
        }

        @Override
        public void onBookmarksButtonClicked() {
            ReaderBookmarksFragment readerBookmarksFragment = ReaderBookmarksFragment.newInstance();
            readerBookmarksFragment.show(getParentFragmentManager(), "reader_bookmarks_fragment");
            dismissAllowingStateLoss();
        }

        @Override
        public void onTableOfContentsButtonClicked() {
            ReaderTableOfContentsFragment readerTableOfContentsFragment = ReaderTableOfContentsFragment.newInstance();
            readerTableOfContentsFragment.show(getParentFragmentManager(), "reader_table_of_contents_fragment");
            dismissAllowingStateLoss();
        }

        @Override
        public void onRailwayButtonClicked() {
            RailwayFragment railwayFragment = RailwayFragment.newInstance();
            railwayFragment.show(getParentFragmentManager(), "reader_railway_fragment");
            dismissAllowingStateLoss();
        }

        @Override
        public void onToggleOptionsButtonClicked() {
            // The third argument is whether single-page mode can be offered right now, and the
            // fourth is its current state.
            readerMenuView.displayReaderOptionsDialog(readerViewController.isNightModeActivated(), readerViewController.isTwinViewEnabled(), isSinglePageModeAvailable(), readerViewController.isSinglePageInLandscapeActivated());
        }

        private boolean isSinglePageModeAvailable() {
            boolean isSinglePageModeInLandscapeAvailable = readerViewController.isSinglePageModeAvailable();
            // Counts as available only when the controller supports it and the current orientation
            // is landscape. In portrait this is false even if supported.
            return isSinglePageModeInLandscapeAvailable && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        }

        @Override
        public void onReaderOptionsConfirmed(ReaderMenuView.ReaderOptions readerOptions) {
            // Each setting is applied only when it differs from the controller's current state, so
            // unchanged options cause no controller calls.
            if (readerOptions.isNightModeActivated != readerViewController.isNightModeActivated()) {
                readerViewController.setNightModeActivated(readerOptions.isNightModeActivated, true);
            }

            if (readerOptions.isTwinViewActivated != readerViewController.isTwinViewEnabled()) {
                // Twin view must change both in the controller and in the parent layout.
                readerViewController.setTwinViewEnabled(readerOptions.isTwinViewActivated);
                readerParentLayout.setTwinViewEnabled(readerOptions.isTwinViewActivated);
            }

            // When single-page mode is unavailable, the choice is not applied, but it is still
            // saved and tagged below.
            if (isSinglePageModeAvailable()) {
                if (readerOptions.isSinglePageActivated != readerViewController.isSinglePageInLandscapeActivated()) {
                    readerViewController.toggleSinglePageMode(true, readerOptions.isSinglePageActivated);
                    // Changing single-page mode also clears the previous-page stack held by
                    // ReaderDataHolder.
                    readerDataHolder.clearPreviousPageStack();
                }
            }

            // All three values are saved every time, unchanged ones included; apply writes them
            // asynchronously.
            preferencesEditor.putBoolean(ReaderMenuFragment.NIGHT_MODE_PREF_NAME, readerOptions.isNightModeActivated)
                    .putBoolean(ReaderMenuFragment.TWIN_VIEW_PREF_NAME, readerOptions.isTwinViewActivated)
                    .putBoolean(ReaderMenuFragment.SINGLE_PAGE_PREF_NAME, readerOptions.isSinglePageActivated)
                    .apply();

            // One combined options tag carries all three values, instead of one tag per changed
            // option.
            readerEventsManager.tagReaderOptions(readerOptions.isNightModeActivated, readerOptions.isTwinViewActivated, readerOptions.isSinglePageActivated);
            dismissAllowingStateLoss();
        }

        @Override
        public void onCloseMenuButtonClicked() {
            dismissAllowingStateLoss();
        }
    };
}
