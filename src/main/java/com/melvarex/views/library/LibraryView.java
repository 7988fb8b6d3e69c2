/*
 * Lays out a library screen: a grid of issue covers fills the top, a disk-space progress bar runs
 * across the bottom with used and free labels centred on it, and one of two empty-state views
 * appears when the list is empty. Child references are looked up once after inflation, so the
 * setters and forwarders must only be called after that. fillContentsGridViewWithData switches
 * between the grid and an empty view, and the flag set by showDefaultEmptyView picks which empty
 * view that switch touches. onMeasure sizes the progress bar first because the grid and the empty
 * view get the height left above it.
 */
package com.melvarex.views.library;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.DeletionGridView;
import com.melvarex.views.cover.IssueCoverView;
import com.melvarex.views.widget.ToolbarWidget;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.util.List;

public class LibraryView extends ViewGroup {
    private LinearProgressIndicator spaceViewProgressBar;
    private TextView totalSpaceTextView;
    private TextView freeSpaceTextView;
    private DeletionGridView deletionGridView;
    private EmptyLibraryView emptyLibraryView;
    private TextView emptyLibraryTextViewAlternative;
    /**
     * Set by showDefaultEmptyView. When false, the plain text message is used in place of the
     * cover-based empty view. It starts as false.
     */
    private boolean isDefaultEmptyLibraryViewVisible;


    public LibraryView(Context context) {
        super(context);
    }


    public LibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Keep a ref to our internal views

        emptyLibraryView = findViewById(R.id.empty_library_view);
        emptyLibraryTextViewAlternative = findViewById(R.id.empty_library_message_alternative);

