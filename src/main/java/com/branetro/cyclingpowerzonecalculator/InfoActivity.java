/*
 * Shows the static help screen: onCreate only inflates activity_info, whose text the help test
 * reads back as info_text.
 */
package com.branetro.cyclingpowerzonecalculator;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Opened by the help button: explains the test types, the FTP setting and the seven zones.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
    }
}
