/*
 * Builds the preference screen from R.xml.preferences; the preference framework itself saves each
 * edit, so this class holds no save or load logic.
 */
package com.branetro.cyclingpowerzonecalculator;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Opened by the Settings menu item: edits the "FTP" percentage in the default shared preferences,
 * which MainActivity.updateSettings reads.
 */
public class SettingActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
