/*
 * Downloads one remote image as a bitmap through Glide and saves it to a local file, so callers
 * can check for a fresh copy before fetching again. The constructor derives the file path once
 * from the URL and the chosen compression format. isImageDownloaded compares that file with the
 * timestamp, and loadImage starts the request. A successful load is compressed and written on the
 * application's executor, and a failure is passed to ImageRequestListener. Glide's memory and disk
 * caches are bypassed, so the written file is what keeps the image.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.webkit.URLUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.model.AppParameters;
import com.melvarex.vanlife.GenericMagDataHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ImageFetcher extends ContextWrapper {

	private final String imageURL;
	private final String imageFilePath;
	private final long imageTimestamp;
	private final Bitmap.CompressFormat compressFormat;

	public ImageFetcher(Context context, String url, long timestamp, Bitmap.CompressFormat compressFormat) {
		super(context);
		this.imageURL = url;
		this.imageTimestamp = timestamp;
		this.compressFormat = compressFormat;
		// The path is fixed here; a blank URL, or the literal "null", gives an empty path.
		this.imageFilePath = getImageFilePathFromURL(url, compressFormat);
	}

	public String getImageFilePath() {
		return imageFilePath;
	}

	/**
	 * Example: a URL whose last path segment is cover.jpeg, with PNG, becomes
	 * IMG_FILES_PATH/cover.png. Every format other than PNG gets ".jpg", WEBP included.
	 */
	public static String getImageFilePathFromURL(String url, Bitmap.CompressFormat compressFormat) {

		if (Utils.isEmptyString(url)) {
			return "";
		}

		String filename = URLUtil.guessFileName(url, null, null);
		int dotPos = filename.lastIndexOf('.');
		filename = filename.substring(0, dotPos)
				+ (compressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".jpg");
		return AppParameters.IMG_FILES_PATH + File.separator + filename;
	}

	/**
	 * True only when the file exists and its modification time, after the conversion below, is
	 * later than the constructor's timestamp, so a newer timestamp calls for a new download.
	 */
	public boolean isImageDownloaded() {
		File file = new File(imageFilePath);
		return file.exists() && TimeUnit.MICROSECONDS.toMillis(file.lastModified()) > imageTimestamp;
	}

	public void loadImage() {

		// Both width and height of the request are set to the screen's smallest width converted to
		// pixels.
		int size = Utils.convertDpToPx(getBaseContext(), getResources().getConfiguration().smallestScreenWidthDp);

		RequestBuilder<Bitmap> builder = Glide.with(getApplicationContext())
				.asBitmap()
				.load(imageURL);

		builder.listener(new RequestListener<Bitmap>() {

			@Override
			public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
				// The new listener has no spare URL or actions set, so at most it sends the
				// monitoring message. The target is null because that listener expects Drawable
				// targets.
				new ImageRequestListener(getBaseContext()).onLoadFailed(e, model, null, isFirstResource);
				return false;
			}

			// Writes on the executor so compression and file I/O run off this callback. The
			// application context must be a GenericMagDataHolder or the cast throws.
			@Override
			public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {

                ((GenericMagDataHolder) getApplicationContext()).getExecutor().execute(() -> {
                    File imgDirectory = new File(AppParameters.IMG_FILES_PATH);
                    // Creates the folder first; without it the FileOutputStream throws and the
                    // write is only logged.
                    if (!imgDirectory.exists()) {
                        imgDirectory.mkdirs();
                    }
                    File file = new File(imageFilePath);

                    try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))){
                        // Quality 100 applies to JPEG; PNG compression is lossless and ignores it.
                        resource.compress(compressFormat, 100, out);
                        out.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                });

				return false;
			}
		});

		// The timestamp signature makes a different timestamp a distinct request key for the same
		// URL.
		RequestOptions options = new RequestOptions()
				.signature(new TimestampGlideSignature(imageTimestamp))
				.override(size, size);
		// submit() keeps no target, so the listener above is the only consumer of the bitmap.
		builder.apply(options)
				.apply(RequestOptions.skipMemoryCacheOf(true))
				.apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
		.submit();
	}

}
