package com.melvarex.reader;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import com.melvarex.actions.ReadIssueAction;
import com.melvarex.events.PurchaseIssueEvent;
import com.melvarex.helpers.PreviewManager;
import com.melvarex.reader.reflow.ReflowActivity;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.controller.ReaderViewController;
import com.melvarex.viewer.core.DocumentReaderView;
import com.melvarex.viewer.events.HideEnrichmentEvent;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.utils.ReaderUtils;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Activity displays a document
 */
public class ReaderActivity extends AppCompatActivity
{
    private DocumentParams documentParams;
    private boolean isDocumentInitialised;
    private SharedPreferences userPrefs;
    private SharedPreferences.Editor preferencesEditor;
    private String pageNumberPrefName;
    private DocumentThumbnailFetcher documentThumbnailFetcher;
    private ReaderViewController readerViewController;
    private ReaderSearchViewController readerSearchViewController;
    private ReaderDataHolder readerDataHolder;
    private PreviewManager previewManager;
    private ReaderParentLayout readerParentLayout;
    private ReaderEventsManager readerEventsManager;
    private List<Integer> pagesWithReflow;

    /**
     * A first page index is by default 0. Only if we have to display document from right to left
     * should be change this value to number of pages - 1.
     * (For example -> if we had 7 pages in a document, displayed from right to left, first page would have index of 6.)
     */
    private int firstPageIndex = 0;

    /**
     * When false, the next page moved off is not added to the previous page stack
     * (the flag is then set back to true).
     */
    private boolean shouldAddPageToPreviousPageStack;

