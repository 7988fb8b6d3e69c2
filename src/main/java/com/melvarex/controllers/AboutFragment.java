package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.melvarex.model.AppParameters;
import com.melvarex.vanlife.R;
import com.melvarex.views.plus.AboutView;

/**
 * Credits screen: the application logo, the editor's description and, if enabled, the signature of the developer.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AboutView aboutView = (AboutView) inflater.inflate(R.layout.about_layout, container, false);
        aboutView.setLogoUrl(AppParameters.ABOUT_VIEW_LOGO_URL);
        aboutView.setEditorText(AppParameters.ABOUT_VIEW_DESCRIPTION);
        if (AppParameters.IS_SIGNATURE_VISIBLE) {
            aboutView.setLabelIconUrl(AppParameters.ABOUT_VIEW_SIGNATURE_URL);
        } else {
            aboutView.hideDevelopedByTextView();
        }
        return aboutView;
    }
}
