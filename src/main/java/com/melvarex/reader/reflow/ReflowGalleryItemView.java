/*
 * Displays one gallery image from a local file, together with an optional caption. onFinishInflate
 * looks up both children. fillViewWithData then sets or hides the caption and loads the image
 * through Glide with memory and disk caching turned off, so each bind reads the file afresh.
 */
package com.melvarex.reader.reflow;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.vanlife.R;

import java.io.File;

public class ReflowGalleryItemView extends RelativeLayout {

    private ImageView imageView;
    private TextView captionTextView;

    public ReflowGalleryItemView(Context context) {
        super(context);
    }

    public ReflowGalleryItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReflowGalleryItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        imageView = findViewById(R.id.image_view);
        captionTextView = findViewById(R.id.caption_text_view);
    }

    public void fillViewWithData(@NonNull ReflowGalleryItemViewAdapter reflowGalleryItemViewAdapter) {
        // TextUtils.isEmpty treats both null and an empty string as no caption, and either one
        // hides the caption view.
        if (TextUtils.isEmpty(reflowGalleryItemViewAdapter.caption)) {
            captionTextView.setVisibility(GONE);
        } else {
            captionTextView.setVisibility(VISIBLE);
            captionTextView.setText(reflowGalleryItemViewAdapter.caption);
        }
        // Posted so the load starts after this view's queued layout work; giving Glide the
        // application context ties the request to the application's lifecycle rather than to the
        // hosting activity's.
        post(() -> {
            Glide.with(getContext().getApplicationContext())
                    .load(new File(reflowGalleryItemViewAdapter.imageFilePath))
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                    .into(imageView);
        });
    }

    /**
     * Plain holder for what fillViewWithData shows, filled from the fragment's arguments.
     */
    public static class ReflowGalleryItemViewAdapter {

        public String caption;
        public String imageFilePath;
    }
}
