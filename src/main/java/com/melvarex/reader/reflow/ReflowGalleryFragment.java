/*
 * Full-screen dialog that pages through an article's images with a ViewPager2, showing a caption
 * and an n/total counter. newInstance serialises each AssociatedImage to a JSON string in the
 * arguments. onViewCreated parses those strings back and builds a ReflowGalleryAdapter. The
 * adapter creates one GalleryItemFragment per image, with its file path built from the activity's
 * reflow path. Page changes and the back button arrive through reflowGalleryViewCallback.
 * onCreateDialog, onPause and onResume switch the window animation so the slide is not shown on
 * entry. show and dismiss both allow state loss.
 */
package com.melvarex.reader.reflow;

import android.app.Dialog;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.melvarex.helpers.AnalyticsManager;
import com.melvarex.model.ReflowArticle.AssociatedImage;
import com.melvarex.vanlife.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReflowGalleryFragment extends AppCompatDialogFragment {

    /**
     * Argument key under which newInstance stores the images and parseImagesData reads them back.
     */
    private static final String IMAGES_DATA = "imagesData";

    private List<AssociatedImage> associatedImagesList;

    private ReflowGalleryView reflowGalleryView;

    public ReflowGalleryFragment() {
    }

    public static ReflowGalleryFragment newInstance(@NonNull List<AssociatedImage> associatedImageList) {
        final ReflowGalleryFragment galleryFragment = new ReflowGalleryFragment();

        final ArrayList<String> imagesDataList = new ArrayList<>();
        for (AssociatedImage associatedImage : associatedImageList) {
            // Images travel as JSON strings so they fit a string ArrayList in the Bundle and
            // survive fragment recreation, which uses the no-argument constructor and keeps the
            // arguments.
            JSONObject jsonObject = associatedImage.parseToJSON();
            imagesDataList.add(jsonObject.toString());
        }

        final Bundle bundle = new Bundle();
        bundle.putStringArrayList(IMAGES_DATA, imagesDataList);
        galleryFragment.setArguments(bundle);

        return galleryFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No frame plus the full-screen theme makes the dialog cover the whole window.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.FullScreenDialogTheme);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        reflowGalleryView = (ReflowGalleryView) inflater.inflate(R.layout.reflow_gallery_layout, container);
        return reflowGalleryView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        reflowGalleryView.setReflowGalleryViewCallback(reflowGalleryViewCallback);

        // fetch data
        final ReflowActivity reflowActivity = (ReflowActivity) requireActivity();
        // Root folder from the activity; the adapter appends img and the image name to it.
        final String reflowPath = reflowActivity.getReflowPath();
        associatedImagesList = new ArrayList<>();

        // Must run before the adapter is built, because the adapter keeps this list by reference
        // and takes its item count from the list's size.
        parseImagesData();

        // init view with the parsed data
        final ReflowGalleryAdapter reflowGalleryAdapter = new ReflowGalleryAdapter(this);
        reflowGalleryAdapter.setReflowPath(reflowPath);
        reflowGalleryAdapter.setAssociatedImagesList(associatedImagesList);

        reflowGalleryView.getViewPager().setAdapter(reflowGalleryAdapter);
    }

    private void parseImagesData() {
        final Bundle bundle = requireArguments();
        // Expects the arguments written by newInstance; getStringArrayList returns null when the
        // key is absent.
        final ArrayList<String> imagesDataList = bundle.getStringArrayList(IMAGES_DATA);

        for (String imageData : imagesDataList) {

            AssociatedImage associatedImage = new AssociatedImage();
            try {
                associatedImage.fillObjectFromJSON(new JSONObject(imageData));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            associatedImagesList.add(associatedImage);
        }
    }

    private void changePageNumberLabelWithPosition(final int position) {
        // The position is zero-based, so page index 2 of 5 images shows 3/5.
        reflowGalleryView.setPageNumberLabel(String.format(Locale.getDefault(), "%d/%d", position + 1, associatedImagesList.size()));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sets the slide animation as the starting value; onPause and onResume later switch it off
        // and back on.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Make sure that we cannot see the slide right animation when dismissing the dialog
        requireDialog().getWindow().setWindowAnimations(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a view there is nothing to post the delayed call on.
        if (getView() == null) {
            return;
        }

        // Make sure that we don't see the slide left animation when entering the dialog, but we do see the slide right when leaving
        requireView().postDelayed(() -> {
            // The dialog can be gone by the time the 500 ms delay ends, and requireDialog would
            // then throw IllegalStateException.
            if (getDialog() != null) {
                requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimationSlide);
            }
        }, 500); // Millis
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // Instead of the default show, this adds the fragment with commitAllowingStateLoss, so
        // showing after the host has saved its state does not throw; any IllegalStateException
        // still raised is reported to analytics rather than crashing.
        try {
            FragmentTransaction ft = manager.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            AnalyticsManager.getAnalyticsManagerInstance().reportException(e);
        }
    }

    /* ---------------------------------- */
    /* Gallery View callback interface */
    /* ---------------------------------- */
    private final ReflowGalleryView.ReflowGalleryViewCallback reflowGalleryViewCallback = new ReflowGalleryView.ReflowGalleryViewCallback() {
        @Override
        public void onGalleryPageChanged(int newPageIndex) {
            changePageNumberLabelWithPosition(newPageIndex);
        }

        @Override
        public void onBackButtonClicked() {
            // Dismisses with state loss allowed, matching how show commits.
            dismissAllowingStateLoss();
        }
    };

    private static class ReflowGalleryAdapter extends FragmentStateAdapter {

        private String reflowPath;
        private List<AssociatedImage> associatedImagesList;

        public ReflowGalleryAdapter(@NonNull Fragment fragment) {
            super(fragment);
        }

        public void setReflowPath(String reflowPath) {
            this.reflowPath = reflowPath;
        }

        public void setAssociatedImagesList(List<AssociatedImage> associatedImagesList) {
            this.associatedImagesList = associatedImagesList;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            Fragment galleryItemFragment = new GalleryItemFragment();
            // Each position gets a new fragment whose inputs live in its arguments; an image named
            // photo1.jpg under root gives the path root/img/photo1.jpg.
            final Bundle bundle = new Bundle();
            // pass gallery item path as parameter
            bundle.putString(GalleryItemFragment.IMG_PATH, String.format("%s/img/%s", reflowPath, associatedImagesList.get(position).imageName));
            bundle.putString(GalleryItemFragment.IMG_CAPTION, associatedImagesList.get(position).imageCaption);
            galleryItemFragment.setArguments(bundle);

            return galleryItemFragment;
        }

        @Override
        public int getItemCount() {
            // Valid only after setAssociatedImagesList, which onViewCreated calls before setting
            // the adapter on the pager.
            return associatedImagesList.size();
        }
    }

    public static class GalleryItemFragment extends Fragment {

        /**
         * Private, yet the enclosing class's adapter can use these keys, because Java lets code in
         * the same top-level class reach private members.
         */
        private static final String IMG_PATH = "imgPath";
        private static final String IMG_CAPTION = "imgCaption";

        private ReflowGalleryItemView reflowGalleryItemView;

        public GalleryItemFragment() {

        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            reflowGalleryItemView = (ReflowGalleryItemView) inflater.inflate(R.layout.reflow_gallery_item_layout, container, false);
            return reflowGalleryItemView;
        }

        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            final ReflowGalleryItemView.ReflowGalleryItemViewAdapter reflowGalleryItemViewAdapter = new ReflowGalleryItemView.ReflowGalleryItemViewAdapter();
            // Empty-string defaults mean fillViewWithData never gets null; an empty caption hides
            // the caption view.
            reflowGalleryItemViewAdapter.imageFilePath = requireArguments().getString(IMG_PATH, "");
            reflowGalleryItemViewAdapter.caption = requireArguments().getString(IMG_CAPTION, "");

            reflowGalleryItemView.fillViewWithData(reflowGalleryItemViewAdapter);
        }
    }
}
