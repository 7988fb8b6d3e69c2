/*
 * Renders one rectangular zone of a document page into an ImageView off the main thread. The zone
 * is given as fractions of the page, so the same PlacementZone is applied first to the page's
 * cached thumbnail and then to the full page drawn by the PDF core. The thumbnail crop is
 * published as progress for a quick preview, and the rendered result replaces it. The ImageView is
 * held weakly, and a null bitmap or a collected view is skipped.
 */
package com.melvarex.viewer.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.widget.ImageView;

import com.melvarex.viewer.controller.ReaderDataHolder;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.viewer.core.AsyncTask;
import com.melvarex.viewer.core.PDFCore;
import com.melvarex.viewer.model.PlacementZone;

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapExtractor extends AsyncTask<Void, Bitmap, Bitmap> {

    private final int pageNumber;
    private final PlacementZone placementZone;
    /**
     * Held weakly so the task does not keep a closed view alive; the view may be gone by the time
     * results arrive.
     */
    private final WeakReference<ImageView> imageViewReference;
    private final PDFCore core;

    public BitmapExtractor(ImageView imageViewIn, PlacementZone placementZone, int pageNumber) {
        this.placementZone = placementZone;
        imageViewReference = new WeakReference<>(imageViewIn);
        this.pageNumber = pageNumber;
        core = ReaderDataHolder.getReaderDataHolder().getMuPDFCore();
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        // we first start by trying to extract bitmap from the thumbnail if it exists
        publishProgress(extractEquivalentZoneFromThumbnail());

        PointF pageSize = core.getSinglePageSize(pageNumber);

        // we then get the actual size of the original page
        final int totalPageWidth = (int) pageSize.x;
        final int totalPageHeight = (int) pageSize.y;

        // we extract the needed zone to show and get its corresponding origin (top left of zone) coordinates
        int zoneOriginX = Math.round(totalPageWidth * placementZone.originXFactor);
        // Example: a 600 x 800 page with origin factors 0.5 and 0.25 gives an origin at (300,
        // 200).
        int zoneOriginY = Math.round(pageSize.y * placementZone.originYFactor);
        int zoneWidth = Math.round(totalPageWidth * placementZone.widthFactor);
        int zoneHeight = Math.round(pageSize.y * placementZone.heightFactor);
        // Bitmap.createBitmap rejects zero sizes, so a zone too thin to round to a whole pixel is
        // widened to 1.
        if (zoneWidth == 0) zoneWidth = 1;
        if (zoneHeight == 0) zoneHeight = 1;

        //draw the page
        Bitmap mBitmap = Bitmap.createBitmap(zoneWidth, zoneHeight, Bitmap.Config.ARGB_8888);
        // The full page size is passed together with the zone's origin and size, so the small
        // bitmap receives just that patch at the page's own scale.
        core.drawPage(mBitmap, pageNumber, totalPageWidth, totalPageHeight, zoneOriginX, zoneOriginY, zoneWidth, zoneHeight, core.new Cookie());
        return mBitmap;
    }

    private Bitmap extractEquivalentZoneFromThumbnail() {
        final ReaderDataHolder readerDataHolder = ReaderDataHolder.getReaderDataHolder();
        String thumbnailPath = readerDataHolder.getThumbnailPathAtIndex(pageNumber);

        File file = new File(thumbnailPath);
        boolean isExist = file.exists();
        boolean isReadable = file.canRead();
        final boolean doWeHaveAThumbnailToUse = isExist && isReadable;
        if (doWeHaveAThumbnailToUse) {
            // thumbnails are stored encrypted
            final byte[] thumbnailBytes = GenericFileUtils.readEncryptedBytesFromFile(file);
            Bitmap sourceThumbnailBitmap = BitmapFactory.decodeByteArray(thumbnailBytes, 0, thumbnailBytes.length);
            // decodeByteArray returns null for bytes it cannot decode, and in that case no preview
            // is shown.
            if (sourceThumbnailBitmap == null) return null;

            // extract corresponding zone to the ratios from the thumbnail
            int zoneOriginX = Math.round(sourceThumbnailBitmap.getWidth() * placementZone.originXFactor);
            int zoneOriginY = Math.round(sourceThumbnailBitmap.getHeight() * placementZone.originYFactor);
            // Clamped to the thumbnail's edge: on a thumbnail 200 px wide, an origin factor of 0.9
            // and a width factor of 0.2 give origin 180 and width min(40, 20) = 20.
            int zoneWidth = Math.min(Math.round(sourceThumbnailBitmap.getWidth() * placementZone.widthFactor), sourceThumbnailBitmap.getWidth() - zoneOriginX);
            int zoneHeight = Math.min(Math.round(sourceThumbnailBitmap.getHeight() * placementZone.heightFactor), sourceThumbnailBitmap.getHeight() - zoneOriginY);
            // A zone that starts at or past the edge clamps to zero or less, which createBitmap
            // would reject.
            if (zoneWidth <= 0 || zoneHeight <= 0) return null;
            return Bitmap.createBitmap(sourceThumbnailBitmap, zoneOriginX, zoneOriginY, zoneWidth, zoneHeight);
        } else {
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Bitmap... values) {
        if (values != null) {
            // The thumbnail step may publish null; setImageViewWithResultBitmap ignores it and
            // leaves the view as it was.
            setImageViewWithResultBitmap(values[0]);
        }
    }

    @Override
    protected void onPostExecute(Bitmap resultBitmap) {
        setImageViewWithResultBitmap(resultBitmap);
    }

    private void setImageViewWithResultBitmap(Bitmap resultBitmap) {
        if (resultBitmap != null && imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                imageView.setImageBitmap(resultBitmap);
            }
        }
    }

}
