/*
 * Holds the state of one open PDF reading session in a retained fragment. It opens the document
 * through PDFCore with a password, turns short preference strings into layout enums, and maps
 * adapter positions to page indexes for single-page or two-page spreads. A static instance, plus
 * static copies of the root directory, name and password, lets getReaderDataHolder rebuild the
 * holder when the reference is null; onCreate replaces that reference with the fragment Android
 * creates. Thumbnails are rendered on a single-thread executor and posted on the EventBus, and
 * destroyData stops that work and closes the core. A bounded stack records visited pages for a
 * back action.
 */
package com.melvarex.viewer.controller;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.events.ThumbnailExtractedEvent;
import com.melvarex.viewer.model.DocumentPage;
import com.melvarex.viewer.utils.EnrichmentJSONParser;
import com.melvarex.viewer.utils.ReaderUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderDataHolder extends Fragment {

    public enum ReaderOrientation {PORTRAIT_ONLY, LANDSCAPE_ONLY, ALL_AVAILABLE}

    public enum ReadingDirection {LEFT_TO_RIGHT, RIGHT_TO_LEFT}

    public enum LandscapeMode {SINGLE_PAGE_ONLY, DOUBLE_PAGE_ONLY, ALL_AVAILABLE}

    public enum PageScaleMode {ASPECT_FIT, ASPECT_FILL}

    public static final String TAG = "reader_data_holder";

    private PDFCore core;
    private String documentName;
    private String documentRootDir;
    /**
     * Stays 0 when the constructor throws or the password is rejected.
     */
    private int documentPagesCount; // This value is always the pdf value
    private int linksColor;

    private ReadingDirection readingDirection;
    private LandscapeMode landscapeMode;
    private PageScaleMode pageScaleMode;

    private boolean zoomingDisabled;

    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Checked by the extraction loop after each page; destroyData sets it so the loop stops early.
     */
    private boolean isThumbTaskCancelled;
    private final SparseArray<DocumentPage> documentPages = new SparseArray<>();
    /**
     * Page indexes visited before a jump, capped at six entries by pushPageIndexToStack.
     */
    private final Stack<Integer> previousPageStack = new Stack<>();

    /**
     * Static copies outlive the instance so getReaderDataHolder can recreate it with the same
     * arguments.
     */
    private static String DocumentName;
    private static String DocumentRootDir;
    private static String Password;

    private static ReaderDataHolder readerDataHolder;

    /**
     * The fields must be assigned before initialiseCoreWithPassword, because getDocumentPath
     * builds the file path from them.
     */
    public static ReaderDataHolder newInstance(String documentRootDir, String documentName, String password) {

        readerDataHolder = new ReaderDataHolder();
        DocumentRootDir = documentRootDir;
        readerDataHolder.documentRootDir = DocumentRootDir;

        DocumentName = documentName;
        readerDataHolder.documentName = DocumentName;

        Password = password;

        readerDataHolder.initialiseCoreWithPassword(password);

        return readerDataHolder;
    }

    public static ReaderDataHolder getReaderDataHolder() {
        if (readerDataHolder == null) {
            readerDataHolder = ReaderDataHolder.newInstance(DocumentRootDir, DocumentName, Password);
        }
        return readerDataHolder;
    }

    /**
     * If the constructor throws, core stays null; if the password is rejected, core is set but the
     * page count stays 0. In both cases the exception or failure is only printed or ignored.
     */
    private void initialiseCoreWithPassword(String password) {
        try {
            core = new PDFCore(getDocumentPath());
            if (core.needsPassword()) {
                if (core.authenticatePassword(password)) {
                    documentPagesCount = core.getPageCount();
                }
            } else {
                documentPagesCount = core.getPageCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the open core across configuration changes, and the static
        // reference is pointed at this attached fragment.
        setRetainInstance(true);
        readerDataHolder = this;
    }

    public void extractThumbnailsFromDocument(final int thumbSize) {
        if (core == null)
            return;

        isThumbTaskCancelled = false;

        // Pages that already have a .bin file under thumbCache are skipped. The others are
        // rendered at thumbSize and posted with their index; nothing is written to disk here.
        FutureTask<Void> thumbExtractionTask = new FutureTask<>(() -> {

            File thumbDir = new File(String.format(Locale.US, "%s/%s/", documentRootDir, "thumbCache"));
            if (!thumbDir.exists()) {
                thumbDir.mkdirs();
            }

            for (int i = 0; i < core.getPageCount(); i++) {
                String thumbPath = String.format(Locale.US, "%s/%d.bin", thumbDir.getPath(), i);
                File file = new File(thumbPath);
                if (!file.exists()) {
                    Bitmap bitmap = core.thumbOfPageAtPosition(i, thumbSize);
                    if (bitmap != null) {
                        EventBus.getDefault().post(new ThumbnailExtractedEvent(bitmap, i));
                    }
                }
                if (isThumbTaskCancelled) {
                    break;
                }
            }
            return null;
        });

        // After destroyData shuts the executor down, execute would throw, so the task is dropped
        // instead.
        if (!executorService.isShutdown() && !executorService.isTerminated()) {
            executorService.execute(thumbExtractionTask);
        }
    }

    public PDFCore getMuPDFCore() {
        return core;
    }

    public int getDisplayedPagesCount() {
        // With no core, callers see a one-page display.
        if (core == null)
            return 1;
        return core.getDisplayedPagesCount();
    }

    public int getDocumentPagesCount() {
        return documentPagesCount;
    }

    public DocumentPage getDocumentPageAtIndex(int index) {
        return documentPages.get(index);
    }

    public void addDocumentPageAtIndex(DocumentPage page, int index) {
        documentPages.put(index, page);
    }

    public String getDocumentPath() {
        return documentRootDir + File.separator + documentName;
    }

    public String getEnrichmentPath() {
        return documentRootDir + File.separator + "enrichment" + File.separator;
    }

    public String getIssueRootPath() {
        return documentRootDir + File.separator;
    }

    /**
     * Matches the path the extraction loop checks: root/thumbCache/index.bin.
     */
    public String getThumbnailPathAtIndex(int index) {
        return documentRootDir + "/" + "thumbCache" + "/" + index + ".bin";
    }

    public String getDocumentName() {
        return documentName;
    }

    public ReadingDirection getReadingDirection() {
        return readingDirection;
    }

    public void setReadingDirection(String direction) {

        // Any other value, including null, means left to right. The core is told to invert page
        // order when reading right to left.
        if (TextUtils.equals(direction, "RL")) {
            this.readingDirection = ReadingDirection.RIGHT_TO_LEFT;
        } else {
            this.readingDirection = ReadingDirection.LEFT_TO_RIGHT;
        }

        if (core != null) {
            core.setReadingInverted(readingDirection == ReadingDirection.RIGHT_TO_LEFT);
        }
    }

    /**
     * In two-page mode, -1 marks an empty slot in the spread. Left to right: position 0 gives [-1,
     * 0], so the cover sits alone on the right, and position 2 gives [3, 4], or [3, -1] if the
     * document has 4 pages. Right to left mirrors the slots: position 0 gives [0, -1] and position
     * 2 gives [4, 3]. In single-page mode the position is returned as is.
     */
    public List<Integer> convertViewIndexToPageIndex(int adapterPosition) {
        List<Integer> result = new ArrayList<>();

        if (core == null) {
            return result;
        }

        if (core.getDisplayedPagesCount() == 2) {
            int position;
            int last;

            if (readingDirection == ReadingDirection.RIGHT_TO_LEFT) {
                if (adapterPosition == 0) {
                    result.add(0);
                    result.add(-1);
                } else {
                    position = adapterPosition * 2;
                    if (position == getDocumentPagesCount()) {
                        result.add(-1);
                    } else {
                        result.add(position);
                    }

                    last = position - 1;
                    result.add(last);
                }
            } else {
                if (adapterPosition == 0) {
                    result.add(-1);
                    result.add(0);
                } else {
                    position = adapterPosition * 2;
                    last = position - 1;
                    result.add(last);

                    if (position == getDocumentPagesCount()) {
                        result.add(-1);
                    } else {
                        result.add(position);
                    }
                }
            }
        } else {
            result.add(adapterPosition);
        }

        return result;
    }

    /**
     * Reverses indexes for right-to-left reading, reading direction and count through the static
     * readerDataHolder rather than this. For a single page with 10 pages, view 2 gives [2] and
     * then 10-2-1 = 7. For two pages with an odd count of 7, view 1 gives [2, 1], mapped to 7-2-2
     * = 3 and 7-1-2 = 4, and -1 becomes 6, the last page.
     */
    public List<Integer> getPageIndexForViewIndex(int viewPosition) {

        List<Integer> pages = convertViewIndexToPageIndex(viewPosition);

        if (core != null && !pages.isEmpty() && readerDataHolder.getReadingDirection() == ReadingDirection.RIGHT_TO_LEFT) {
            for (int i = 0; i < pages.size(); i++) {
                int val;
                if (core.getDisplayedPagesCount() == 2 && readerDataHolder.getDocumentPagesCount() % 2 == 1) {
                    if (pages.get(i) != -1) {
                        val = readerDataHolder.getDocumentPagesCount() - pages.get(i) - 2;
                    } else {
                        val = readerDataHolder.getDocumentPagesCount() - 1;
                    }
                } else {
                    // For an even count, or in single-page mode, -1 slots stay empty. With 8
                    // pages, [2, 1] becomes [5, 6].
                    if (pages.get(i) != -1) {
                        val = readerDataHolder.getDocumentPagesCount() - pages.get(i) - 1;
                    } else {
                        continue;
                    }
                }
                pages.set(i, val);
            }
        }

        return pages;
    }

    public void setLinkColor(int linksColor) {
        this.linksColor = linksColor;
    }

    public int getLinksColor() {
        return linksColor;
    }

    public void fillEnrichmentDataFromLocalJson() {
        String json;
        try {
            // Only JSONException is caught; a file that cannot be read surfaces through whatever
            // ReaderUtils throws or returns.
            json = ReaderUtils.readClearDataFromLocalFile(getEnrichmentPath(), "published_v1.json");
            JSONObject jsonObject = new JSONObject(json);
            EnrichmentJSONParser.parseJson(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public LandscapeMode getLandscapeMode() {
        return landscapeMode;
    }

    public void setLandscapeMode(String landscapeMode) {
        // "S" means single page and "D" means double page; anything else, including null, allows
        // both.
        if (TextUtils.equals(landscapeMode, "S")) {
            this.landscapeMode = LandscapeMode.SINGLE_PAGE_ONLY;
        } else if (TextUtils.equals(landscapeMode, "D")) {
            this.landscapeMode = LandscapeMode.DOUBLE_PAGE_ONLY;
        } else {
            this.landscapeMode = LandscapeMode.ALL_AVAILABLE;
        }
    }

    public PageScaleMode getPageScaleMode() {
        return pageScaleMode;
    }

    public void setPageScaleMode(String pageScaleMode) {
        // Only the exact string "Fit" selects aspect fit; every other value, including null, falls
        // back to fill.
        if (TextUtils.equals(pageScaleMode, "Fit")) {
            this.pageScaleMode = PageScaleMode.ASPECT_FIT;
        } else {
            this.pageScaleMode = PageScaleMode.ASPECT_FILL;
        }
    }

    public boolean doPreviousPageButtonShouldBeDisplayed() {
        return !previousPageStack.isEmpty();
    }

    /**
     * Returns -1 when there is no history, so callers need a sentinel check.
     */
    public int popLastPageIndexFromStack() {
        if (!previousPageStack.isEmpty()) {
            return previousPageStack.pop();
        }
        return -1;
    }

    public void pushPageIndexToStack(int pageIndex) {
        // A push that repeats the top entry is ignored, so jumping twice from the same page
        // records it once.
        if (!previousPageStack.isEmpty() && previousPageStack.peek() == pageIndex) {
            return;
        }
        previousPageStack.push(pageIndex);

        int historySize = 6; // 6 last items
        // Once a push makes seven entries, the bottom one (index 0, the oldest) is removed.
        // Pushing 1 through 7 leaves 2 through 7.
        if (previousPageStack.size() >= (historySize + 1)) {
            previousPageStack.remove(0);
        }
    }

    public void clearPreviousPageStack() {
        if (!previousPageStack.isEmpty()) {
            previousPageStack.clear();
        }
    }

    public boolean isZoomingDisabled() {
        return zoomingDisabled;
    }

    public void setZoomingDisabled(boolean zoomingDisabled) {
        this.zoomingDisabled = zoomingDisabled;
    }

    public void destroyData() {
        // The flag stops a running loop at its next page check, and shutdownNow interrupts it and
        // rejects later tasks. close runs on a new thread, so this method returns without waiting
        // for it.
        isThumbTaskCancelled = true;
        executorService.shutdownNow();
        if (core != null) new Thread(core::close).start();
    }

}
