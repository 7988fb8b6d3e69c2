/*
 * A Glide listener for Drawable loads, set up through chainable with* setters, that runs optional
 * success and failure actions. When the first resource fails with a FileNotFoundException while a
 * network is reachable, it sends a monitoring message and, if a spare URL is set, loads that URL
 * into the given ImageView. The spare load is posted to the main looper and carries the same
 * timestamp signature. Both callbacks return false, so Glide still updates the target itself.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.os.HandlerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.melvarex.actions.MonitoringManager;
import com.melvarex.vanlife.R;

import java.io.FileNotFoundException;

public class ImageRequestListener extends ContextWrapper implements RequestListener<Drawable> {

	private Runnable onSuccessAction;
	private Runnable onFailureAction;
	private String imageSpareUrl;
	private ImageView imageView;
	/**
	 * Defaults to 0 when withImageTimestamp is never called.
	 */
	private long imageTimestamp;

	public ImageRequestListener(Context context) {
		super(context);
	}

	public ImageRequestListener withImageSpareUrl(String imageSpareUrl) {
		this.imageSpareUrl = imageSpareUrl;
		return this;
	}

	public ImageRequestListener withImageView(ImageView imageView) {
		this.imageView = imageView;
		return this;
	}

	public ImageRequestListener withImageTimestamp(long imageTimestamp) {
		this.imageTimestamp = imageTimestamp;
		return this;
	}

	public ImageRequestListener withOnSuccessAction(Runnable onSuccessAction) {
		this.onSuccessAction = onSuccessAction;
		return this;
	}

	public ImageRequestListener withOnFailureAction(Runnable onFailureAction) {
		this.onFailureAction = onFailureAction;
		return this;
	}

	@Override
	public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
		if (onSuccessAction != null) {
			onSuccessAction.run();
		}
		return false;
	}

	@Override
	public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

		// Failures reported with isFirstResource false return here, skipping both monitoring and
		// the failure action.
		if (!isFirstResource) {
			return false;
		}

		// Offline failures, or a null exception, skip monitoring and go straight to the failure
		// action.
		if (e != null && Utils.isNetworkReachable(getApplicationContext())) {

			for (Throwable rootCause : e.getRootCauses()) {
				if (rootCause instanceof FileNotFoundException) {
					MonitoringManager.sendMonitoringMessage(getApplicationContext(), MonitoringManager.MonitoringActionType.IMAGE_UNREACHABLE_ERROR, model.toString());
					if (!Utils.isEmptyString(imageSpareUrl)) {
						loadSpareImage();
					}
					// Stops at the first match, so one failure sends one message and starts at
					// most one spare load.
					break;
				}
			}
		}
		// Runs even when a spare load was just started.
		if (onFailureAction != null) {
			onFailureAction.run();
		}
		return false;
	}

	/**
	 * Posted to the main looper because into(ImageView) has to run on the main thread.
	 * withImageView must have been called first. This load has no listener, so a failure of the
	 * spare URL is not reported.
	 */
	private void loadSpareImage() {

		HandlerCompat.createAsync(Looper.getMainLooper())
				.post(() -> {

					RequestBuilder<Drawable> builder = Glide.with(getApplicationContext())
							.load(imageSpareUrl);

					RequestOptions options = new RequestOptions()
							.placeholder(R.drawable.cover_placeholder)
							.signature(new TimestampGlideSignature(imageTimestamp));

					builder.apply(options)
							.into(imageView);
				});
	}
}
