/*
 * Shows a full-screen splash for about one second, then starts MainActivity and finishes itself.
 * Before the delay starts, it decorates the splash view with background, logo and signature images
 * already saved on disk. Their paths are derived from URLs kept in the system_prefs shared
 * preferences. An action extra from the launching intent is forwarded to MainActivity.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.vanlife.MainActivity;
import com.melvarex.vanlife.R;
import com.melvarex.views.SplashScreenView;

import java.io.File;

public class SplashScreenActivity extends AppCompatActivity {

    private SplashScreenView splashScreenView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title feature must be requested before setContentView, and the fullscreen flag hides
        // the status bar for the splash.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.splash_screen_layout);

        splashScreenView = findViewById(R.id.splash_screen_layout);

        showLoadedImagesIfAvailable();

        // Read before posting so the delayed lambda forwards the extras of the launching intent.
        Bundle bundle = getIntent().getExtras();

        // Runs on the main thread 1000 ms after posting. finish() removes the splash so Back from
        // MainActivity does not return to it.
        splashScreenView.postDelayed(() -> {
            Intent intent = new Intent(this, MainActivity.class);
            if (bundle != null) {
                intent.putExtra("action", bundle.getString("action"));
            }
            startActivity(intent);
            finish();
        }, 1000);
    }

    private void showLoadedImagesIfAvailable() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("system_prefs", MODE_PRIVATE);

        String backgroundBitmapFilePath = ImageFetcher.getImageFilePathFromURL(preferences.getString("splash_bk_url", null), Bitmap.CompressFormat.PNG);
        File backgroundImageFile = new File(backgroundBitmapFilePath);
        // An image is applied only when its path is non-empty and the file exists, so an image
        // that was never downloaded leaves the layout's default in place.
        if (!Utils.isEmptyString(backgroundBitmapFilePath) && backgroundImageFile.exists()) {
            splashScreenView.setBackgroundBitmapFromFile(backgroundImageFile);
        }

        String logoBitmapFilePath = ImageFetcher.getImageFilePathFromURL(preferences.getString("splash_logo_url", null), Bitmap.CompressFormat.PNG);
        File logoImageFile = new File(logoBitmapFilePath);
        if (!Utils.isEmptyString(logoBitmapFilePath) && logoImageFile.exists()) {
            splashScreenView.setLogoBitmapFromFile(logoImageFile);
        }

        String signatureLogoUrl = preferences.getString("splash_signature_logo_url", null);
        // The literal value gone hides the signature logo instead of looking up a file.
        if (TextUtils.equals(signatureLogoUrl, "gone")) {
            splashScreenView.hideSignatureLogo();
        } else {
            String signatureLogoBitmapFilePath = ImageFetcher.getImageFilePathFromURL(signatureLogoUrl, Bitmap.CompressFormat.PNG);
            File signatureLogoImageFile = new File(signatureLogoBitmapFilePath);
            if (!Utils.isEmptyString(signatureLogoBitmapFilePath) && signatureLogoImageFile.exists()) {
                splashScreenView.setSignatureLogoBitmapFromFile(signatureLogoImageFile);
            }
        }
    }
}
