package com.melvarex.viewer.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvarex.viewer.events.PageLoadedEvent;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;
import com.melvarex.viewer.view.OpaqueImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows one display page: the entire page at its fitted size, a high-quality patch of the
 * visible area when zoomed, and the links and search boxes over them.
 */
public abstract class PageView extends ViewGroup {

    public interface PageViewCallback {
        void onLinkClicked(LinkInfo linkInfo);
    }

    private static final int SEARCH_BOX_COLOR = 0x66FFC107;

    /**
     * Placeholders while a page renders; set by DocumentReaderView.
     */
    static CachedThumbnailFetcher thumbnailFetcher;

    protected int pageNumber;

    private final Point parentSize;
    private final OpaqueImageView entireView;
    private final OpaqueImageView patchView;
    private final View overlayView;
    private final Paint paint = new Paint();

    private PointF pageSize;
    private Point fittedSize;
    private boolean isEntireDrawn;
    private Rect patchArea;
    private int patchForWidth;
    private AsyncTask<Void, Void, Bitmap> drawEntireTask;
    private AsyncTask<Void, Void, Bitmap> drawPatchTask;
    private LinkInfo[] links;
    private List<RectF> textBlocks;
    private RectF[] searchBoxes;
    private int linksColor;
    private boolean nightMode;

