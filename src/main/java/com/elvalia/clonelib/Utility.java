/*
 * Static helpers shared by the screens. The purchased flag and the package name decide free versus
 * pro, and the installer check picks the store URI scheme. The class also builds view intents for
 * outside pages, names the aligned-shot paths in the working folder, and deletes files in the
 * background.
 */
package com.elvalia.clonelib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

/**
 * Shared state and helpers of the free and pro packages.
 */
public class Utility {
    /** The pro app's package; this module's own package runs as the free one. */
    static final String PRO_PACKAGE = "com.elvalia.clone";

    /**
     * Static, so it lasts for the whole process and is shared by every screen; InAppHelper sets it
     * when premium is owned.
     */
    public static boolean purchased = false;

    public static boolean isPackageFree(Context context) {
        // Free only when nothing was purchased and the package is not PRO_PACKAGE; the pro package
        // is never free.
        return !purchased && !PRO_PACKAGE.equals(context.getPackageName());
    }

    /** True when the Amazon Appstore installed this app. */
    public static boolean getAmazonMarket(Context context) {
        // Calling equals on the literal keeps a null installer name, as for a sideloaded install,
        // from throwing.
        return "com.amazon.venezia".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
    }

    public static void launchFacebook(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.facebook_like_url))));
    }

    /** Opens the pro app's store page, with the same market schemes as the rate-me button. */
    public static void goPro(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (getAmazonMarket(activity)) {
            intent.setData(Uri.parse("amzn://apps/android?p=" + PRO_PACKAGE));
        } else {
            intent.setData(Uri.parse("market://details?id=" + PRO_PACKAGE));
        }
        activity.startActivity(intent);
    }

    /** Aligned shot n, in the hidden working folder that also holds the masks. */
    public static String getAlignPath(Context context, int n) {
        // For example, n = 2 gives align_2.jpg under .clone_work in the app's external files
        // directory.
        return new File(context.getExternalFilesDir(null), ".clone_work/align_" + n + ".jpg").getPath();
    }

    /** Deletes the files of the list it is given, off the UI thread. */
    public static class DeleteImages extends AsyncTask<ArrayList<String>, Void, Void> {
        @Override
        protected Void doInBackground(ArrayList<String>... lists) {
            // Only the first list is used, and delete results are ignored, so missing files are
            // skipped silently.
            for (String path : lists[0]) {
                new File(path).delete();
            }
            return null;
        }
    }
}
