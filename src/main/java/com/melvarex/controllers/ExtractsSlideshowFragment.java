/*
 * Shows a frameless full-screen dialog that pages through a list of extracts, one page per
 * extract. newInstance turns each extract into a JSON string and stores the strings in the
 * arguments, and onCreate parses them back into extractList. onCreateView finds the pager, and
 * onViewCreated then attaches an adapter that reads that same list. Each page fragment carries its
 * own extract as JSON and rebuilds it in onViewCreated before loading the thumbnail and extract
 * URLs into its page view.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.melvarex.model.JSONParcelable;
import com.melvarex.vanlife.R;
import com.melvarex.views.cover.ExtractPageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtractsSlideshowFragment extends AppCompatDialogFragment {
    /**
     * Argument key holding the JSON strings, one per extract, in list order.
     */
    private static final String EXTRACTS_LIST = "extracts_list";

    private ViewPager viewPager;
    private List<IssueExtract> extractList;

    public static ExtractsSlideshowFragment newInstance(List<IssueExtract> extractList) {

        ExtractsSlideshowFragment fragment = new ExtractsSlideshowFragment();
        Bundle args = new Bundle();

        ArrayList<String> jsonList = new ArrayList<>();
        for(IssueExtract extract : extractList) {
            // putOpt skips null values, so an extract with a null URL gets no key here and reads
            // back as "" through optString.
            jsonList.add(extract.parseToJSON().toString());
        }
        args.putStringArrayList(EXTRACTS_LIST, jsonList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);

        // This must run before onViewCreated, which hands extractList to the pager adapter.
        parseExtractList();
    }

    private void parseExtractList() {
        extractList = new ArrayList<>();
        ArrayList<String> argList = null;

        // A fragment created without newInstance has no arguments and ends up with an empty list
        // and zero pages.
        if(getArguments() != null) {
            argList = requireArguments().getStringArrayList(EXTRACTS_LIST);
        }

        if(argList == null) {
            argList = new ArrayList<>();
        }

        // If a string fails to parse, an extract with null URLs is still added, so the page count
        // always equals the number of stored strings.
        for(String jsonString : argList) {
            IssueExtract extract = new IssueExtract();
            JSONObject jsonExtract = null;
            try {
                jsonExtract = new JSONObject(jsonString);
                extract.fillObjectFromJSON(jsonExtract);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            extractList.add(extract);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.extracts_layout, container);

        viewPager = viewGroup.findViewById(R.id.view_pager);

        return viewGroup;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ExtractsViewPagerAdapter adapter = new ExtractsViewPagerAdapter(getChildFragmentManager());
        // The list is set before setAdapter because the pager calls getCount right away and would
        // fail on a null list.
        adapter.setPageExtractList(extractList);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private static class ExtractsViewPagerAdapter extends FragmentStatePagerAdapter {
        private List<IssueExtract> pageExtractList;

        public ExtractsViewPagerAdapter(FragmentManager fm) {
            // Only the visible page is resumed. Pages that scroll away are destroyed, and their
            // saved state is kept.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Stores the caller's list reference, so getItem and getCount follow that list directly.
         */
        public void setPageExtractList(List<IssueExtract> list) {
            pageExtractList = list;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Each page gets a new fragment built from the extract at that index.
            return ExtractFragment.newInstance(pageExtractList.get(position));
        }

        @Override
        public int getCount() {
            return pageExtractList.size();
        }
    }

    public static class ExtractFragment extends Fragment {
        private static final String EXTRACT_DATA = "extractData";
        private ExtractPageView extractPageView;

        public static ExtractFragment newInstance(IssueExtract extract) {
            ExtractFragment fragment = new ExtractFragment();
            Bundle args = new Bundle();
            // The extract travels as a JSON string so the page can rebuild it from its own
            // arguments after recreation.
            args.putString(EXTRACT_DATA, extract.parseToJSON().toString());
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            extractPageView = (ExtractPageView) inflater.inflate(R.layout.extract_page_layout, container, false);
            return extractPageView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            // The extract is rebuilt every time the view is created. A parse failure leaves both
            // URLs null.
            String jsonExtract = requireArguments().getString(EXTRACT_DATA);
            IssueExtract extract = new IssueExtract();
            try {
                extract.fillObjectFromJSON(new JSONObject(jsonExtract));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            extractPageView.loadCover(extract.thumbUrl, extract.extractUrl);
        }
    }

    public static class IssueExtract implements JSONParcelable {
        private String extractUrl;
        private String thumbUrl;

        public IssueExtract() {}

        public IssueExtract(String extractUrl, String thumbUrl) {
            this.extractUrl = extractUrl;
            this.thumbUrl = thumbUrl;
        }

        @Override
        public void fillObjectFromJSON(JSONObject jsonObject) {
            // optString gives "" for a missing key, so a page always receives strings after a
            // successful parse.
            extractUrl = jsonObject.optString("extractUrl");
            thumbUrl = jsonObject.optString("thumbUrl");
        }

        @Override
        public JSONObject parseToJSON() {
            JSONObject jsonObject = new JSONObject();
            // putOpt declares JSONException, which here is only printed; the object built so far
            // is still returned.
            try {
                jsonObject.putOpt("extractUrl", extractUrl);
                jsonObject.putOpt("thumbUrl", thumbUrl);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }
}
