// Small replacement for the maker's imagesavelib helpers: social links by intent, the results
// folder, and the interstitial shown after a short splash delay.
package com.elvalia.imagesavelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

public class ImageUtility {
    public static final int SPLASH_TIME_OUT_DEFAULT = 1000;

    public static void followTwitter(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/follow?screen_name=elvalia")));
    }

    public static void launchInstagram(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/elvalia")));
    }

    /** The folder the results are saved in, made if missing; every caller shares one folder. */
    public static String getPrefferredDirectoryPath(Context context, boolean filtered, boolean hidden, boolean external) {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        folder.mkdirs();
        return folder.getPath();
    }

    public static void displayInterStitialWithSplashScreen(final InterstitialAd interstitial, Activity activity, int timeOut, String tag) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (interstitial != null && interstitial.isLoaded()) {
                    interstitial.show();
                }
            }
        }, timeOut);
    }
}
