/*
 * Builds a full-screen reader menu as a custom ViewGroup that stacks icon-and-label rows
 * vertically, centred as a block, with a close icon pinned near the bottom. Clicks on any icon or
 * label go through one shared listener, which forwards them to a callback the host registers
 * through setMenuViewCallback and holds only weakly. fillViewWithData hides or shows the search
 * and table-of-contents rows, and onLayout skips hidden rows when it stacks the others.
 * displayReaderOptionsDialog shows a multi-choice dialog and reports the user's choices back
 * through the same callback. The children must come from inflated XML, since onFinishInflate looks
 * each of them up by id.
 */
package com.melvarex.reader;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.views.widget.TouchDelegateComposite;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.lang.ref.WeakReference;

/**
 * The measure and layout passes position every child by hand, so a new row needs code in
 * onFinishInflate, onMeasure, onLayout and the click switch.
 */
public class ReaderMenuView extends ViewGroup {

    /**
     * Each row pairs an image view with a text view, and both are clickable. The close image has
     * no label.
     */
    private ImageView homeImageView;
    private TextView homeTextView;
    private ImageView searchImageView;
    private TextView searchTextView;
    private ImageView tableOfContentsImageView;
    private TextView tableOfContentsTextView;
    private ImageView railroadImageView;
    private TextView railroadTextView;
    private ImageView bookmarksImageView;
    private TextView bookmarksTextView;
    private ImageView toggleOptionsImageView;
    private TextView toggleOptionsTextView;
    private ImageView closeImageView;

    /**
     * Set to an empty reference in onFinishInflate, so get() returns null rather than throwing
     * before a callback is registered. Because of that reset, setMenuViewCallback has to be called
     * after inflation finishes, or the callback is replaced by the empty reference.
     */
    private WeakReference<ReaderMenuViewCallback> readerMenuViewCallbackWeakReference;

    public ReaderMenuView(Context context) {
        super(context);
    }

    public ReaderMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up each child by id and uses it without a null check, so the layout must contain every
     * one of these ids.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Home image view and its associated text view
        homeImageView = findViewById(R.id.home_image_view);
        // Icon and label share one listener, so tapping either one of a row triggers the same
        // callback method.
        homeImageView.setOnClickListener(onButtonClickListener);
        homeTextView = findViewById(R.id.home_text_view);
        homeTextView.setOnClickListener(onButtonClickListener);

        // Search image view and its associated text view
        searchImageView = findViewById(R.id.search_image_view);
        searchImageView.setOnClickListener(onButtonClickListener);
        searchTextView = findViewById(R.id.search_text_view);
        searchTextView.setOnClickListener(onButtonClickListener);

        // Table of contents image view and its associated text view
        tableOfContentsImageView = findViewById(R.id.table_of_contents_image_view);
        tableOfContentsImageView.setOnClickListener(onButtonClickListener);
        tableOfContentsTextView = findViewById(R.id.table_of_contents_text_view);
        tableOfContentsTextView.setOnClickListener(onButtonClickListener);

        // Railroad image view and its associated text view
        railroadImageView = findViewById(R.id.railway_image_view);
        railroadImageView.setOnClickListener(onButtonClickListener);
        railroadTextView = findViewById(R.id.railway_text_view);
        railroadTextView.setOnClickListener(onButtonClickListener);

        // Bookmarks image view and its associated text view
        bookmarksImageView = findViewById(R.id.bookmarks_image_view);
        bookmarksImageView.setOnClickListener(onButtonClickListener);
        bookmarksTextView = findViewById(R.id.bookmarks_text_view);
        bookmarksTextView.setOnClickListener(onButtonClickListener);

        // Toggle options image view and its associated text view
        toggleOptionsImageView = findViewById(R.id.toggle_options_image_view);
        toggleOptionsImageView.setOnClickListener(onButtonClickListener);
        toggleOptionsTextView = findViewById(R.id.toggle_options_text_view);
        toggleOptionsTextView.setOnClickListener(onButtonClickListener);

        // Close button
        closeImageView = findViewById(R.id.close_image_view);
        closeImageView.setOnClickListener(onButtonClickListener);

        // Initialize weak reference
        readerMenuViewCallbackWeakReference = new WeakReference<>(null);

