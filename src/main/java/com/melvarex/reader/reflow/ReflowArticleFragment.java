/*
 * Displays one reflow article as HTML in a ReflowArticleView. The article travels as JSON in the
 * fragment arguments and is rebuilt in onViewCreated. Its HTML is then read on a background task
 * from the host ReflowActivity's reflow directory and loaded on the UI thread at the current zoom.
 * The fragment listens on EventBus from onCreate to onDestroy, so zoom changes made in the
 * activity reach pages already created, and link taps open either the article's image gallery or a
 * browser.
 */
package com.melvarex.reader.reflow;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.model.ReflowArticle;
import com.melvarex.utils.GenericFileUtils;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowArticleFragment extends Fragment {

	private static final String ARTICLE_DATA = "articleData";
	private static final String ZOOM_FACTOR = "zoomFactor";

	private ReflowArticle reflowArticle;
	private ReflowArticleView reflowArticleView;
	private float zoomFactor;

	/**
	 * A tap on the fixed gallery URL opens the gallery dialog as a child fragment, and does
	 * nothing when the article has no images; every other URL goes to the browser.
	 */
	private final ReflowArticleView.ReflowArticleViewCallback reflowArticleViewCallback = url -> {
		if (TextUtils.equals(url, "http://melvarex.fake.launchgallery")) {
			if (reflowArticle.getAssociatedImages().size() > 0) {
				ReflowGalleryFragment reflowGalleryFragment = ReflowGalleryFragment
						.newInstance(reflowArticle.getAssociatedImages());
				reflowGalleryFragment.show(getChildFragmentManager(),
						"reflow_gallery_fragment");
			}
		} else {
			Utils.openWebPageInBrowser(requireContext(), url);
		}
	};

	/**
	 * The article is stored as a JSON string, not as the object, so the arguments can be saved and
	 * restored with the fragment.
	 */
	public static ReflowArticleFragment newInstance(float zoomFactor,
			ReflowArticle reflowArticle) {
		ReflowArticleFragment fragment = new ReflowArticleFragment();

		Bundle args = new Bundle();
		args.putString(ARTICLE_DATA, reflowArticle.parseToJSON().toString());
		args.putFloat(ZOOM_FACTOR, zoomFactor);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Paired with the unregister in onDestroy; until then zoom events reach this page even
		// while its view is gone.
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		reflowArticleView = (ReflowArticleView) inflater.inflate(
				R.layout.reflow_article_layout, container, false);
		reflowArticleView.setReflowArticleViewCallback(reflowArticleViewCallback);

		return reflowArticleView;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		String jsonArticle = requireArguments().getString(ARTICLE_DATA, "");
		// First creation uses the zoom passed in; after recreation the saved value, which includes
		// changes received by event.
		if (savedInstanceState == null) {
			zoomFactor = requireArguments().getFloat(ZOOM_FACTOR, 1);
		} else {
			zoomFactor = savedInstanceState.getFloat(ZOOM_FACTOR);
		}

		reflowArticle = new ReflowArticle();
		// On a parse failure the article stays empty and its id is used as it stands.
		try {
			reflowArticle.fillObjectFromJSON(new JSONObject(jsonArticle));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String articleId = reflowArticle.id;
		// The host must be a ReflowActivity, since the cast supplies the reflow directory.
		String reflowPath = ((ReflowActivity) requireActivity())
				.getReflowPath();

		// For id a12 these are reflow/html/a12_encrypt.html and reflow/html/a12.html; the base URL
		// ends in a slash so joined media paths land inside the reflow directory.
		final String encryptedHtmlPath = String
				.format("%s/html/%s_encrypt.html", reflowPath, articleId);
		final String htmlPath = String.format("%s/html/%s.html", reflowPath,
				articleId);
		final String baseUrl = String.format("file://%s/", reflowPath);

		// The encrypted file is decoded first; if the plain file also exists and is non-empty, its
		// text replaces that result. With neither, an empty page is loaded.
		Utils.executeTask(() -> {
            String htmlText = "";
            File encryptedHtmlFile = new File(encryptedHtmlPath);
            if (encryptedHtmlFile.exists()) {
                String content = GenericFileUtils.readFileFromExternalStorage(encryptedHtmlFile.getPath());
                if (!Utils.isEmptyString(content)) {
                    content = GenericFileUtils.decodeAndDecryptText(content);
                }
                if (!Utils.isEmptyString(content)) {
                    htmlText = formatMediaFilePaths(content, baseUrl);
                }
            }

            File htmlFile = new File(htmlPath);
            if (htmlFile.exists()) {
                String content = GenericFileUtils.readFileFromExternalStorage(htmlFile.getPath());
                if (!Utils.isEmptyString(content)) {
                    htmlText = formatMediaFilePaths(content, baseUrl);
                }
            }

            final String finalHtmlText = htmlText;
            // Loading and zoom are applied on the UI thread, in that order, after the text is
            // ready.
            reflowArticleView.post(() -> {
                reflowArticleView.loadDataToWebView(finalHtmlText);
                reflowArticleView.setZoomFactor(zoomFactor);
            });
        });
	}

	private String formatMediaFilePaths(String content, String baseUrl) {
		return content.replace("../", baseUrl);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putFloat(ZOOM_FACTOR, zoomFactor);
	}

	/**
	 * Delivered on the main thread because the handler changes the view; the value is kept for
	 * onSaveInstanceState.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onZoomChangedEvent(ZoomChangedEvent event) {
		zoomFactor = event.getZoomFactor();
		reflowArticleView.setZoomFactor(zoomFactor);
	}

	@Override
	public void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

}
