/*
 * Builds the settings screen from the preferences XML resource; the framework keeps the values in
 * default shared preferences.
 */
package com.elvalia.clonelib;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings: keep_photos decides whether the original shots stay when a result is thrown away.
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
