/*
 * Pages through a list of associated applications, one fragment per page, each showing an app's
 * label, description and icon and running the app's action when tapped. The pager reads the list
 * held by the outer adapter both for its page count and for each page. Each item is handed to a
 * new fragment as JSON text in the fragment's arguments. The fragment rebuilds the item from that
 * text once its view exists, fills the item view, and on a tap runs the item's action and sends an
 * analytics tag.
 */
package com.melvarex.adapters;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.AnalyticTag;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.vanlife.R;
import com.melvarex.views.overview.AssociatedApplicationsItemView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplicationsPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Set only through the setter, never in the constructor. Both getCount and getItem dereference
     * it, so it must be set before the pager first asks for its count.
     */
    private List<AssociatedApplication> associatedApplicationsList;

    public ApplicationsPagerAdapter(@NonNull FragmentManager fm) {
        // With this behavior only the page on screen reaches the resumed state; neighbouring pages
        // the pager keeps alive stop at started.
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void setAssociatedApplicationsList(List<AssociatedApplication> associatedApplicationsList) {
        this.associatedApplicationsList = associatedApplicationsList;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // A new fragment is built whenever the pager needs this page, so each page works on a copy
        // of the item carried in its arguments, not on the list entry itself.
        return AssociatedApplicationFragment.newInstance(associatedApplicationsList.get(position));
    }

    @Override
    public int getCount() {
        return associatedApplicationsList.size();
    }

    public static class AssociatedApplicationFragment extends Fragment {
        private static final String APPLICATION_DATA = "applicationData";

        private AssociatedApplicationsItemView associatedApplicationsItemView;
        private AssociatedApplication associatedApplication;

        public static AssociatedApplicationFragment newInstance(AssociatedApplication associatedApplication) {
            AssociatedApplicationFragment applicationFragment = new AssociatedApplicationFragment();
            Bundle bundle = new Bundle();
            // The framework recreates fragments through the no-argument constructor and restores
            // only their arguments, so the item travels as its JSON text rather than as a field.
            bundle.putString(APPLICATION_DATA, associatedApplication.parseToJSON().toString());
            applicationFragment.setArguments(bundle);
            return applicationFragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            associatedApplicationsItemView = (AssociatedApplicationsItemView) inflater.inflate(R.layout.overview_associated_applications_item, container, false);
            return associatedApplicationsItemView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            // The item is rebuilt each time the view is created, so the object and the view it
            // fills are always ready together.
            String associatedApplicationData = requireArguments().getString(APPLICATION_DATA);

            associatedApplication = new AssociatedApplication();

            try {
                associatedApplication.fillObjectFromJSON(new JSONObject(associatedApplicationData));
            } catch (JSONException e) {
                // A parse failure is only printed, and the steps below still run on the object as
                // it stands.
                e.printStackTrace();
            }

            AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter associatedApplicationsItemViewAdapter = new AssociatedApplicationsItemView.AssociatedApplicationsItemViewAdapter();
            associatedApplicationsItemViewAdapter.title = associatedApplication.label;
            associatedApplicationsItemViewAdapter.description = associatedApplication.description;
            associatedApplicationsItemViewAdapter.iconURL = associatedApplication.iconURL;
            // The spoken description joins the label and the description through a string
            // resource.
            associatedApplicationsItemViewAdapter.accessibilityDescription = getString(R.string.access_application_description, associatedApplication.label, associatedApplication.description);

            associatedApplicationsItemView.fillViewWithData(associatedApplicationsItemViewAdapter);

            associatedApplicationsItemView.setOnClickListener(onClickListener);
        }

        /**
         * The listener is built with the fragment but reads associatedApplication only when a tap
         * arrives, after onViewCreated has set it. requireContext throws if the fragment is
         * detached at that moment.
         */
        private final View.OnClickListener onClickListener = view -> {
            UIActionManager.performUIAction(requireContext(), associatedApplication.action);

            AnalyticTag analyticTag = AnalyticTag.newInstance("application_associ\u00e9e_ouverte");
            // The tag records the action's action_url parameter.
            analyticTag.addParameter("url", associatedApplication.action.getParameterValue("action_url"));
            AnalyticsManager.getAnalyticsManagerInstance().sendTag(analyticTag);
        };
    }
}