        deletionGridView = findViewById(R.id.deletion_grid_view);
        spaceViewProgressBar = (LinearProgressIndicator) findViewById(R.id.space_view_progress_bar);
        spaceViewProgressBar.setTrackColor(Utils.darkenColor(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
        totalSpaceTextView = findViewById(R.id.used_space_text_view);
        freeSpaceTextView = findViewById(R.id.free_space_text_view);
    }


    /**
     * Only stores the choice. It takes effect on the next fillContentsGridViewWithData call, so
     * call it before filling.
     */
    public void showDefaultEmptyView(boolean defaultEmptyLibraryViewVisible) {
        isDefaultEmptyLibraryViewVisible = defaultEmptyLibraryViewVisible;
    }

    /**
     * Packs the three cover values into a new adapter object and hands it to the empty view. The
     * spare URL and timestamp pass through unchanged here.
     */
    public void setEmptyLibraryCoverUrl(String coverUrl, String coverSpareUrl, long coverTimestamp) {
        EmptyLibraryView.EmptyLibraryViewAdapter emptyLibraryViewAdapter = new EmptyLibraryView.EmptyLibraryViewAdapter();
        emptyLibraryViewAdapter.coverUrl = coverUrl;
        emptyLibraryViewAdapter.coverSpareUrl = coverSpareUrl;
        emptyLibraryViewAdapter.coverTimestamp = coverTimestamp;

        emptyLibraryView.setCoverUrl(emptyLibraryViewAdapter);
    }

    /**
     * An empty list hides the grid and shows the chosen empty view; a non-empty list does the
     * reverse. The list is passed to the grid in both cases.
     */
    public void fillContentsGridViewWithData(List<IssueCoverView.IssueCoverViewAdapter> issueCoverViewsAdapter) {
        if (issueCoverViewsAdapter.isEmpty()) {
            deletionGridView.setVisibility(GONE);
            setEmptyViewVisibility(VISIBLE);
        } else {
            deletionGridView.setVisibility(VISIBLE);
            setEmptyViewVisibility(GONE);
        }
        deletionGridView.fillViewWithData(issueCoverViewsAdapter);
    }

    /**
     * Routes the visibility to whichever empty view the flag selects and leaves the other one as
     * it is.
     */
    private void setEmptyViewVisibility(int visible) {
        if (this.isDefaultEmptyLibraryViewVisible) {
            emptyLibraryView.setVisibility(visible);
        } else {
            emptyLibraryTextViewAlternative.setVisibility(visible);

        }
    }

    public void setDiskSpaceInformation(long total, long free) {
        // A zero total or zero free value hides both labels and the bar. The else branch also
        // keeps the division below from running with a zero total.
        if (total == 0 || free == 0) {
            totalSpaceTextView.setVisibility(GONE);
            freeSpaceTextView.setVisibility(GONE);
            spaceViewProgressBar.setVisibility(GONE);
        } else {
            totalSpaceTextView.setText(getContext().getString(R.string.total_space, Utils.bytesToHuman(total)));
            freeSpaceTextView.setText(getContext().getString(R.string.free_space, Utils.bytesToHuman(free)));
            // The used percentage is computed in long before the int cast: a total of 200 and free
            // of 50 give 150 * 100 / 200 = 75.
            spaceViewProgressBar.setProgress((int) ((total - free) * 100 / total));
        }
    }

    public void setToolbarWidget(ToolbarWidget toolbarWidget) {
        this.deletionGridView.setToolbarWidget(toolbarWidget);
    }

    public void setEmptyLibraryViewCallback(EmptyLibraryView.EmptyLibraryViewCallback emptyLibraryViewUI) {
        this.emptyLibraryView.setEmptyLibraryViewCallback(emptyLibraryViewUI);
    }

    public void seDeletionGridViewCallback(DeletionGridView.DeletionGridViewCallback gridViewCallback) {
        this.deletionGridView.seDeletionGridViewCallback(gridViewCallback);
    }

    public IssueCoverView getCoverViewAtIndex(int index) {
        return deletionGridView.getCoverViewAtIndex(index);
    }

    public boolean isDeletionModeActivated() {
        return deletionGridView.isDeletionModeActivated();
    }

    public int[] getSelectedIndexArray() {
        return deletionGridView.getSelectedIndexArray();
    }

    public void setSelectedIndexList(int[] selectedIndexes) {
        deletionGridView.setSelectedIndexList(selectedIndexes);
    }

    public void resetView() {
        deletionGridView.resetView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get dimensions sent by parent
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Ask for children's size and measure them
        if (totalSpaceTextView.getVisibility() == VISIBLE)
            totalSpaceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The track is one and a half times the measured label height, so a 40 px label gives a 60
        // px track. The total label must therefore be measured first; if it is hidden, its last
        // measured height is used.
        if (spaceViewProgressBar.getVisibility() == VISIBLE) {
            int trackThickness = totalSpaceTextView.getMeasuredHeight() * 3 / 2;
            spaceViewProgressBar.setTrackThickness(trackThickness);
            spaceViewProgressBar.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(trackThickness, MeasureSpec.EXACTLY));
        }
        if (freeSpaceTextView.getVisibility() == VISIBLE)
            freeSpaceTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Sets the width cap for the empty view. On a tablet, 1000 px becomes 618, or 381 in
        // landscape. On a phone it becomes 900 (nine tenths), or 618 in landscape.
        int availableWidth;
        if (getResources().getBoolean(R.bool.deviceIsATablet)) {
            availableWidth = (int) (parentWidth / 1.6180339887);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                availableWidth = (int) (availableWidth / 1.6180339887);
            }
        } else {
            availableWidth = parentWidth * 9 / 10;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                availableWidth = (int) (parentWidth / 1.6180339887);
            }
        }
        // The empty view is measured whether or not it is visible. It and the grid both get the
        // height left above the progress bar, which uses the bar's last measured height even when
        // the bar is gone.
        emptyLibraryView.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentHeight - spaceViewProgressBar.getMeasuredHeight(), MeasureSpec.AT_MOST));


        if (emptyLibraryTextViewAlternative.getVisibility() == VISIBLE) {
            emptyLibraryTextViewAlternative.measure(MeasureSpec.makeMeasureSpec(parentWidth * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }

        // The grid takes the full width and, exactly, all the height above the bar.
        deletionGridView.measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(parentHeight - spaceViewProgressBar.getMeasuredHeight(), MeasureSpec.EXACTLY));

        int w = MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.EXACTLY);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        if (emptyLibraryView.getVisibility() == VISIBLE) {
            int x = (width - emptyLibraryView.getMeasuredWidth()) / 2;
            // Places the empty view about 38% of the way down the spare height: a height of 1000
            // and a view of 400 give y = 229.
            int y = (int) ((height - emptyLibraryView.getMeasuredHeight()) * 0.381966011231047);

            // When the view is tall relative to the container, it is centred instead in the height
            // left after removing the action bar and progress bar heights. For example, 600 px in
            // 1000 px qualifies because 600 * 17 / 10 = 1020 exceeds 1000.
            if ((emptyLibraryView.getMeasuredHeight() * 17 / 10) > height) {
                y = (height - Utils.getActionBarHeight(getContext()) - emptyLibraryView.getMeasuredHeight() - spaceViewProgressBar.getMeasuredHeight()) / 2;
            }
            emptyLibraryView.layout(x, y, x + emptyLibraryView.getMeasuredWidth(), y + emptyLibraryView.getMeasuredHeight());
        }

        if (emptyLibraryTextViewAlternative.getVisibility() == VISIBLE) {
            int x = (width - emptyLibraryTextViewAlternative.getMeasuredWidth()) / 2;
            // The message's centre sits at about 38% of the full height: a height of 1000 and a
            // 100 px message give y = 381 - 50 = 331.
            int y = (int) (height * 0.381966011231047) - (emptyLibraryTextViewAlternative.getMeasuredHeight() / 2);
            emptyLibraryTextViewAlternative.layout(x, y, x + emptyLibraryTextViewAlternative.getMeasuredWidth(), y + emptyLibraryTextViewAlternative.getMeasuredHeight());
        }

        if (deletionGridView.getVisibility() == VISIBLE) {
            // The grid is anchored at the top-left. Its measured height already excludes the bar,
            // so it ends where the bar begins.
            deletionGridView.layout(0, 0, deletionGridView.getMeasuredWidth(), deletionGridView.getMeasuredHeight());
        }

        // When the bar is gone, its labels are skipped too, since they are positioned against it.
        if (spaceViewProgressBar.getVisibility() == GONE) {
            return;
        }

        spaceViewProgressBar.layout(0, height - spaceViewProgressBar.getMeasuredHeight(), spaceViewProgressBar.getMeasuredWidth(), height);

        // The used-space label sits 10 dp in from the left edge and is vertically centred on the
        // bar.
        int totalSpaceTextViewLeft = Utils.convertDpToPx(getContext(), 10);
        int totalSpaceTextViewTop = spaceViewProgressBar.getTop() + (spaceViewProgressBar.getMeasuredHeight() - totalSpaceTextView.getMeasuredHeight()) / 2;
        totalSpaceTextView.layout(totalSpaceTextViewLeft, totalSpaceTextViewTop, totalSpaceTextViewLeft + totalSpaceTextView.getMeasuredWidth(), totalSpaceTextViewTop + totalSpaceTextView.getMeasuredHeight());

        // The free-space label is right-aligned 10 dp in from the right edge, with its left side
        // taken from its measured width. It is centred on the bar the same way.
        int freeSpaceTextViewRight = right - Utils.convertDpToPx(getContext(), 10);
        int freeSpaceTextViewLeft = freeSpaceTextViewRight - freeSpaceTextView.getMeasuredWidth();
        int freeSpaceTextViewTop = spaceViewProgressBar.getTop() + (spaceViewProgressBar.getMeasuredHeight() - freeSpaceTextView.getMeasuredHeight()) / 2;

        freeSpaceTextView.layout(freeSpaceTextViewLeft, freeSpaceTextViewTop, freeSpaceTextViewRight, freeSpaceTextViewTop + freeSpaceTextView.getMeasuredHeight());
    }
}
