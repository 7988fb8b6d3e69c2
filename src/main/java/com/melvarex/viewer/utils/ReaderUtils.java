/*
 * Gathers separate reader helpers: reading a text file into one string, opening a URL in an
 * external app, converting dp to pixels, testing for a blank string, and finding the largest EGL
 * pbuffer width.
 */
package com.melvarex.viewer.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class ReaderUtils {

    public static final double GOLDEN_RATIO = 1.6180339887;

    public static String readClearDataFromLocalFile(String dataTargetDirectoryPath, String dataTargetName) {
        return readDataFromLocalFile(dataTargetDirectoryPath, dataTargetName);
    }

    public static void openWebPageInBrowser(Context context, String webPageURL) {
        try {
            Uri webpage = Uri.parse(webPageURL);
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            // When no installed app handles the URL, the ActivityNotFoundException is caught and
            // logged and nothing opens.
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static String readDataFromLocalFile(String dataTargetDirectoryPath, String dataTargetName) {
        String enrichmentD = "";
        StringBuilder sb;
        try {

            sb = new StringBuilder();
            // readLine drops line terminators, so lines are joined with no separator: a file
            // holding "a" and "b" on two lines yields "ab".
            try (BufferedReader br = new BufferedReader(new FileReader(dataTargetDirectoryPath + File.separatorChar + dataTargetName))) {
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                enrichmentD = sb.toString();
            }

        } catch (IOException e) {
            // On any read failure the empty string is returned, because the result is only set
            // after the whole file has been read.
            e.printStackTrace();
        }
        return enrichmentD;
    }

    public static int convertDpToPx(Context context, int valueDp) {
        Resources r = context.getResources();
        // The cast truncates: 3 dp at density 2.625 gives 7.875, which is returned as 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueDp, r.getDisplayMetrics());
    }

    public static boolean isEmptyString(String stringToCheck) {
        // True for null, empty and whitespace-only strings and for the exact text "null"; " null "
        // does not match, because the comparison uses the untrimmed string.
        return TextUtils.isEmpty(stringToCheck) || TextUtils.isEmpty(stringToCheck.trim()) || TextUtils.equals(stringToCheck, "null");
    }

    /***
     * Get the largest pbuffer width supported by any of the available EGL configs.
     * @return maximum supported size (with a lower limit of 2048)
     */
    public static int getMaxTextureSize() {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        egl.eglInitialize(display, version);
        int totalConfigurations;
        int[] configurationsCount = new int[1];
        // The first call passes no array, only to learn how many configs exist, so the second call
        // can fill an array of that size.
        egl.eglGetConfigs(display, null, 0, configurationsCount);
        totalConfigurations = configurationsCount[0];
        EGLConfig[] configurationsList = new EGLConfig[totalConfigurations];
        egl.eglGetConfigs(display, configurationsList, totalConfigurations, configurationsCount);
        int[] attempt = new int[1];
        int largestSupportedTexture = 0;
        for (int i = 0; i < totalConfigurations; i++) {
            egl.eglGetConfigAttrib(display, configurationsList[i], EGL10.EGL_MAX_PBUFFER_WIDTH, attempt);
            if (largestSupportedTexture < attempt[0]) {
                largestSupportedTexture = attempt[0];
            }
        }
        egl.eglTerminate(display);
        // A device whose configs report at most 1024 still gets 2048.
        return Math.max(largestSupportedTexture, 2048);
    }
}
