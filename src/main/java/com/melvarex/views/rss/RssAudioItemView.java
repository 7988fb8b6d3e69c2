/*
 * Card for one audio feed entry: it binds an RssAudioItemViewAdapter's fields to its child views,
 * lays them out by hand and turns taps on the play button into play or pause callbacks.
 * onFinishInflate must run first, since it looks up every child and wires the click listener.
 * fillViewWithData then stores the adapter and the callback that the click listener reads.
 * onMeasure sizes each child from the card width and derives the card height, and onLayout places
 * the children from those measured sizes, so the two methods must agree on margins.
 */
package com.melvarex.views.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.melvarex.utils.ImageRequestListener;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;
import com.google.android.material.card.MaterialCardView;

import java.lang.ref.WeakReference;

public class RssAudioItemView extends MaterialCardView {

    private TextView titleTextView;
    private TextView subTitleTextView;
    private ImageView thumbImageView;
    private ImageView lockerImageView;
    private ImageView playImageView;
    private ImageView podcastImageView;
    private TextView durationTextView;
    private TextView timeTextView;

    /**
     * Last bound data, null until fillViewWithData runs; the click listener reads it to choose
     * between play and pause.
     */
    private RssAudioItemViewAdapter rssAudioItemViewAdapter;

    /**
     * Held weakly so this card does not keep the callback owner alive; once it is collected, or if
     * none was given, taps are ignored.
     */
    private WeakReference<RssAudioItemViewCallback> rssAudioItemViewCallbackWeakReference;

    /**
     * Both methods receive the row position parsed from this card's view tag, not an index
     * computed here.
     */
    public interface RssAudioItemViewCallback {
        void onPlayButtonClicked(int position);
        void onPauseButtonClicked(int position);
    }

    /**
     * Adds the audio fields to the shared feed item data; isPlaying selects both the button icon
     * and which callback a tap fires.
     */
    public static class RssAudioItemViewAdapter extends RssFeedItemViewAdapter {

        public String subTitle;
        public boolean isPlaying;
        public String duration;
        public RssAudioItemViewCallback rssAudioItemViewCallback;

    }

    public RssAudioItemView(Context context) {
        super(context);
    }