    public PageView(Context context, Point parentSize, Bitmap sharedHqBm) {
        super(context);
        this.parentSize = parentSize;
        setBackgroundColor(Color.WHITE);

        entireView = new OpaqueImageView(context);
        entireView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(entireView);

        patchView = new OpaqueImageView(context);
        patchView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(patchView);

        overlayView = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                if (pageSize == null) return;
                float scale = getWidth() / pageSize.x;
                if (links != null) {
                    paint.setColor(linksColor);
                    paint.setAlpha(Math.min(Color.alpha(linksColor), 0x50));
                    for (LinkInfo link : links) drawBox(canvas, link.rect, scale);
                }
                if (searchBoxes != null) {
                    paint.setColor(SEARCH_BOX_COLOR);
                    for (RectF box : searchBoxes) drawBox(canvas, box, scale);
                }
            }
        };
        addView(overlayView);
    }

    protected abstract Bitmap drawPage(int sizeX, int sizeY, int patchX, int patchY, int patchWidth, int patchHeight);

    protected abstract LinkInfo[] getLinkInfo();

    protected abstract List<RectF> getTextBlocks();

    public void blank(int page) {
        cancelTasks();
        pageNumber = page;
        isEntireDrawn = false;
        entireView.setImageBitmap(null);
        clearPatch();
        links = null;
        textBlocks = null;
        searchBoxes = null;
        overlayView.invalidate();
    }

    public void showThumbnailAtIndex(final int page) {
        if (thumbnailFetcher == null) return;
        thumbnailFetcher.loadBitmapForPageAtIndex(page, parentSize.x / 2, bitmap -> {
            if (pageNumber == page && !isEntireDrawn && bitmap != null) setImage(entireView, bitmap);
        });
    }

    /**
     * Sets the page and its size in page units, then renders the entire page in the background.
     */
    public void setPage(int page, PointF size) {
        cancelTasks();
        if (page != pageNumber) {
            isEntireDrawn = false;
            entireView.setImageBitmap(null);
        }
        pageNumber = page;
        pageSize = size;
        float scale = Math.min(parentSize.x / size.x, parentSize.y / size.y);
        fittedSize = new Point(Math.max((int) (size.x * scale), 1), Math.max((int) (size.y * scale), 1));
        clearPatch();

        final Point drawSize = fittedSize;
        drawEntireTask = new AsyncTask<Void, Void, Bitmap>() {
            private LinkInfo[] pageLinks;
            private List<RectF> pageTextBlocks;

            @Override
            protected Bitmap doInBackground(Void... voids) {
                pageLinks = getLinkInfo();
                pageTextBlocks = getTextBlocks();
                return drawPage(drawSize.x, drawSize.y, 0, 0, drawSize.x, drawSize.y);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                isEntireDrawn = true;
                setImage(entireView, bitmap);
                links = pageLinks;
                textBlocks = pageTextBlocks;
                overlayView.invalidate();
                EventBus.getDefault().post(new PageLoadedEvent());
            }
        };
        drawEntireTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        requestLayout();
    }

    public int getPage() {
        return pageNumber;
    }

    public void setLinksColor(int color) {
        linksColor = color;
        overlayView.invalidate();
    }

    public void releaseBitmaps() {
        cancelTasks();
        isEntireDrawn = false;
        entireView.setImageBitmap(null);
        clearPatch();
    }

    /**
     * @param e a tap in the coordinates of the ReaderView that holds this page
     * @return true if the tap hit a link
     */
    public boolean triggerSingleTapEvent(MotionEvent e) {
        View readerView = getReaderView();
        if (links == null || pageSize == null || getWidth() == 0 || !(readerView instanceof DocumentReaderView)) return false;
        float scale = getWidth() / pageSize.x;
        PointF offset = getOffsetInReaderView();
        for (LinkInfo link : links) {
            if (link.rect.contains((e.getX() - offset.x) / scale, (e.getY() - offset.y) / scale)) {
                PageViewCallback callback = ((DocumentReaderView) readerView).pageViewCallback;
                if (callback != null) callback.onLinkClicked(link);
                return true;
            }
        }
        return false;
    }

    /**
     * @return the text block under the point of the ReaderView, in page units, or null
     */
    RectF findTextBlockAt(float x, float y) {
        if (textBlocks == null || pageSize == null || getWidth() == 0) return null;
        float scale = getWidth() / pageSize.x;
        PointF offset = getOffsetInReaderView();
        for (RectF block : textBlocks) {
            if (block.contains((x - offset.x) / scale, (y - offset.y) / scale)) return block;
        }
        return null;
    }

    PointF getPageSize() {
        return pageSize;
    }

    void setSearchBoxes(RectF[] boxes) {
        searchBoxes = boxes;
        overlayView.invalidate();
    }

    void setNightMode(boolean activated) {
        nightMode = activated;
        applyNightMode(entireView);
        applyNightMode(patchView);
    }

    /**
     * Renders the visible area at the current zoom, when the page is bigger than its fitted size.
     */
    void updateHq() {
        View readerView = getReaderView();
        int width = getWidth();
        int height = getHeight();
        if (fittedSize == null || readerView == null || (width <= fittedSize.x && height <= fittedSize.y)) {
            clearPatch();
            return;
        }
        PointF offset = getOffsetInReaderView();
        final Rect area = new Rect(0, 0, readerView.getWidth(), readerView.getHeight());
        area.offset((int) -offset.x, (int) -offset.y);
        if (!area.intersect(0, 0, width, height) || (area.equals(patchArea) && patchForWidth == width)) return;

        if (drawPatchTask != null) drawPatchTask.cancel(false);
        final int drawWidth = width;
        final int drawHeight = height;
        drawPatchTask = new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                return drawPage(drawWidth, drawHeight, area.left, area.top, area.width(), area.height());
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                patchArea = area;
                patchForWidth = drawWidth;
                setImage(patchView, bitmap);
                requestLayout();
            }
        };
        drawPatchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Point natural = fittedSize != null ? fittedSize : parentSize;
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? natural.x : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? natural.y : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        entireView.measure(widthSpec, heightSpec);
        overlayView.measure(widthSpec, heightSpec);
        if (patchArea != null) {
            patchView.measure(MeasureSpec.makeMeasureSpec(patchArea.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(patchArea.height(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        entireView.layout(0, 0, width, bottom - top);
        overlayView.layout(0, 0, width, bottom - top);
        if (patchArea != null && patchForWidth == width) {
            patchView.layout(patchArea.left, patchArea.top, patchArea.right, patchArea.bottom);
        } else {
            patchView.layout(0, 0, 0, 0);
        }
    }

    private void drawBox(Canvas canvas, RectF rect, float scale) {
        canvas.drawRect(rect.left * scale, rect.top * scale, rect.right * scale, rect.bottom * scale, paint);
    }

    private void setImage(OpaqueImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        applyNightMode(imageView);
    }

    private void applyNightMode(OpaqueImageView imageView) {
        if (nightMode) imageView.activateNightMode();
        else imageView.deactivateNightMode();
    }

    private void clearPatch() {
        if (drawPatchTask != null) drawPatchTask.cancel(false);
        drawPatchTask = null;
        patchArea = null;
        patchView.setImageBitmap(null);
    }

    private void cancelTasks() {
        if (drawEntireTask != null) drawEntireTask.cancel(false);
        drawEntireTask = null;
        clearPatch();
    }

    private View getReaderView() {
        View view = this;
        while (view != null && !(view instanceof ReaderView)) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return view;
    }

    private PointF getOffsetInReaderView() {
        PointF offset = new PointF();
        View view = this;
        while (view != null && !(view instanceof ReaderView)) {
            offset.offset(view.getLeft(), view.getTop());
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return offset;
    }
}