    /**
     * This activity result launcher obtains the result from ReflowActivity to display the selected
     * by a user page.
     */
    private final ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->
            {
                if (result.getResultCode() != Activity.RESULT_OK) return;

                Intent data = result.getData();
                int lastSelectedPage = data.getIntExtra("LAST_SELECTED_PAGE", -1);
                // The reflow screen returns a document-order page, and right-to-left views are
                // mirrored. For example, page 2 of 7 becomes view index 7 - 2 - 1 = 4.
                if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                    lastSelectedPage = readerDataHolder.getDocumentPagesCount() - lastSelectedPage - 1;

                readerViewController.goToPage(lastSelectedPage);
            }
    );

    private final DocumentReaderView.DocumentReaderViewCallback documentReaderViewCallback = new DocumentReaderView.DocumentReaderViewCallback()
    {
        // A single Runnable instance is kept so removeCallbacks can find and cancel the pending
        // hide.
        private final Runnable hideTwinViewAction = () -> readerParentLayout.setTwinViewShown(false);

        @Override
        public void onDocInitialised()
        {
            // Configure the twin view here when the current page index is 0, to display the twin view bitmap on the first opening of document.
            if (readerViewController.getCurrentPageIndex() == 0) configureTwinViewForPageAtIndex(0);

            isDocumentInitialised = true;
            performAfterDocInitialised();
        }

        @Override
        public void onTapMainDocArea()
        {
            readerParentLayout.post(hideTwinViewAction);
            EventBus.getDefault().post(new HideEnrichmentEvent());
        }

        @Override
        public void onVisibleRectangleMotion(RectF rectF, float absolutePanX, float absolutePanY)
        {
            if (!readerParentLayout.isTwinViewEnabled()) return;

            readerParentLayout.drawVisibleRectangleOnJoystickView(rectF);

            // The twin view needs a horizontal pan above 20. It also needs either single-page
            // landscape mode or a vertical pan above 1.
            boolean shouldTwinViewBeShown = readerViewController.isSinglePageInLandscapeActivated() || absolutePanY > 1;
            shouldTwinViewBeShown = shouldTwinViewBeShown && absolutePanX > 20;
            if (shouldTwinViewBeShown)
            {
                readerParentLayout.setTwinViewShown(true);
                /* User is scrolling in document -> twin view is set visible and hides on hideTwinViewAction.run().
                 * In case of motion scrolling in document again within delay shorter than hide delay (7 seconds) the display of TWIN VIEW
                 * should be extended, so hideTwinViewAction needs to be first removing from posted runnable and then posted freshly. */
                readerParentLayout.removeCallbacks(hideTwinViewAction);
                // Hides the twin view 7000 ms after the last qualifying motion.
                readerParentLayout.postDelayed(hideTwinViewAction, 7000);
            }
        }

        @Override
        public void onMovedOffPageAtIndex(int pageIndex)
        {
            // Must run before enrichment is cleared. It consumes the skip flag set by the previous
            // page button or by the start page.
            updatePreviousPageStack(pageIndex);
            readerViewController.clearEnrichmentInCurrentPage();
            readerEventsManager.tagMovedOffPages();
        }

        @Override
        public void onDocMotion()
        {
           // not used
        }

        @Override
        public void onMoveToPageAtIndex(int pageIndex)
        {
            List<Integer> realPageIndexList = readerDataHolder.getPageIndexForViewIndex(pageIndex);
            // With no real page behind this view index, no enrichment, timing or twin view update
            // happens.
            if (realPageIndexList.isEmpty()) return;

            readerViewController.fillSelectedPageWithEnrichment(realPageIndexList);

            //check display of Reflow button
            checkIfReflowButtonShouldBeDisplayed();

            // Tag for time monitoring.
            readerEventsManager.startCountingTimeForPages(realPageIndexList);

            // The twin view bitmap is loaded when the page is loaded.
            configureTwinViewForPageAtIndex(readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT ? readerDataHolder.getDocumentPagesCount() - pageIndex - 1 : pageIndex);
        }

        private void configureTwinViewForPageAtIndex(int pageIndex)
        {
            // The twin view thumbnail is 150 dp wide, converted to pixels.
            int bitmapWidth = Utils.convertDpToPx(ReaderActivity.this, 150);
            documentThumbnailFetcher.loadBitmapForPageAtIndex(pageIndex, bitmapWidth, bitmap ->
                    readerParentLayout.setTwinViewBitmap(bitmap));
        }
    };

    private final ReaderParentLayout.ReaderParentLayoutCallback readerParentLayoutCallback = new ReaderParentLayout.ReaderParentLayoutCallback()
    {
        @Override
        public void onPreviousPageButtonClicked()
        {
            // The previous page button should move user directly to the last page seen.
            shouldAddPageToPreviousPageStack = false;

            int pageNumber = readerDataHolder.popLastPageIndexFromStack();
            // A negative value means there is no page to return to. Analytics are still tagged
            // with it.
            if (pageNumber > -1)
            {
                readerViewController.goToPage(pageNumber);
                updatePreviousPageButtonVisibility();
            }

            // Analytics
            readerEventsManager.tagPreviousPageButtonClicked(pageNumber);
        }

        @Override
        public void onOpenMenuButtonClicked()
        {
            readerSearchViewController.dismissSearchView();
            readerParentLayout.setTwinViewShown(false);

            // Show the reader menu
            ReaderMenuFragment.ReaderMenuOptions readerMenuOptions = new ReaderMenuFragment.ReaderMenuOptions();
            readerMenuOptions.isSearchEnabled = documentParams.isSearchEnabled;
            readerMenuOptions.documentHasIndexes = documentParams.documentHasIndexes;
            readerMenuOptions.hasTableOfContents = documentParams.hasTableOfContents;
            ReaderMenuFragment.newInstance(readerMenuOptions).show(getSupportFragmentManager(), "reader_menu_fragment");
        }

        @Override
        public void onOpenReflowButtonClicked()
        {
            readerSearchViewController.dismissSearchView();
            Intent intent = new Intent(ReaderActivity.this, ReflowActivity.class);
            int currentPage = readerViewController.getCurrentPageIndex();
            // With no current page, the reflow screen is not opened.
            if (currentPage == -1) return;
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
                currentPage = readerDataHolder.getDocumentPagesCount() - currentPage - 1;
            intent.putExtra("CURRENT_PAGE", currentPage);
            intent.putExtra("contentId", documentParams.issueContentId);
            intent.putExtra("ID_FOR_PUBLISHER", documentParams.idForPublisher);
            intent.putExtra("ISSUE_ROOT_DIR",readerDataHolder.getIssueRootPath());
            // The page sent is already in document order, so the reflow screen is always told left
            // to right. The result handler mirrors the returned page back into a view index.
            intent.putExtra("READING_DIRECTION", ReaderDataHolder.ReadingDirection.LEFT_TO_RIGHT.toString());
            someActivityResultLauncher.launch(intent);
        }
    };

    private final BuyIssuePopup.BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopup.BuyIssuePopupCallback()
    {
        @Override
        public void onBuyIssueButtonClicked()
        {
            EventBus.getDefault().post(new PurchaseIssueEvent(documentParams.issueContentId));
        }

        @Override
        public void onDialogDismissed()
        {
            finishActivity();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Full screen and keep the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Bundle extras = getIntent().getExtras();
        documentParams = new DocumentParams();
        documentParams.parseParametersFromBundle(extras);

        // Registered before thumbnail extraction starts below, so no extracted thumbnail event is
        // missed.
        EventBus.getDefault().register(this);
        PDFBoxResourceLoader.init(getApplicationContext());
        initialiseReaderData(extras);

        // Must exist before setUpReaderDefaultOptions, which tags analytics through it.
        readerEventsManager = ReaderEventsManager.newInstance(documentParams.issueContentId, documentParams.idForPublisher);

        // The layout must be set before initialiseHelpers looks up the view controller fragment by
        // id.
        setContentView(R.layout.reader_parent_layout);
        initialiseHelpers();
        // Needs the view controller from initialiseHelpers and sets pageNumberPrefName, which
        // computeStartPage reads.
        setUpReaderDefaultOptions(extras, savedInstanceState);

        // Synchronized because the reflow thread fills this list while the main thread reads it.
        // It must exist before loadReflowData starts that thread.
        pagesWithReflow = Collections.synchronizedList(new ArrayList<>());
        loadReflowData();

        // Open the current page or the first page
        if (savedInstanceState == null) startReadingFromPage(computeStartPage(extras));

        // Extract thumbnails from doc if necessary
        int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        // Thumbnails are extracted at the device's smallest screen width, converted from dp to
        // pixels.
        int widthThumbToExtractInPx = Utils.convertDpToPx(this, smallestScreenWidthDp);
        readerDataHolder.extractThumbnailsFromDocument(widthThumbToExtractInPx);

        configureReaderOrientation();
    }

    /**
     * This method initialises Reader Data Holder, which is responsible for storing and managing all data connected with reader.
     * @param extras - Bundle containing data sent in intent to this activity.
     */
    private void initialiseReaderData(Bundle extras)
    {
        // Get a convenient access to the user prefs
        userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesEditor = userPrefs.edit();

        // Initialise reader data holder
        readerDataHolder = (ReaderDataHolder) getSupportFragmentManager().findFragmentByTag("reader_data_holder");
        // A holder found by tag is reused, so its data survives activity recreation. A new one is
        // added only when none exists.
        if (readerDataHolder == null)
        {
            readerDataHolder = ReaderDataHolder.newInstance(extras.getString("ISSUE_DIR_PATH"), extras.getString("DOCUMENT_NAME"), documentParams.pdfDecryptionKey);
            getSupportFragmentManager().beginTransaction().add(readerDataHolder, "reader_data_holder").commitAllowingStateLoss();
        }

        // Get reading direction
        readerDataHolder.setReadingDirection(extras.getString("readingDirection"));

        // Get PDF links color
        String linkColorString = extras.getString("pdfLinksColor");
        int linkColor = ContextCompat.getColor(this, R.color.link_color);
        // The default link color is used only when no color string is given. A non-empty string
        // must be a color Color.parseColor accepts.
        if (!Utils.isEmptyString(linkColorString)) linkColor = Color.parseColor(linkColorString);
        readerDataHolder.setLinkColor(linkColor);

        // Check if zooming should be disabled
        boolean isZoomingDisabled = extras.containsKey("zoomDisabled") && Integer.parseInt(extras.getString("zoomDisabled")) == 1;
        readerDataHolder.setZoomingDisabled(isZoomingDisabled);

        // Landscape and page scale modes
        readerDataHolder.setLandscapeMode(extras.getString("landscapeMode"));
        readerDataHolder.setPageScaleMode(extras.getString("singlePageScaleMode"));

        // Get the first page index
        if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT) firstPageIndex = readerDataHolder.getDocumentPagesCount() - 1;

        // Initialise the previous page stack
        readerDataHolder.clearPreviousPageStack();
    }

    /**
     * Initialise helpers, managers, etc.
     */
    private void initialiseHelpers()
    {
        readerViewController = (ReaderViewController) getSupportFragmentManager().findFragmentById(R.id.reader_fragment_layout);
        readerViewController.setDocumentReaderViewCallback(documentReaderViewCallback);

        documentThumbnailFetcher = new DocumentThumbnailFetcher();
        readerViewController.setCachedThumbnailFetcher(documentThumbnailFetcher);

        previewManager = PreviewManager.getPreviewManager();
    }

    /**
     * Set default default user options and flags
     * @param extras the bundle tha contain default values for some option
     * @param savedInstanceState - Bundle, which is used for recreating activity when it is destroyed by system (i.e. in case of configurationChange).
     */
    private void setUpReaderDefaultOptions(Bundle extras, Bundle savedInstanceState)
    {
        readerParentLayout = findViewById(R.id.reader_root_view);
        readerParentLayout.setReaderParentLayoutCallback(readerParentLayoutCallback);

        // Configure the readerViewController based on the device orientation and user prefs
        boolean isDeviceLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isSinglePageLayout = userPrefs.getBoolean("single_page_activated", false);
        // Single-page layout needs the user preference, support from the controller and a
        // landscape device all at once.
        boolean applySinglePageLayout = isSinglePageLayout && readerViewController.isSinglePageModeAvailable() && isDeviceLandscape;
        readerViewController.toggleSinglePageMode(false, applySinglePageLayout);

        boolean isNightModeActivated = userPrefs.getBoolean("night_mode_activated", false);
        readerViewController.setNightModeActivated(isNightModeActivated, false);

        boolean isTwinViewActivated = userPrefs.getBoolean("twin_view_activated", true);
        readerViewController.setTwinViewEnabled(isTwinViewActivated);
        readerParentLayout.setTwinViewEnabled(isTwinViewActivated);

        // On start remove filtered and suggested keywords
        if (savedInstanceState == null)
        {
            // Only on a fresh start, so keywords survive a recreation.
            preferencesEditor.remove("suggested_keyword").remove("filtered_keyword").apply();

            // Analytics
            readerEventsManager.tagNightModeOption(isNightModeActivated);
            readerEventsManager.tagTwinViewOption(isTwinViewActivated);
        }

        // Analytics
        readerEventsManager.tagReaderInLandscape(isDeviceLandscape);
        if (isDeviceLandscape) readerEventsManager.tagSinglePageOption(applySinglePageLayout);

        // One saved page per issue, keyed by its content id.
        pageNumberPrefName = getString(R.string.page_number_preference_name, documentParams.issueContentId);

        // Configure the reader search view controller
        readerSearchViewController = new ReaderSearchViewController(readerParentLayout.getReaderSearchView(), readerViewController);
        readerSearchViewController.setPageCount(readerDataHolder.getDocumentPagesCount());

        // Launch search if any in progress
        if (savedInstanceState == null) readerSearchViewController.parseSearchDataFromBundle(extras);
    }


    public String getIssueContentId()
    {
        return documentParams.issueContentId;
    }

    public void loadReflowData()
    {
        // Load reflow data
        if (!documentParams.reflowAvailable) return;

        // Parsing runs off the main thread, so the reflow button may be checked before any pages
        // are known. Until the list is filled, the button stays hidden.
        new Thread(this::readReflowDataFromOnStorageFile).start();
    }

    private void readReflowDataFromOnStorageFile()
    {
        try
        {
            String fileToReadName = "reflow.json";
            // The root path is concatenated directly, so it has to end with a separator.
            String dir = readerDataHolder.getIssueRootPath() + "reflow" + File.separator;
            String jsonData = ReaderUtils.readClearDataFromLocalFile(dir, fileToReadName);

            JSONArray allSectionsReflow = new JSONArray(jsonData);

            /*
             * for each section:
             * - read list of reflow pages:
             * - mark each of them on pagesWithReflowList
             */

            for (int i = 0 ; i < allSectionsReflow.length() ; i++)
            {
                JSONObject currentSectionReflowObject = allSectionsReflow.getJSONObject(i);
                JSONArray reflowPageArray = currentSectionReflowObject.getJSONArray("pages");
                for (int index = 0 ; index < reflowPageArray.length() ; index++)
                {
                    // Pages in the file are 1-based; page 1 is stored as index 0. A page listed in
                    // several sections is stored only once.
                    int pageIndex = reflowPageArray.getInt(index) - 1;
                    if (!pagesWithReflow.contains(pageIndex)) pagesWithReflow.add(pageIndex);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * @param extras is the bundle sent with the intent
     * @return the index of the page to start from
     */
    private int computeStartPage(Bundle extras)
    {
        int startPage = extras.getInt("START_PAGE", -1);
        if (startPage == -1)
        {
            // The saved value is already a view index, as written in onStop, so only START_PAGE,
            // which is in document order, is mirrored. For example, with 7 pages right to left,
            // START_PAGE 0 becomes view index 6.
            startPage = userPrefs.getInt(pageNumberPrefName, firstPageIndex);
        }
        else
        {
            // We need to move from a pageIndex to a viewPageIndex
            if (readerDataHolder.getReadingDirection() == ReaderDataHolder.ReadingDirection.RIGHT_TO_LEFT)
            {
                startPage = readerDataHolder.getDocumentPagesCount() - startPage - 1;
            }
        }

        // Pages are tracked right away only when starting on the page index 0
        shouldAddPageToPreviousPageStack = (startPage == 0);

        return startPage;
    }

    /**
     * Starts reading the document from the speified page
     * @param startPage is the index of the page to start from
     */
    private void startReadingFromPage(int startPage)
    {
        readerViewController.goToPage(startPage);

        // Add enrichment.
        if (startPage == 0)
        {
            readerViewController.fillSelectedPageWithEnrichment(readerDataHolder.getPageIndexForViewIndex(startPage));

            // Tag for time monitoring.
            readerEventsManager.startCountingTimeForPages(readerDataHolder.getPageIndexForViewIndex(startPage));
        }
    }

    /**
     * Adds the page moved off to the previous page stack, unless tracking was suspended for this move.
     * @param viewPageIndex is the view index of the page we move off
     */
    private void updatePreviousPageStack(int viewPageIndex)
    {
        if (!shouldAddPageToPreviousPageStack)
        {
            shouldAddPageToPreviousPageStack = true;
            return;
        }

        // Only the first real page of the view is pushed. An index of -1 is stored as page 0.
        int pageIndex = readerDataHolder.getPageIndexForViewIndex(viewPageIndex).get(0);
        if (pageIndex == -1) pageIndex = 0;

        // Update the previous page stack
        readerDataHolder.pushPageIndexToStack(pageIndex);
        updatePreviousPageButtonVisibility();
    }

    /**
     * Shows or hides the previous page button depending on the previous page stack
     */
    private void updatePreviousPageButtonVisibility()
    {
        readerParentLayout.setPreviousPageImageViewShown(readerDataHolder.doPreviousPageButtonShouldBeDisplayed());
    }

    /**
     * Performs tasks after document initialisation:
     * launching a pending search, starting the preview and updating the reflow button.
     */
    private void performAfterDocInitialised()
    {
        // launch paged search if any in progress
        if (!readerSearchViewController.launchPagedSearchIfAny()) readerSearchViewController.launchFreeSearchIfAny();

        // Handle the preview mode
        if (isActivityResumed()) startDocumentPreview();

        //check display of Reflow button
        checkIfReflowButtonShouldBeDisplayed();
    }

    private void configureReaderOrientation()
    {
        switch (documentParams.readerOrientation)
        {
            case PORTRAIT_ONLY:     setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT); break;
            case LANDSCAPE_ONLY:    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); break;
            default: break;
        }
    }

    /**
     * Runs on a background thread, so writing the encrypted thumbnail file does not block the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onThumbnailExtracted(ThumbnailExtractedEvent event)
    {
        String thumbnailPath = readerDataHolder.getThumbnailPathAtIndex(event.getThumbnailIndex());
        GenericFileUtils.saveEncryptedBitmapToFile(event.getThumbBitmap(), new File(thumbnailPath));
    }

    public ReaderParentLayout getReaderParentLayout()
    {
        return readerParentLayout;
    }

    public ReaderDataHolder.ReaderOrientation getReaderOrientation()
    {
        return documentParams.readerOrientation;
    }

    public ReaderSearchViewController getReaderSearchViewController()
    {
        return readerSearchViewController;
    }

    /**
     * this methods check if current pages list contain any pages where reflow feature is available.
     * If yes - reflow button is displayed.
     */
    private void checkIfReflowButtonShouldBeDisplayed()
    {
        if (!documentParams.reflowAvailable) return;

        List<Integer> currentPages = readerViewController.getCurrentPageIndexList();
        boolean isDisjoint;
        // Iterating a synchronizedList needs its lock held. The reflow thread may still be adding
        // pages while disjoint walks the list.
        synchronized (pagesWithReflow)
        {
            // False means at least one displayed page has reflow content.
            isDisjoint = Collections.disjoint(currentPages, pagesWithReflow);
        }
        readerParentLayout.setReflowButtonShownAnimated(!isDisjoint);
    }

    /*************************************************************************************************
     * APP STATE - ON RESUME/ON PAUSE/ON STOP
     *************************************************************************************************/

    @Override
    protected void onResume()
    {
        super.onResume();

        // Before initialisation, performAfterDocInitialised starts the preview instead.
        if (isDocumentInitialised) startDocumentPreview();
    }

    /**
     * Whether the activity lifecycle is at least in the RESUMED state.
     */
    private boolean isActivityResumed()
    {
        Lifecycle.State currentState = getLifecycle().getCurrentState();
        return currentState.isAtLeast(Lifecycle.State.RESUMED);
    }

    /**
     * Starts the preview when the issue play mode is IssuePlayMode.PREVIEW
     */
    private void startDocumentPreview()
    {
        if (documentParams.issuePlayMode == ReadIssueAction.IssuePlayMode.PREVIEW)
        {
            previewManager.startPreviewForContentId(documentParams.issueContentId, this::displayBuyIssueDialog);
        }
        else
        {
            // Outside preview the window is no longer secure
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Displays the dialog allowing the user to buy the issue.
     */
    private void displayBuyIssueDialog()
    {
        // Show the dialog
        BuyIssuePopup buyIssuePopup = BuyIssuePopup.newInstance(documentParams.issuePrice);
        buyIssuePopup.setBuyIssuePopupCallback(buyIssuePopupCallback);
        buyIssuePopup.show(getSupportFragmentManager(), "buy_popup_fragment");

        // Lock the screen rotation
        lockScreenRotation();
    }

    /**
     * Locks the screen orientation in the current position
     */
    private void lockScreenRotation()
    {
        // When all orientations are allowed, the current one is kept. Other modes reapply their
        // fixed orientation, and an undefined orientation leaves the request unchanged.
        if (documentParams.readerOrientation == ReaderDataHolder.ReaderOrientation.ALL_AVAILABLE)
        {
            int screenOrientation = getResources().getConfiguration().orientation;
            switch (screenOrientation)
            {
                case Configuration.ORIENTATION_PORTRAIT:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        }
        else
        {
            // Force the orientation to PORTRAIT/LANDSCAPE depending on reader configuration.
            configureReaderOrientation();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        int currentViewPosition = readerViewController.getCurrentPageIndex();
        if (currentViewPosition == -1) return;

        // The current index is converted before being mapped to real pages.
        currentViewPosition = readerViewController.convertRealIndexToDocIndex(currentViewPosition);

        /* Reset enrichments on restart */
        List<Integer> readerDataPagesPositionsList = readerDataHolder.getPageIndexForViewIndex(currentViewPosition);
        readerViewController.fillSelectedPageWithEnrichment(readerDataPagesPositionsList);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Paused only in preview mode; onResume starts it again through startDocumentPreview.
        if (documentParams.issuePlayMode == ReadIssueAction.IssuePlayMode.PREVIEW) previewManager.pausePreview();

        /* Pause media in page */
        readerViewController.pauseMediaInCurrentPage();

        // Analytics
        readerEventsManager.tagMovedOffPages();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        /* Destroys enrichment after reader is no longer visible. */
        readerViewController.clearEnrichmentInCurrentPage();

        // The current page should not be saved if no page is shown in the reader
        int currentPageIndex = readerViewController.getCurrentPageIndex();
        if (currentPageIndex == -1) return;

        // Save the current position
        preferencesEditor.putInt(pageNumberPrefName, currentPageIndex).apply();
    }

    /*************************************************************************************************
     * SAVING AND RESTORING STATES
     *************************************************************************************************/

    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
        // Restore the search view data
        readerSearchViewController.parseSearchDataFromBundle(outState);
        /* Restore issue content id for purchase/enrichment management */
        documentParams.issueContentId = outState.getString("contentId");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        /* Save the search view data */
        readerSearchViewController.saveSearchStateToBundle(outState);
        /* Save issue content id for purchase/enrichment management */
        outState.putString("contentId", documentParams.issueContentId);
    }

    /*************************************************************************************************
     * DESTRUCTION
     *************************************************************************************************/

    @Override
    public void onBackPressed()
    {
        // The first back press only closes an open search.
        if (readerSearchViewController.isSearchViewVisible())
        {
            readerSearchViewController.dismissSearchView();
        }
        else
        {
            finishActivity();
            super.onBackPressed();
        }
    }

    public void finishActivity()
    {
        // Holder data is destroyed only on an explicit exit, such as back or dismissing the buy
        // dialog, not in onDestroy. A configuration change therefore keeps it.
        readerDataHolder.destroyData();
        readerEventsManager.destroyEventsManager();
        super.finish();
    }

    @Override
    public void onDestroy()
    {
        readerViewController.destroyReaderLayout();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
