/*
 * Compares the installed versionName with the one kept in default shared preferences and stores
 * the installed one when they differ, so firstRun answers true once per install or version change.
 * getLogDialog only builds the dialog, and the caller shows it.
 */
package com.elvalia.clonelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * Shows what is new once after each install or update.
 */
public class ChangeLog {
    private static final String VERSION_KEY = "change_log_version";

    private final Activity activity;

    public ChangeLog(Activity activity) {
        this.activity = activity;
    }

    /** True when the installed version differs from the stored one; the installed one is then stored. */
    public boolean firstRun() {
        String version;
        try {
            // String.valueOf turns a null versionName into "null", so the equals below cannot
            // throw.
            version = String.valueOf(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // On a fresh install the stored value is null, which never equals, so this returns true.
        if (version.equals(preferences.getString(VERSION_KEY, null))) {
            return false;
        }
        // commit writes synchronously, so the next call sees the new version straight away.
        preferences.edit().putString(VERSION_KEY, version).commit();
        return true;
    }

    public AlertDialog getLogDialog() {
        return new AlertDialog.Builder(activity)
                .setMessage(R.string.change_log)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
