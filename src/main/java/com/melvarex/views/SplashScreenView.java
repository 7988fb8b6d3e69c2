package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.melvarex.utils.Utils;
import com.melvarex.vanlife.R;

import java.io.File;

/**
 * Lays out three images by hand: a background filling the view, a logo centred horizontally with
 * its centre at 0.382 of the height, and a signature logo 30dp above the bottom edge. The child
 * fields are set only from onFinishInflate, so the view has to be inflated from a layout holding
 * those ids.
 */
public class SplashScreenView extends ViewGroup {

    // Resources
    private ImageView splashBackgroundImageView;
    private ImageView logoImageView;
    private ImageView signatureLogoImageView;

    // Constructors
    public SplashScreenView(Context context) {
        super(context);
    }

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashScreenView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        /// ------------------------------------------------------------------------------
        /// Init View
        /// ------------------------------------------------------------------------------

        initView();
    }

    /**
     * The setters and onMeasure all dereference these fields, so this has to run before any of
     * them; onFinishInflate does that.
     */
    public void initView() {
        splashBackgroundImageView = findViewById(R.id.splash_background_image_view);
        logoImageView = findViewById(R.id.logo_image_view);
        signatureLogoImageView = findViewById(R.id.signature_logo_image_view);
    }

    /**
     * decodeFile returns null when the file cannot be decoded, which leaves the view without a
     * bitmap; a null file throws here.
     */
    public void setBackgroundBitmapFromFile(File imageFile) {
        Bitmap imageSource = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        splashBackgroundImageView.setImageBitmap(imageSource);
    }

    public void setLogoBitmapFromFile(File imageFile) {
        Bitmap imageSource = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        logoImageView.setImageBitmap(imageSource);
    }

    /**
     * The view is still measured and laid out by this class; GONE only stops it from being drawn.
     */
    public void hideSignatureLogo() {
        signatureLogoImageView.setVisibility(GONE);
    }

    public void setSignatureLogoBitmapFromFile(File imageFile) {
        Bitmap imageSource = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        signatureLogoImageView.setImageBitmap(imageSource);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // View Params
        int selfWidth = MeasureSpec.getSize(widthMeasureSpec);
        int selfHeight = MeasureSpec.getSize(heightMeasureSpec);

        splashBackgroundImageView.measure(MeasureSpec.makeMeasureSpec(selfWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(selfHeight, MeasureSpec.EXACTLY));

        // Width over height of the logo drawable, e.g. 400x200 gives 2.0. The logo must already
        // hold a drawable by the first measure pass.
        float logoImageRatio = (float) logoImageView.getDrawable().getIntrinsicWidth() / (float) logoImageView.getDrawable().getIntrinsicHeight();

        // Stays 0 when the orientation is neither portrait nor landscape, which measures the logo
        // as 0x0.
        int logoImageViewWidth = 0;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            // Portrait: phones use 75% of the width (1080 gives 810), tablets width / 1.618 (1536
            // gives 949).
            if (!getResources().getBoolean(R.bool.deviceIsATablet))
                // Phone
                logoImageViewWidth = (int) ((double) selfWidth * .75);
            else
                // Tablet
                logoImageViewWidth = (int) (selfWidth / 1.6180339887);
        }
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape sizes the logo from the height for phones and tablets alike: 1080 gives
            // 667.
            logoImageViewWidth = (int) (selfHeight / 1.6180339887);
        }

        // 810 wide at ratio 2.0 gives 405 high.
        int logoImageViewHeight = (int) (logoImageViewWidth / logoImageRatio);

        logoImageView.measure(MeasureSpec.makeMeasureSpec(logoImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(logoImageViewHeight, MeasureSpec.EXACTLY));

        // Passed below as the signature's exact width while its height stays unspecified. An 810px
        // logo gives 500.
        int signatureImageViewHeight = (int) ((double) logoImageView.getMeasuredWidth() / 1.6180339887);

        // Tablets use 0.382 of the logo width instead: 949 gives 362.
        if (getResources().getBoolean(R.bool.deviceIsATablet))
            // Tablet
            signatureImageViewHeight = (int) ((double) logoImageView.getMeasuredWidth() * 0.381966011231047);

        signatureLogoImageView.measure(MeasureSpec.makeMeasureSpec(signatureImageViewHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // View Params
        int selfWidth = r - l;

        // Layout Background
        splashBackgroundImageView.layout(l, t, r, b);

        int logoImageViewLeft = (selfWidth - logoImageView.getMeasuredWidth()) / 2;
        // The logo's centre sits at 0.382 of the height: 1920 high with a 405 logo gives 733 - 202
        // = 531.
        int logoImageViewTop = (int) (((b - t) * 0.381966011231047) - (logoImageView.getMeasuredHeight() / 2));
        int logoImageViewRight = logoImageViewLeft + logoImageView.getMeasuredWidth();
        int logoImageViewBottom = logoImageViewTop + logoImageView.getMeasuredHeight();

        // Layout Logo
        logoImageView.layout(logoImageViewLeft, logoImageViewTop, logoImageViewRight, logoImageViewBottom);

        int signatureLogoImageViewLeft = (selfWidth - signatureLogoImageView.getMeasuredWidth()) / 2;
        int signatureLogoImageViewRight = signatureLogoImageViewLeft + signatureLogoImageView.getMeasuredWidth();
        // The signature's bottom edge is 30dp above the bottom; its top follows from its measured
        // height.
        int signatureLogoImageViewBottom = b - Utils.convertDpToPx(getContext(), 30);
        int signatureLogoImageViewTop = signatureLogoImageViewBottom - signatureLogoImageView.getMeasuredHeight();

        // Layout Signature
        signatureLogoImageView.layout(signatureLogoImageViewLeft, signatureLogoImageViewTop, signatureLogoImageViewRight, signatureLogoImageViewBottom);
    }
}
