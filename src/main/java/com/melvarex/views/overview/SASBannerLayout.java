/*
 * Hosts an ad banner view that is created and driven only through reflection, so nothing here
 * refers to the ad library's types directly, and a library that cannot be found shows up as caught
 * exceptions. initView builds the banner with a loader view and hides this layout if the banner
 * cannot be created. fillViewWithData then sets a placement, a refresh interval and a proxy
 * listener before loading an ad. onMeasure sizes the banner from the library's optimal height,
 * falling back to 50 dp, and onDetachedFromWindow asks the banner to destroy itself.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.os.HandlerCompat;

import com.melvarex.utils.Utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SASBannerLayout extends ViewGroup
{
	private final static String SAS_BANNER_CLASS_NAME = "com.smartadserver.android.library.ui.SASBannerView";
	private final static String SAS_LOADER_VIEW_CLASS_NAME = "com.smartadserver.android.library.ui.SASRotatingImageLoader";
	private final static String SAS_AD_PLACEMENT_CLASS_NAME = "com.smartadserver.android.library.model.SASAdPlacement";
	private final static String SAS_BANNER_LISTENER_CLASS_NAME = "com.smartadserver.android.library.ui.SASBannerView$BannerListener";

	private View sasBannerView;
	/**
	 * Stays 0 until the library reports an optimal height above 5 px; onMeasure treats 0 as no
	 * value.
	 */
	private int bannerOptimalHeight;

	public SASBannerLayout(@NonNull Context context)
	{
		super(context);

		initView();
	}

	public SASBannerLayout(@NonNull Context context, @Nullable AttributeSet attrs)
	{
		super(context, attrs);

		initView();
	}

	public SASBannerLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		initView();
	}

	@SuppressWarnings("unchecked")
	private void initView()
	{
		try
		{
			Class sasBannerView_class = Class.forName(SAS_BANNER_CLASS_NAME);

			sasBannerView = (View)sasBannerView_class.getConstructor(new Class[] { Context.class }).newInstance(getContext());

			Class sasLoaderView_class = Class.forName(SAS_LOADER_VIEW_CLASS_NAME);
			View sasImageLoadView = (View)sasLoaderView_class.getConstructor(new Class[] { Context.class }).newInstance(getContext());

			Method setLoaderViewMethod = sasBannerView_class.getMethod("setLoaderView", new Class[] { View.class });
			setLoaderViewMethod.invoke(sasBannerView, new Object[] { sasImageLoadView });
		}
		catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException exception)
		{
			exception.printStackTrace();
		}


		// sasBannerView is null only when the banner class or its constructor fails, and the
		// layout then hides itself. If the banner is built but attaching the loader fails, the
		// banner is still added, without a loader.
		if (sasBannerView == null) // The ad library is not available
		{
			setVisibility(GONE);
		}
		else
		{
			addView(sasBannerView);
		}
	}

	public void fillViewWithData(long siteId, String pageId, long formatId)
	{
		try
		{
			// Every library type and method is looked up by name on each call; a failing lookup or
			// call is printed and ends setup at that step, so later steps such as loadAd are
			// skipped.
			Class sasAdPlacement_class = Class.forName(SAS_AD_PLACEMENT_CLASS_NAME);

			Object sasAdPlacement_object = sasAdPlacement_class.getConstructor(new Class[] { long.class, String.class, long.class, String.class }).newInstance(siteId, pageId, formatId, "");

			Class sasBannerView_class = Class.forName(SAS_BANNER_CLASS_NAME);

			Method setRefreshIntervalMethod = sasBannerView_class.getMethod("setRefreshInterval", new Class[] { int.class });
			setRefreshIntervalMethod.invoke(sasBannerView, new Object[] { 30 });

			// Set the banner listener
			ClassLoader classLoader = sasBannerView_class.getClassLoader();
			Class sasBannerListener_class = Class.forName(SAS_BANNER_LISTENER_CLASS_NAME);

			// The listener interface is known only by name, so a dynamic proxy implements it,
			// created with the banner class's loader so the interface resolves there; every
			// listener call goes to invocationHandler.
			Object proxy = Proxy.newProxyInstance(classLoader, new Class[] { sasBannerListener_class }, invocationHandler);

			Method setBannerListener = sasBannerView_class.getMethod("setBannerListener", new Class[] { sasBannerListener_class });
			setBannerListener.invoke(sasBannerView, new Object[] { sasBannerListener_class.cast(proxy) });

			// Load the ad
			Method loadAdMethod = sasBannerView_class.getMethod("loadAd", new Class[] { sasAdPlacement_class });
			loadAdMethod.invoke(sasBannerView, new Object[] { sasAdPlacement_class.cast(sasAdPlacement_object) });
		}
		catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException | InstantiationException exception)
		{
			exception.printStackTrace();
		}
	}

	private void computeBannerOptimalHeight()
	{
		// Get the ad mediation optimal height
		try
		{
			Class sasBannerView_class = Class.forName(SAS_BANNER_CLASS_NAME);

			Method getOptimalHeightMethod = sasBannerView_class.getMethod("getOptimalHeight");
			// The reflective result is unboxed to int; a value of 5 or below is ignored, and the
			// earlier height is kept.
			int bannerOptimalHeight = (int)getOptimalHeightMethod.invoke(sasBannerView);

			if (bannerOptimalHeight > 5)
				this.bannerOptimalHeight = bannerOptimalHeight;
		}
		catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException exception)
		{
			exception.printStackTrace();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = Utils.convertDpToPx(getContext(), 50);

		// The width follows the offered size in every case. The height is the library's optimal
		// height when known, otherwise 50 dp, and then the banner's own measured height. For
		// example, an optimal height of 3 is ignored, so the banner is measured 50 dp tall.
		if (sasBannerView != null && getVisibility() == VISIBLE)
		{
			computeBannerOptimalHeight();

			height = (bannerOptimalHeight > 0) ? bannerOptimalHeight : height;

			sasBannerView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

			height = sasBannerView.getMeasuredHeight();
		}

		setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// The banner is placed at the top-left at its measured size; nothing is laid out when
		// there is no banner or this layout is hidden.
		if (sasBannerView != null && getVisibility() == VISIBLE)
		{
			sasBannerView.layout(0, 0, sasBannerView.getMeasuredWidth(), sasBannerView.getMeasuredHeight());
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Handle any ads termination
		try
		{
			// The banner class is looked up by name again; when the ad library classes cannot be
			// found, that lookup fails first, the exception is only printed, and the parent's
			// detach still runs.
			Class sasBannerView_class = Class.forName(SAS_BANNER_CLASS_NAME);
			Method onDestroyMethod = sasBannerView_class.getMethod("onDestroy");

			onDestroyMethod.invoke(sasBannerView);
		}
		catch (ClassNotFoundException | InvocationTargetException | IllegalAccessException | NoSuchMethodException exception)
		{
			exception.printStackTrace();
		}

		super.onDetachedFromWindow();
	}

	private final InvocationHandler invocationHandler = (bannerViewProxy, method, args) ->
	{
		// Only onBannerAdFailedToLoad triggers an action: the layout is hidden through the main
		// looper, so the view change runs on the UI thread whichever thread the library calls
		// from.
		if (method.getName().equals("onBannerAdFailedToLoad"))
		{
			HandlerCompat.createAsync(Looper.getMainLooper()).post(() ->
			{
				setVisibility(GONE);
			});
		}

		return bannerViewProxy;
	};
}
