package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.melvarex.viewer.view.ReaderPageLayout;

/**
 * The ReaderView of the document: pages are ReaderPageLayouts.
 */
public class DocumentReaderView extends ReaderView {

    public interface DocumentReaderViewCallback {
        void onDocInitialised();

        void onTapMainDocArea();

        /**
         * @param visibleRectangle visible part of the current page, as fractions of its size
         * @param absolutePanX     how far the page overflows the screen horizontally, in pixels
         * @param absolutePanY     same vertically
         */
        void onVisibleRectangleMotion(RectF visibleRectangle, float absolutePanX, float absolutePanY);

        void onMovedOffPageAtIndex(int pageIndex);

        void onDocMotion();

        void onMoveToPageAtIndex(int pageIndex);
    }

    PageView.PageViewCallback pageViewCallback;
    private DocumentReaderViewCallback documentReaderViewCallback;
    private boolean isDocInitialised;
    private boolean isNightModeActivated;
    private boolean isTwinViewActivated;
    private SearchResult searchResult;
    private RectF lastVisibleRectangle;

    public DocumentReaderView(Context context) {
        super(context);
    }

    public void setPageViewCallback(PageView.PageViewCallback callback) {
        pageViewCallback = callback;
    }

    public void setDocumentReaderViewCallback(DocumentReaderViewCallback callback) {
        documentReaderViewCallback = callback;
    }

    public void setZoomingDisabled(boolean disabled) {
        zoomingDisabled = disabled;
    }

    public void setSinglePageModeActivated(boolean activated) {
        fitWidth = activated;
    }

    public void setTwinViewActivated(boolean activated) {
        isTwinViewActivated = activated;
        lastVisibleRectangle = null;
    }

    public void setCachedThumbnailFetcher(CachedThumbnailFetcher cachedThumbnailFetcher) {
        PageView.thumbnailFetcher = cachedThumbnailFetcher;
    }

    /**
     * A page has been rendered: the first one initialises the document.
     */
    public void handlePageLoaderEvent() {
        if (isDocInitialised || documentReaderViewCallback == null) return;
        isDocInitialised = true;
        documentReaderViewCallback.onDocInitialised();
    }

    @Override
    public ReaderPageLayout getSelectedView() {
        return (ReaderPageLayout) super.getSelectedView();
    }

    public boolean isNightModeActivated() {
        return isNightModeActivated;
    }

    public void toggleNightMode(final boolean activated, boolean withAnimation) {
        isNightModeActivated = activated;
        applyToChildren(new ViewMapper() {
            @Override
            public void applyToView(View view) {
                ((ReaderPageLayout) view).getPageView().setNightMode(activated);
            }
        });
        if (withAnimation) {
            setAlpha(0.3f);
            animate().alpha(1f).setDuration(300);
        }
    }

    /**
     * Shows the boxes on the page at the result's adapter position; null clears them.
     */
    public void displaySearchResults(SearchResult result) {
        searchResult = result;
        applyToChildren(new ViewMapper() {
            @Override
            public void applyToView(View view) {
                ((ReaderPageLayout) view).getPageView().setSearchBoxes(null);
            }
        });
        if (result != null && getChildAtPosition(result.getPageNumber()) != null) {
            ((ReaderPageLayout) getChildAtPosition(result.getPageNumber())).getPageView().setSearchBoxes(result.getSearchBoxes());
        }
    }

    @Override
    protected void onChildSetup(int index, View view) {
        PageView pageView = ((ReaderPageLayout) view).getPageView();
        pageView.setNightMode(isNightModeActivated);
        if (searchResult != null && searchResult.getPageNumber() == index) pageView.setSearchBoxes(searchResult.getSearchBoxes());
    }

    @Override
    protected void onChildRemoved(View view) {
        ((ReaderPageLayout) view).getPageView().releaseBitmaps();
    }

    @Override
    protected void onMoveToChild(int index) {
        if (documentReaderViewCallback != null) documentReaderViewCallback.onMoveToPageAtIndex(index);
    }

    @Override
    protected void onMoveOffChild(int index) {
        if (documentReaderViewCallback != null) documentReaderViewCallback.onMovedOffPageAtIndex(index);
    }

    @Override
    protected void onSettle(View view) {
        ((ReaderPageLayout) view).getPageView().updateHq();
    }

    @Override
    protected void onDocMotion() {
        if (documentReaderViewCallback != null) documentReaderViewCallback.onDocMotion();
    }

    @Override
    protected void onTap(MotionEvent e) {
        ReaderPageLayout readerPageLayout = getSelectedView();
        if (readerPageLayout != null && readerPageLayout.triggerSingleTapEvent(e)) return;
        if (documentReaderViewCallback != null) documentReaderViewCallback.onTapMainDocArea();
    }

    /**
     * An enrichment takes the double tap first; else zoom on the text block under it.
     */
    @Override
    protected void onDoubleTap(View view, MotionEvent e) {
        ReaderPageLayout readerPageLayout = (ReaderPageLayout) view;
        if (readerPageLayout.triggerDoubleTapEvent(e)) return;
        PageView pageView = readerPageLayout.getPageView();
        RectF block = pageView.findTextBlockAt(e.getX(), e.getY());
        PointF pageSize = pageView.getPageSize();
        if (block == null || pageSize == null || block.width() == 0) {
            toggleZoom(0, e.getX(), e.getY(), e.getX());
            return;
        }
        float pixelsPerPoint = (float) pageView.getWidth() / pageSize.x;
        float blockCentreX = view.getLeft() + pageView.getLeft() + block.centerX() * pixelsPerPoint;
        toggleZoom(getWidth() * 0.95f / (block.width() * pixelsPerPoint), blockCentreX, e.getY(), getWidth() / 2f);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        View view = getSelectedView();
        if (!isTwinViewActivated || documentReaderViewCallback == null || view == null || view.getWidth() == 0 || view.getHeight() == 0) return;
        float width = view.getWidth();
        float height = view.getHeight();
        RectF visibleRectangle = new RectF(Math.max(0, -view.getLeft() / width), Math.max(0, -view.getTop() / height),
                Math.min(1, (getWidth() - view.getLeft()) / width), Math.min(1, (getHeight() - view.getTop()) / height));
        if (visibleRectangle.equals(lastVisibleRectangle)) return;
        lastVisibleRectangle = visibleRectangle;
        documentReaderViewCallback.onVisibleRectangleMotion(visibleRectangle, Math.max(0, width - getWidth()), Math.max(0, height - getHeight()));
    }
}