        // Post a runnable so we can create a TouchDelegateComposite
        post(() -> {
            // This runs later through post, so when it runs the children normally have their
            // laid-out positions and getHitRect returns real bounds. The enlarged touch areas are
            // captured once here and are not recalculated on later layouts.
            TouchDelegateComposite touchDelegateComposite = new TouchDelegateComposite(homeImageView);
            touchDelegateComposite.addDelegate(getTouchDelegateForView(homeImageView));
            touchDelegateComposite.addDelegate(getTouchDelegateForView(searchImageView));
            touchDelegateComposite.addDelegate(getTouchDelegateForView(tableOfContentsImageView));
            touchDelegateComposite.addDelegate(getTouchDelegateForView(railroadImageView));
            touchDelegateComposite.addDelegate(getTouchDelegateForView(bookmarksImageView));
            touchDelegateComposite.addDelegate(getTouchDelegateForView(toggleOptionsImageView));
            // The composite is installed as this group's only touch delegate and holds one widened
            // area for each of the six row icons. The close icon is not included.
            setTouchDelegate(touchDelegateComposite);
        });
    }

    /**
     * Widens a child's hit rectangle horizontally by 15dp on each side and leaves its height
     * unchanged. For example, at density 1 an icon with hit rect left 100 and right 130 gets a
     * delegate area from 85 to 145.
     */
    private TouchDelegate getTouchDelegateForView(View view) {
        Rect bounds = new Rect();
        view.getHitRect(bounds);
        int delta = Utils.convertDpToPx(getContext(), 15);
        // The hit rect is in this group's coordinates, which is the frame TouchDelegate expects
        // for its bounds.
        bounds.left -= delta;
        bounds.right += delta;
        return new TouchDelegate(bounds, view);
    }

    /**
     * Maps the clicked view's id to one callback method. An id that is not in the switch does
     * nothing.
     */
    private final View.OnClickListener onButtonClickListener = view -> {
        // If no callback is registered, or the registered one has been garbage collected, the
        // click is dropped.
        if (readerMenuViewCallbackWeakReference.get() == null) {
            return;
        }

        // Trigger the client callback matching with the clicked button
        switch (view.getId()) {
            case R.id.home_image_view:
            case R.id.home_text_view: {
                readerMenuViewCallbackWeakReference.get().onHomeButtonClicked();
                break;
            }

            case R.id.search_image_view:
            case R.id.search_text_view: {
                readerMenuViewCallbackWeakReference.get().onSearchButtonClicked();
                break;
            }

            case R.id.table_of_contents_image_view:
            case R.id.table_of_contents_text_view: {
                readerMenuViewCallbackWeakReference.get().onTableOfContentsButtonClicked();
                break;
            }

            case R.id.railway_image_view:
            case R.id.railway_text_view: {
                readerMenuViewCallbackWeakReference.get().onRailwayButtonClicked();
                break;
            }

            case R.id.bookmarks_image_view:
            case R.id.bookmarks_text_view: {
                readerMenuViewCallbackWeakReference.get().onBookmarksButtonClicked();
                break;
            }

            case R.id.toggle_options_image_view:
            case R.id.toggle_options_text_view: {
                readerMenuViewCallbackWeakReference.get().onToggleOptionsButtonClicked();
                break;
            }

            case R.id.close_image_view: {
                readerMenuViewCallbackWeakReference.get().onCloseMenuButtonClicked();
                break;
            }
        }
    };

    /**
     * Setting a row to GONE makes the framework lay the view out again, and onLayout then leaves
     * that row out of both the height total and the stacking. Only the image's visibility is
     * checked there, so each label is kept in step with its icon here.
     */
    public void fillViewWithData(ReaderMenuViewAdapter adapter) {
        // Update the visibility of the search/table of contents buttons
        searchImageView.setVisibility(adapter.isSearchEnabled ? View.VISIBLE : View.GONE);
        searchTextView.setVisibility(adapter.isSearchEnabled ? View.VISIBLE : View.GONE);
        tableOfContentsImageView.setVisibility(adapter.isTableOfContentsEnabled ? View.VISIBLE : View.GONE);
        tableOfContentsTextView.setVisibility(adapter.isTableOfContentsEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Only a weak reference is kept, so the caller must keep its own strong reference to the
     * callback for as long as it wants to receive events.
     */
    public void setMenuViewCallback(ReaderMenuViewCallback readerMenuViewCallback) {
        readerMenuViewCallbackWeakReference = new WeakReference<>(readerMenuViewCallback);
    }

    /**
     * The options are indexed by position: 0 is night mode, 1 is twin view, and 2 is single-page
     * mode, which is present only when displaySinglePageButton is true. The three boolean flags
     * set which boxes start checked.
     */
    public void displayReaderOptionsDialog(boolean nightModeActivated, boolean twinViewActivated, boolean displaySinglePageButton, boolean singlePageModeActivated) {
        // Prepare some temporary variables
        CharSequence[] availableOptions = displaySinglePageButton ? new CharSequence[3] : new CharSequence[2];
        // This array is the dialog's working state. The multi-choice listener writes each toggle
        // into it, and the positive button reads it back, so a change the user makes before
        // cancelling never reaches the callback.
        boolean[] checkedOptions = displaySinglePageButton ? new boolean[3] : new boolean[2];

        // Index 2 is filled first, but the array is already sized for it. Indices 0 and 1 are
        // filled the same way in every case.
        if (displaySinglePageButton) {
            availableOptions[2] = getContext().getString(R.string.single_page_mode);
            checkedOptions[2] = singlePageModeActivated;
        }
        availableOptions[0] = getContext().getString(R.string.night_mode);
        checkedOptions[0] = nightModeActivated;
        availableOptions[1] = getContext().getString(R.string.twin_view);
        checkedOptions[1] = twinViewActivated;

        // Create and show the dialog
        new MaterialAlertDialogBuilder(getContext(), R.style.OptionsDialogTheme)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(getContext().getString(R.string.reader_settings))
                .setMultiChoiceItems(availableOptions, checkedOptions, (dialogInterface, i, b) -> checkedOptions[i] = b)
                .setPositiveButton(getContext().getString(R.string.validate), (dialogInterface, i) -> {

                        // Built only when the user confirms. The array length tells whether the
                        // single-page option was shown, so with two options isSinglePageActivated
                        // stays at its default of false.
                        ReaderOptions readerOptions = new ReaderOptions();
                        readerOptions.isNightModeActivated = checkedOptions[0];
                        readerOptions.isTwinViewActivated = checkedOptions[1];
                        if (checkedOptions.length == 3) {
                            readerOptions.isSinglePageActivated = checkedOptions[2];
                        }

                        // The callback is looked up when the button is pressed, not when the
                        // dialog opens. If it was collected in the meantime, confirming just
                        // closes the dialog.
                        if (readerMenuViewCallbackWeakReference.get() != null) {
                            readerMenuViewCallbackWeakReference.get().onReaderOptionsConfirmed(readerOptions);
                        }
                }).setNegativeButton(getContext().getString(R.string.cancel), null).create().show();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Retrieve view's measured width and height
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The six row icons are measured exactly 30dp wide with an unbounded height, so each image
        // picks its own height. Labels get unbounded specs in both directions and take their
        // natural text size, and the close icon is measured 45dp wide. This group's own size is
        // taken from the size part of each incoming spec, whatever its mode.
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Compute basic resource size
        int resourceSize = Utils.convertDpToPx(getContext(), 30);

        // Home image view
        homeImageView.measure(
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.UNSPECIFIED)
        );
        // Home text view
        homeTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Search image view
        searchImageView.measure(
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.UNSPECIFIED)
        );
        // Search text view
        searchTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Table of contents image view
        tableOfContentsImageView.measure(
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.UNSPECIFIED)
        );
        // Table of contents text view
        tableOfContentsTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Railway image view
        railroadImageView.measure(
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.UNSPECIFIED)
        );
        // Railway text view
        railroadTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Bookmarks image view
        bookmarksImageView.measure(
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.UNSPECIFIED)
        );
        // Bookmarks text view
        bookmarksTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Toggle options image view
        toggleOptionsImageView.measure(
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(resourceSize, MeasureSpec.UNSPECIFIED)
        );
        // Toggle options text view
        toggleOptionsTextView.measure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Close image view
        closeImageView.measure(
                MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );

        // Set view's measured width and height
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        );
    }

    /**
     * Centres a column of rows inside the space above the close button. Each row's icon top is the
     * previous visible icon's bottom plus verticalSpacing, and each label sits 15dp right of its
     * icon, centred vertically on it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Retrieve layout's measured width and height
        int measuredWidth = r - l;
        int measuredHeight = b - t;

        // Retrieve vertical spacing between buttons
        int verticalSpacing = Utils.convertDpToPx(getContext(), 20);
        // Rows are packed closer on phones in landscape, where height is short. Tablets and
        // portrait phones keep the 20dp gap.
        if (!getResources().getBoolean(R.bool.deviceIsATablet) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            verticalSpacing = Utils.convertDpToPx(getContext(), 15);
        }

        // Compute the top panel height
        int topPanelHeight = homeImageView.getMeasuredHeight() + bookmarksImageView.getMeasuredHeight() + railroadImageView.getMeasuredHeight() + toggleOptionsImageView.getMeasuredHeight() + (verticalSpacing * 3);
        // The base total counts four always-present icons and the three gaps between them. Each
        // visible optional row adds its height plus one gap. For example, with 30px icons and 20px
        // spacing the base is 4×30 + 3×20 = 180, and with search visible it becomes 230.
        if (searchImageView.getVisibility() == View.VISIBLE) {
            topPanelHeight += searchImageView.getMeasuredHeight() + verticalSpacing;
        }
        if (tableOfContentsImageView.getVisibility() == View.VISIBLE) {
            topPanelHeight += tableOfContentsImageView.getMeasuredHeight() + verticalSpacing;
        }

        // Compute the bottom panel height
        int bottomPanelHeight = closeImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 15);

        // Compute view height available for the buttons panel
        int viewAvailableHeightForButtons = measuredHeight - bottomPanelHeight;

        // Compute total width for each button/image view couple
        int horizontalSpacing = Utils.convertDpToPx(getContext(), 15);

        // Each row's width is icon plus 15dp plus label. The widest row sets the width of the
        // column, so every icon shares one left edge and the labels line up.
        int coupleHomeWidth = homeImageView.getMeasuredWidth() + horizontalSpacing + homeTextView.getMeasuredWidth();
        int coupleSearchWidth = homeImageView.getMeasuredWidth() + horizontalSpacing + searchTextView.getMeasuredWidth();
        int coupleBookmarksWidth = bookmarksImageView.getMeasuredWidth() + horizontalSpacing + bookmarksTextView.getMeasuredWidth();
        int coupleRailwayWidth = railroadImageView.getMeasuredWidth() + horizontalSpacing + railroadTextView.getMeasuredWidth();
        int coupleToggleOptionsWidth = toggleOptionsImageView.getMeasuredWidth() + horizontalSpacing + toggleOptionsTextView.getMeasuredWidth();

        // Compute the global horizontal padding start
        int coupleOverallWidth = Math.max(coupleHomeWidth, coupleSearchWidth);
        coupleOverallWidth = Math.max(coupleOverallWidth, coupleBookmarksWidth);
        coupleOverallWidth = Math.max(coupleOverallWidth, coupleRailwayWidth);
        coupleOverallWidth = Math.max(coupleOverallWidth, coupleToggleOptionsWidth);
        // Nothing clamps this value. If the widest row is wider than the view, the result is
        // negative and the column starts left of the edge. For example, a width of 400 and a
        // widest row of 200 give 100.
        int horizontalPadding = (measuredWidth - coupleOverallWidth) / 2;

        // Compute the global vertical padding start
        int verticalPadding = (viewAvailableHeightForButtons - topPanelHeight) / 2;

        // Layout home button
        int homeButtonLeft = horizontalPadding;
        // The column is centred within the height that is left after bottomPanelHeight is
        // subtracted. For example, with a height of 800, a close icon 45 tall and 15dp = 15px, the
        // available height is 740, and with a total of 180 the first row starts at (740 − 180) / 2
        // = 280.
        int homeButtonTop = verticalPadding;
        int homeButtonRight = homeButtonLeft + homeImageView.getMeasuredWidth();
        int homeButtonBottom = homeButtonTop + homeImageView.getMeasuredHeight();
        homeImageView.layout(homeButtonLeft, homeButtonTop, homeButtonRight, homeButtonBottom);

        // Layout home text view
        int homeTextLeft = homeImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        // Centres the label on its icon. For example, an icon 30 tall at top 280 and a label 20
        // tall give a label top of 280 + (30 − 20) / 2 = 285. If the label is taller than the
        // icon, the offset is negative and the label extends above the icon.
        int homeTextTop = homeImageView.getTop() + (homeImageView.getMeasuredHeight() - homeTextView.getMeasuredHeight()) / 2;
        int homeTextRight = homeTextLeft + homeTextView.getMeasuredWidth();
        int homeTextBottom = homeTextTop + homeTextView.getMeasuredHeight();
        homeTextView.layout(homeTextLeft, homeTextTop, homeTextRight, homeTextBottom);

        if (searchImageView.getVisibility() == View.VISIBLE) {
            // Layout search image view
            int searchButtonLeft = homeImageView.getLeft();
            int searchButtonTop = homeImageView.getBottom() + verticalSpacing;
            int searchButtonRight = searchButtonLeft + searchImageView.getMeasuredWidth();
            int searchButtonBottom = searchButtonTop + searchImageView.getMeasuredHeight();
            searchImageView.layout(searchButtonLeft, searchButtonTop, searchButtonRight, searchButtonBottom);

            // Layout search text view
            int searchTextLeft = searchImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
            int searchTextTop = searchImageView.getTop() + (searchImageView.getMeasuredHeight() - searchTextView.getMeasuredHeight()) / 2;
            int searchTextRight = searchTextLeft + searchTextView.getMeasuredWidth();
            int searchTextBottom = searchTextTop + searchTextView.getMeasuredHeight();
            searchTextView.layout(searchTextLeft, searchTextTop, searchTextRight, searchTextBottom);
        }

        if (tableOfContentsImageView.getVisibility() == View.VISIBLE) {
            // Layout table of contents image view
            int tableOfContentsButtonLeft = homeImageView.getLeft();
            // The table-of-contents row stacks under search when search is shown, and under home
            // otherwise.
            int tableOfContentsButtonTop = (searchImageView.getVisibility() == View.VISIBLE ? searchImageView.getBottom() : homeImageView.getBottom()) + verticalSpacing;

            int tableOfContentsButtonRight = tableOfContentsButtonLeft + tableOfContentsImageView.getMeasuredWidth();
            int tableOfContentsButtonBottom = tableOfContentsButtonTop + tableOfContentsImageView.getMeasuredHeight();
            tableOfContentsImageView.layout(tableOfContentsButtonLeft, tableOfContentsButtonTop, tableOfContentsButtonRight, tableOfContentsButtonBottom);

            // Layout table of contents text view
            int tableOfContentsTextLeft = tableOfContentsImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
            int tableOfContentsTextTop = tableOfContentsImageView.getTop() + (tableOfContentsImageView.getMeasuredHeight() - tableOfContentsTextView.getMeasuredHeight()) / 2;
            int tableOfContentsTextRight = tableOfContentsTextLeft + tableOfContentsTextView.getMeasuredWidth();
            int tableOfContentsTextBottom = tableOfContentsTextTop + tableOfContentsTextView.getMeasuredHeight();
            tableOfContentsTextView.layout(tableOfContentsTextLeft, tableOfContentsTextTop, tableOfContentsTextRight, tableOfContentsTextBottom);
        }

        // Layout railway image view
        int railwayButtonLeft = homeImageView.getLeft();
        // Railway stacks under the lowest visible row above it: table of contents, then search,
        // then home. This matches the order the heights were added when the column total was
        // computed.
        int railwayButtonTop = (tableOfContentsImageView.getVisibility() == View.VISIBLE ? tableOfContentsImageView.getBottom() : (searchImageView.getVisibility() == View.VISIBLE ? searchImageView.getBottom() : homeImageView.getBottom())) + verticalSpacing;
        int railwayButtonRight = railwayButtonLeft + railroadImageView.getMeasuredWidth();
        int railwayButtonBottom = railwayButtonTop + railroadImageView.getMeasuredHeight();
        railroadImageView.layout(railwayButtonLeft, railwayButtonTop, railwayButtonRight, railwayButtonBottom);

        // Layout railway text view
        int railwayTextLeft = railroadImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        int railwayTextTop = railroadImageView.getTop() + (railroadImageView.getMeasuredHeight() - railroadTextView.getMeasuredHeight()) / 2;
        int railwayTextRight = railwayTextLeft + railroadTextView.getMeasuredWidth();
        int railwayTextBottom = railwayTextTop + railroadTextView.getMeasuredHeight();
        railroadTextView.layout(railwayTextLeft, railwayTextTop, railwayTextRight, railwayTextBottom);

        // Layout bookmarks image view
        int bookmarksButtonLeft = homeImageView.getLeft();
        // Bookmarks and toggle options always follow railway in a fixed chain, since those rows
        // cannot be hidden.
        int bookmarksButtonTop = railroadImageView.getBottom() + verticalSpacing;
        int bookmarksButtonRight = bookmarksButtonLeft + bookmarksImageView.getMeasuredWidth();
        int bookmarksButtonBottom = bookmarksButtonTop + bookmarksImageView.getMeasuredHeight();
        bookmarksImageView.layout(bookmarksButtonLeft, bookmarksButtonTop, bookmarksButtonRight, bookmarksButtonBottom);

        // Layout bookmarks text view
        int bookmarksTextLeft = bookmarksImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        int bookmarksTextTop = bookmarksImageView.getTop() + (bookmarksImageView.getMeasuredHeight() - bookmarksTextView.getMeasuredHeight()) / 2;
        int bookmarksTextRight = bookmarksTextLeft + bookmarksTextView.getMeasuredWidth();
        int bookmarksTextBottom = bookmarksTextTop + bookmarksTextView.getMeasuredHeight();
        bookmarksTextView.layout(bookmarksTextLeft, bookmarksTextTop, bookmarksTextRight, bookmarksTextBottom);

        // Layout toggle options image view
        int toggleOptionsButtonLeft = homeImageView.getLeft();
        int toggleOptionsButtonTop = bookmarksImageView.getBottom() + verticalSpacing;
        int toggleOptionsButtonRight = toggleOptionsButtonLeft + toggleOptionsImageView.getMeasuredWidth();
        int toggleOptionsButtonBottom = toggleOptionsButtonTop + toggleOptionsImageView.getMeasuredHeight();
        toggleOptionsImageView.layout(toggleOptionsButtonLeft, toggleOptionsButtonTop, toggleOptionsButtonRight, toggleOptionsButtonBottom);

        // Layout toggle options text view
        int toggleOptionsTextLeft = toggleOptionsImageView.getRight() + Utils.convertDpToPx(getContext(), 15);
        int toggleOptionsTextTop = toggleOptionsImageView.getTop() + (toggleOptionsImageView.getMeasuredHeight() - toggleOptionsTextView.getMeasuredHeight()) / 2;
        int toggleOptionsTextRight = toggleOptionsTextLeft + toggleOptionsTextView.getMeasuredWidth();
        int toggleOptionsTextBottom = toggleOptionsTextTop + toggleOptionsTextView.getMeasuredHeight();
        toggleOptionsTextView.layout(toggleOptionsTextLeft, toggleOptionsTextTop, toggleOptionsTextRight, toggleOptionsTextBottom);

        // Layout close image view
        int closeButtonLeft = (measuredWidth - closeImageView.getMeasuredWidth()) / 2;
        // The close icon is centred horizontally and its bottom sits 15dp above this view's bottom
        // edge. That is the same 15dp that was added to bottomPanelHeight, so the column is
        // centred in exactly the space above it.
        int closeButtonRight = closeButtonLeft + closeImageView.getMeasuredWidth();
        int closeButtonBottom = measuredHeight - Utils.convertDpToPx(getContext(), 15);
        int closeButtonTop = closeButtonBottom - closeImageView.getMeasuredHeight();
        closeImageView.layout(closeButtonLeft, closeButtonTop, closeButtonRight, closeButtonBottom);
    }

    /**
     * Plain flags read once by fillViewWithData. Changing a field later has no effect until
     * fillViewWithData is called again.
     */
    public static class ReaderMenuViewAdapter {
        public boolean isSearchEnabled;
        public boolean isTableOfContentsEnabled;
    }

    /**
     * Each button method fires once per click on either the icon or the label of its row.
     * onReaderOptionsConfirmed fires only from the dialog's positive button, and the cancel button
     * dismisses the dialog without any callback.
     */
    public interface ReaderMenuViewCallback {
        void onHomeButtonClicked();
        void onSearchButtonClicked();
        void onTableOfContentsButtonClicked();
        void onRailwayButtonClicked();
        void onBookmarksButtonClicked();
        void onToggleOptionsButtonClicked();
        void onReaderOptionsConfirmed(ReaderOptions readerOptions);
        void onCloseMenuButtonClicked();
    }

    /**
     * Snapshot of the dialog's checkboxes at the moment of confirmation, built fresh on each
     * confirm.
     */
    public static class ReaderOptions {
        public boolean isNightModeActivated;
        public boolean isTwinViewActivated;
        /**
         * Left false whenever the dialog was opened without the single-page option.
         */
        public boolean isSinglePageActivated;
    }

}
