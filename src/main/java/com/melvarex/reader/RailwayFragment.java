/*
 * Shows a full-screen strip of the open document's pages and jumps the reader to the page the user
 * picks. onViewCreated finds the ReaderViewController in the parent fragment manager and builds
 * one item per page from ReaderDataHolder. For right-to-left reading it reverses the page order,
 * the thumbnail alignment and the slider. The dialog's show listener centres the strip on the
 * current page, and a tap on the cover or on a page calls goToPage and then dismisses. The slide
 * animation is cleared in onPause and restored 500 ms after onResume.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.melvarex.reader.RailwayItemView.RailwayItemViewAdapter;
import com.melvarex.reader.RailwayItemView.ThumbnailAlignment;
import com.melvarex.reader.RailwayView.RailwayViewAdapter;
import com.melvarex.vanlife.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderDataHolder.LandscapeMode;
import com.melvarex.viewer.controller.ReaderDataHolder.ReadingDirection;
import com.melvarex.viewer.controller.ReaderViewController;

public class RailwayFragment extends AppCompatDialogFragment {

    private RailwayView railwayView;
    private ReaderViewController readerViewController;
    private ReaderDataHolder readerDataHolder;

    private final RailwayView.RailwayViewCallback railwayViewCallback = new RailwayView.RailwayViewCallback() {
        @Override
        public void onCoverThumbClicked() {

            // In right-to-left reading the cover is the last page index, so 20 pages go to index
            // 19. Otherwise the cover is index 0.
            final int firstPage;
            if (readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
                firstPage = readerDataHolder.getDocumentPagesCount() - 1;
            } else {
                firstPage = 0;
            }
            readerViewController.goToPage(firstPage);
            // Dismissal allows state loss, so it does not throw if the host has already saved its
            // state.
            dismissAllowingStateLoss();
        }

        @Override
        public void onPageClickedAtIndex(int index) {
            readerViewController.goToPage(index);
            dismissAllowingStateLoss();
        }
    };

    public static RailwayFragment newInstance() {

        return (new RailwayFragment());
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
        readerDataHolder = ReaderDataHolder.getReaderDataHolder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return (inflater.inflate(R.layout.reader_railway_layout, container, false));
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires the fragment in reader_fragment_layout to be a ReaderViewController.
        // Both it and railwayView are used later by the callbacks and the show listener.
        readerViewController = (ReaderViewController) getParentFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        railwayView = (RailwayView) view;
        railwayView.setRailwayViewCallback(railwayViewCallback);
        fillViewAdaptersFromModel();
    }

    private void fillViewAdaptersFromModel() {
        RailwayViewAdapter railwayViewAdapter = new RailwayViewAdapter();

        // Slider values are rounded and shown one-based: 4.6 rounds to 5 and is labelled with 6.
        railwayViewAdapter.labelFormatter = (number) -> getString(R.string.page_number, (Math.round(number) + 1));
        railwayViewAdapter.coverFilePath = readerDataHolder.getThumbnailPathAtIndex(0);
        railwayViewAdapter.isSliderInverted = readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT;
        // All thumbnails are centred when landscape shows single pages only, or when the reader is
        // locked to portrait.
        final boolean isSinglePageLandscape = readerDataHolder.getLandscapeMode() == LandscapeMode.SINGLE_PAGE_ONLY
                || ((ReaderActivity) requireActivity()).getReaderOrientation() == ReaderDataHolder.ReaderOrientation.PORTRAIT_ONLY;

        for (int i = 0; i < readerDataHolder.getDocumentPagesCount(); i++) {
            RailwayItemViewAdapter railwayItemViewAdapter = new RailwayItemViewAdapter();
            // Marks an item as selected when the loop position i is among the controller's current
            // page indexes.
            railwayItemViewAdapter.isSelected = readerViewController.getCurrentPageIndexList().contains(i);

            final int indexToDisplay;
            // Right-to-left reading lists pages backwards: with 10 pages, i = 0 shows index 9,
            // labelled page 10.
            if (readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
                indexToDisplay = readerDataHolder.getDocumentPagesCount() - 1 - i;
            } else {
                indexToDisplay = i;
            }

            railwayItemViewAdapter.thumbFilePath = readerDataHolder.getThumbnailPathAtIndex(indexToDisplay);
            railwayItemViewAdapter.pageNumber = indexToDisplay + 1;
            railwayItemViewAdapter.thumbnailAlignment = getThumbnailAlignment(indexToDisplay, isSinglePageLandscape);
            railwayViewAdapter.railwayItemViewAdapterList.add(railwayItemViewAdapter);
        }
        railwayView.fillViewWithData(railwayViewAdapter);
    }

    /**
     * Places thumbnails as halves of spreads. Index 0 is centred, and so is the last page when the
     * page count is even; in single-page mode every page is centred. Other pages alternate by
     * parity, with isEven true for odd indices. With 6 pages read left to right, 1 and 3 go
     * TO_RIGHT, 2 and 4 go TO_LEFT, and 0 and 5 are CENTER; right-to-left reading swaps the two
     * sides. With 5 pages, index 4 is not unpaired and goes TO_LEFT.
     */
    private ThumbnailAlignment getThumbnailAlignment(final int currentIndex, final boolean isSinglePageLandscape) {

        final int documentPagesCount = readerDataHolder.getDocumentPagesCount();
        final boolean isLast = currentIndex == documentPagesCount - 1;
        final boolean isEven = currentIndex % 2 == 1;
        final boolean isLastUnpaired = isLast && documentPagesCount % 2 == 0;

        if (isSinglePageLandscape || currentIndex == 0 || isLastUnpaired) {
            return (ThumbnailAlignment.CENTER);
        } else {
            if (isEven) {
                if (readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
                    return (ThumbnailAlignment.TO_LEFT);
                } else {
                    return (ThumbnailAlignment.TO_RIGHT);
                }
            } else {
                if (readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
                    return (ThumbnailAlignment.TO_RIGHT);
                } else {
                    return (ThumbnailAlignment.TO_LEFT);
                }
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        final WindowManager.LayoutParams windowAttributes = dialog.getWindow().getAttributes();
        // Sets the slide animation through the window's attributes object before the dialog is
        // shown.
        windowAttributes.windowAnimations = R.style.DialogAnimationSlide;
        dialog.setOnShowListener(dialogInterface -> {
            // The dialog is shown in onStart, which comes after onViewCreated, so railwayView and
            // readerViewController are already set here. The call also passes whether the strip is
            // right-to-left in landscape.
            final boolean isRightToLeftLandscape = readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT
                    && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            railwayView.centerRailwayAtPosition(readerViewController.getCurrentPageIndex(), isRightToLeftLandscape);
        });

        return dialog;
    }

    @Override
    public void onPause() {

        super.onPause();
        // Replaces the slide animation with -1 while the fragment is paused. onResume puts it
        // back.
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Returns early when there is no view, because the delayed restore is posted on the root
        // view.
        if (getView() == null) {
            return;
        }

        // Restore the slide animation once the dialog is back on screen
        final View rootView = requireView();
        // The 500 ms delay keeps the style unset for a while after resuming. The null check covers
        // a dialog that is gone by the time the delay ends.
        rootView.postDelayed(() -> {
            if (getDialog() != null) {
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
            }
        }, 500);
    }
}
