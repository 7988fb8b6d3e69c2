/*
 * Builds page thumbnails for the reader off the main thread and hands them to a
 * CachedThumbnailCallback on the main thread. loadBitmapForPageAtIndex checks that the view index
 * maps to pages, then queues a LoadPageThumbTask on the shared executor from GenericMagDataHolder.
 * The task loads each page's thumbnail file through Glide and waits for the result. A view that
 * maps to two or more pages gets the first two thumbnails joined side by side. Glide keeps nothing
 * in its memory or disk cache, and a load that yields no bitmap produces no callback.
 */
package com.melvarex.reader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.os.HandlerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.vanlife.GenericMagDataHolder;
import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.viewer.utils.CachedThumbnailCallback;
import com.melvarex.viewer.utils.CachedThumbnailFetcher;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DocumentThumbnailFetcher implements CachedThumbnailFetcher {

    private final GenericMagDataHolder genericMagDataHolder;

    public DocumentThumbnailFetcher() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    @Override
    public void loadBitmapForPageAtIndex(int pageIndex, int suggestedWidth, @NonNull CachedThumbnailCallback cachedThumbnailCallback) {
        // A view index with no pages returns without ever calling the callback. run checks this
        // again on the executor thread.
        if (ReaderDataHolder.getReaderDataHolder().convertViewIndexToPageIndex(pageIndex).isEmpty()) {
            return;
        }
        final LoadPageThumbTask loadPageThumbTask = new LoadPageThumbTask(pageIndex, suggestedWidth, cachedThumbnailCallback);
        genericMagDataHolder.getExecutor().execute(loadPageThumbTask);
    }

    private static class LoadPageThumbTask implements Runnable {

        private final int pageIndex;
        private final int thumbWidth;
        private final CachedThumbnailCallback cachedThumbnailCallback;
        private final GenericMagDataHolder genericMagDataHolder;

        private LoadPageThumbTask(final int pageIndex, final int thumbWidth, final CachedThumbnailCallback cachedThumbnailCallback) {
            this.pageIndex = pageIndex;
            this.thumbWidth = thumbWidth;
            this.cachedThumbnailCallback = cachedThumbnailCallback;
            genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        }

        @Override
        public void run() {
            final ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
            // One entry means a single page. With two or more entries, only the first two are
            // used.
            final List<Integer> stringPageIndexArray = readerDataHolder.convertViewIndexToPageIndex(pageIndex);
            if (stringPageIndexArray.isEmpty()) {
                return;
            }

            final Bitmap thumbBitmap;
            if (stringPageIndexArray.size() == 1) {
                final String path = readerDataHolder.getThumbnailPathAtIndex(stringPageIndexArray.get(0));
                thumbBitmap = getBitmapForPath(path);
            } else {
                final String pathPageOne = readerDataHolder.getThumbnailPathAtIndex(stringPageIndexArray.get(0));
                final String pathPageTwo = readerDataHolder.getThumbnailPathAtIndex(stringPageIndexArray.get(1));
                final Bitmap bitmapOne = getBitmapForPath(pathPageOne);
                final Bitmap bitmapTwo = getBitmapForPath(pathPageTwo);
                thumbBitmap = combineTowImagesIntoOne(bitmapOne, bitmapTwo);
            }

            // Results are delivered on the main looper. The callback is skipped when no bitmap
            // could be made, so callers get nothing rather than null.
            final Handler mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
            mainHandler.post(() -> {
                if (thumbBitmap != null && cachedThumbnailCallback != null) {
                    cachedThumbnailCallback.onBitmapLoaded(thumbBitmap);
                }
            });
        }

        private Bitmap getBitmapForPath(final String path) {
            try {
                // Blocks the executor thread on get() until Glide has decoded the file's bytes.
                // The requested size is thumbWidth wide and thumbWidth times 1.294117647 high,
                // truncated to an int, so a width of 100 gives 100×129.
                return Glide.with(genericMagDataHolder).asBitmap().load(GenericFileUtils.readEncryptedBytesFromFile(new File(path)))
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                        .apply(new RequestOptions().override(thumbWidth, (int) (thumbWidth * 1.294117647)))
                        .submit()
                        .get();
            } catch (ExecutionException | InterruptedException e) {
                // A failed load is reported and null is returned. Both run and
                // combineTowImagesIntoOne handle that null.
                AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
            }
            return null;
        }

        private Bitmap combineTowImagesIntoOne(Bitmap bitmapOne, Bitmap bitmapTwo) {
            // When only one side loaded, a white RGB_565 copy of it stands in for the other, so
            // the spread keeps its width. If neither side loaded, there is nothing to draw.
            if (bitmapOne == null && bitmapTwo != null) {
                bitmapOne = bitmapTwo.copy(Bitmap.Config.RGB_565, true);
                bitmapOne.eraseColor(Color.WHITE);
            } else if (bitmapOne != null && bitmapTwo == null) {
                bitmapTwo = bitmapOne.copy(Bitmap.Config.RGB_565, true);
                bitmapTwo.eraseColor(Color.WHITE);
            } else if (bitmapOne == null) {
                return null;
            }

            // The output is as wide as both inputs together and as tall as the input with the
            // larger height-to-width ratio; for example, 100×129 and 100×120 give 200×129. The
            // second page is drawn starting at the first page's width, and the white fill covers
            // any gap under the shorter one.
            final float ratio = (float) bitmapOne.getHeight() / bitmapOne.getWidth();
            final float ratio2 = (float) bitmapTwo.getHeight() / bitmapTwo.getWidth();
            final Bitmap resultingBitmap = Bitmap.createBitmap(bitmapOne.getWidth() + bitmapTwo.getWidth(), ratio > ratio2 ? bitmapOne.getHeight() : bitmapTwo.getHeight(), Bitmap.Config.RGB_565);
            final Canvas canvas = new Canvas(resultingBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(bitmapOne, 0f, 0f, null);
            canvas.drawBitmap(bitmapTwo, bitmapOne.getWidth(), 0f, null);
            bitmapOne.recycle();
            bitmapTwo.recycle();
            return resultingBitmap;
        }
    }
}