    public RssAudioItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RssAudioItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.titleTextView = (TextView) findViewById(R.id.title_text_view);
        this.subTitleTextView = (TextView) findViewById(R.id.subtitle_text_view);
        this.thumbImageView = (ImageView) findViewById(R.id.thumb_image_view);
        this.lockerImageView = (ImageView) findViewById(R.id.locker_image_view);
        this.playImageView = (ImageView) findViewById(R.id.play_image_view);
        this.playImageView.setOnClickListener(onClickListener);
        this.podcastImageView = (ImageView) findViewById(R.id.podcast_image_view);
        this.durationTextView = (TextView) findViewById(R.id.duration_text_view);
        this.timeTextView = (TextView) findViewById(R.id.time_text_view);
        // Starts with an empty reference so the click listener's null check works before any data
        // is bound.
        this.rssAudioItemViewCallbackWeakReference = new WeakReference<>(null);
    }

    public void fillViewWithData(RssAudioItemViewAdapter rssAudioItemViewAdapter) {
        this.rssAudioItemViewAdapter = rssAudioItemViewAdapter;
        this.titleTextView.setText(rssAudioItemViewAdapter.title);
        this.subTitleTextView.setText(rssAudioItemViewAdapter.subTitle);
        // The load is posted so it runs after the current pass, when the thumbnail normally has
        // measured sizes to pass to override; before its first measure both would be zero. Using
        // the application context ties the request to the application lifecycle rather than to a
        // screen.
        post(() ->
                Glide.with(getContext().getApplicationContext()).load(rssAudioItemViewAdapter.imageUrl)
                        .listener(new ImageRequestListener(getContext()))
                        .apply(new RequestOptions().placeholder(R.drawable.square_placeholder).override(thumbImageView.getMeasuredWidth(), thumbImageView.getMeasuredHeight()))
                        .into(thumbImageView)
        );
        if (rssAudioItemViewAdapter.isLockVisible) {
            this.lockerImageView.setVisibility(VISIBLE);
        } else {
            this.lockerImageView.setVisibility(GONE);
        }
        // The icon shows the bound state only; a tap does not flip it, so the other icon appears
        // once fillViewWithData is called again with an updated isPlaying.
        if (rssAudioItemViewAdapter.isPlaying) {
            this.playImageView.setImageResource(R.drawable.ic_rss_media_pause);
        } else {
            this.playImageView.setImageResource(R.drawable.ic_rss_media_play);
        }
        this.durationTextView.setText(rssAudioItemViewAdapter.duration);
        this.timeTextView.setText(rssAudioItemViewAdapter.time);
        // Replaces any callback from an earlier binding, so a recycled card always reports to the
        // latest adapter's callback.
        this.rssAudioItemViewCallbackWeakReference = new WeakReference<>(rssAudioItemViewAdapter.rssAudioItemViewCallback);
    }

    /**
     * The position sent to the callback comes from this card's tag under view_tag_key, which must
     * be set to an integer as text before the first tap, otherwise parsing it throws.
     */
    private final OnClickListener onClickListener = view -> {
        // Returns early when no callback is bound; this also covers taps before fillViewWithData,
        // when the adapter field is still null.
        if (this.rssAudioItemViewCallbackWeakReference.get() == null) {
            return;
        }
        if (this.rssAudioItemViewAdapter.isPlaying) {
            this.rssAudioItemViewCallbackWeakReference.get().onPauseButtonClicked(Integer.parseInt(getTag(R.string.view_tag_key).toString()));
        } else {
            this.rssAudioItemViewCallbackWeakReference.get().onPlayButtonClicked(Integer.parseInt(getTag(R.string.view_tag_key).toString()));
        }
    };

    /**
     * Width comes from the parent spec, and the incoming height spec is ignored; with a width of
     * 1000px the title may use up to 900px and the thumbnail is an exact 300px square.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        this.titleTextView.measure(MeasureSpec.makeMeasureSpec(width * 9 / 10, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int imageSize = width * 3 / 10;
        this.thumbImageView.measure(MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageSize, MeasureSpec.EXACTLY));

        // A GONE locker is not measured, matching onLayout, which only places it when visible.
        if (this.lockerImageView.getVisibility() == View.VISIBLE) {
            this.lockerImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 30), MeasureSpec.AT_MOST));
        }

        this.playImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 45), MeasureSpec.AT_MOST));

        this.podcastImageView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 25), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpToPx(getContext(), 20), MeasureSpec.AT_MOST));

        this.durationTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The subtitle gets the width left beside the thumbnail and the play button; at density 2
        // and a width of 1000px that is 1000 - (300 + 90 + 80) = 530px. This reads measured
        // widths, so the thumbnail and the play button must be measured above it.
        this.subTitleTextView.measure(MeasureSpec.makeMeasureSpec(width - (thumbImageView.getMeasuredWidth() + playImageView.getMeasuredWidth() + Utils.convertDpToPx(getContext(), 40)), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        this.timeTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // 40dp covers the 10dp top margin, the 15dp gap above the thumbnail and 15dp below it; for
        // example title 60px + thumb 300px + 80px = 440px at density 2.
        int heightView = this.titleTextView.getMeasuredHeight() + this.thumbImageView.getMeasuredHeight() + Utils.convertDpToPx(getContext(), 40);
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightView, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;

        int titleTextViewLeft = Utils.convertDpToPx(getContext(), 10);
        int titleTextViewTop = Utils.convertDpToPx(getContext(), 10);
        int titleTextViewRight = titleTextViewLeft + this.titleTextView.getMeasuredWidth();
        int titleTextViewBottom = titleTextViewTop + this.titleTextView.getMeasuredHeight();
        this.titleTextView.layout(titleTextViewLeft, titleTextViewTop, titleTextViewRight, titleTextViewBottom);

        int thumbImageViewLeft = Utils.convertDpToPx(getContext(), 10);
        // Uses the title's laid-out bottom, so the title must be laid out before this line.
        int thumbImageViewTop = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 15);
        int thumbImageViewRight = thumbImageViewLeft + this.thumbImageView.getMeasuredWidth();
        int thumbImageViewBottom = thumbImageViewTop + this.thumbImageView.getMeasuredHeight();
        this.thumbImageView.layout(thumbImageViewLeft, thumbImageViewTop, thumbImageViewRight, thumbImageViewBottom);

        if (this.lockerImageView.getVisibility() == View.VISIBLE) {
            // The lock icon is pinned inside the thumbnail's bottom-right corner, overlapping the
            // image.
            int lockerImageViewRight = thumbImageView.getRight();
            int lockerImageViewLeft = lockerImageViewRight - this.lockerImageView.getMeasuredWidth();
            int lockerImageViewBottom = thumbImageView.getBottom();
            int lockerImageViewTop = lockerImageViewBottom - this.lockerImageView.getMeasuredHeight();
            this.lockerImageView.layout(lockerImageViewLeft, lockerImageViewTop, lockerImageViewRight, lockerImageViewBottom);
        }

        int subTitleTextViewLeft = thumbImageView.getRight() + Utils.convertDpToPx(getContext(), 10);
        int subTitleTextViewTop = thumbImageView.getTop();
        int subTitleTextViewRight = subTitleTextViewLeft + this.subTitleTextView.getMeasuredWidth();
        int subTitleTextViewBottom = subTitleTextViewTop + this.subTitleTextView.getMeasuredHeight();
        this.subTitleTextView.layout(subTitleTextViewLeft, subTitleTextViewTop, subTitleTextViewRight, subTitleTextViewBottom);

        int playImageViewRight = width - Utils.convertDpToPx(getContext(), 10);
        int playImageViewLeft = playImageViewRight - this.playImageView.getMeasuredWidth();
        // Centres the play button vertically in the whole card; a height of 440px and a 90px
        // button give a top of 175px.
        int playImageViewTop = (height - this.playImageView.getMeasuredHeight()) / 2;
        int playImageViewBottom = playImageViewTop + this.playImageView.getMeasuredHeight();
        this.playImageView.layout(playImageViewLeft, playImageViewTop, playImageViewRight, playImageViewBottom);

        // The podcast icon, and the duration text below it, are both centred on the play button's
        // column and stacked directly under it with no gap.
        int podcastImageViewLeft = playImageView.getLeft() + (playImageView.getMeasuredWidth() - this.podcastImageView.getMeasuredWidth()) / 2;
        int podcastImageViewTop = playImageView.getBottom();
        int podcastImageViewRight = podcastImageViewLeft + this.podcastImageView.getMeasuredWidth();
        int podcastImageViewBottom = podcastImageViewTop + this.podcastImageView.getMeasuredHeight();
        this.podcastImageView.layout(podcastImageViewLeft, podcastImageViewTop, podcastImageViewRight, podcastImageViewBottom);

        int durationTextViewLeft = playImageView.getLeft() + (playImageView.getMeasuredWidth() - this.durationTextView.getMeasuredWidth()) / 2;
        int durationTextViewTop = podcastImageView.getBottom();
        int durationTextViewRight = durationTextViewLeft + this.durationTextView.getMeasuredWidth();
        int durationTextViewBottom = durationTextViewTop + this.durationTextView.getMeasuredHeight();
        this.durationTextView.layout(durationTextViewLeft, durationTextViewTop, durationTextViewRight, durationTextViewBottom);

        int timeTextViewLeft = subTitleTextView.getLeft();
        // Time sits under the subtitle, aligned with its left edge and 10dp below it.
        int timeTextViewTop = subTitleTextView.getBottom() + Utils.convertDpToPx(getContext(), 10);
        int timeTextViewRight = timeTextViewLeft + this.timeTextView.getMeasuredWidth();
        int timeTextViewBottom = timeTextViewTop + this.timeTextView.getMeasuredHeight();
        this.timeTextView.layout(timeTextViewLeft, timeTextViewTop, timeTextViewRight, timeTextViewBottom);
    }
}
