/*
 * Turns a power test entry and a body weight into a threshold power estimate, a power-to-weight
 * figure and seven power zone ranges, all shown in this one screen. onCreate calls loadViews to
 * bind every view and the private preferences file, then restores the last saved inputs and
 * spinner choices. If power and weight were both saved it recalculates at once; otherwise it
 * resets. calculateZones validates, saves, computes and displays the results, and resetZones
 * undoes all of that. The power type spinner sets isEight, which chooses between one power value
 * and the average of two. The options menu starts share, rate, feedback and settings screens.
 */
package com.branetro.cyclingpowerzonecalculator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    // Private variables
    private EditText power;
    /**
     * Second power entry, shown and required only when the second power type (spinner position 1)
     * is selected.
     */
    private EditText power2;
    private TextView wattsTv;
    private EditText weight;
    private TextView ftpNum;
    private TextView ftpWgtNum;
    private TextView ftpTxt;
    private TextView ftpWgtTxt;
    private Button calculate;
    private Button reset;
    private SharedPreferences sharedPref;
    private Spinner spinner;
    private Spinner powerSpinner;
    private TextView zone1;
    private TextView zone2;
    private TextView zone3;
    private TextView zone4;
    private TextView zone5;
    private TextView zone6;
    private TextView zone7;
    private LinearLayout linearLayout;
    /**
     * Not fixed despite the name: updateSettings overwrites it with the "FTP" setting divided by
     * 100, so 0.95 holds only until that first runs.
     */
    private Double THRESHOLD_PERCENT = 0.95;
    /**
     * Applied to the average of the two power entries; no setting changes it.
     */
    private Double EIGHT_THRESHOLD_PERCENT = 0.90;

    /**
     * True when the power type spinner is at position 1. It selects the two-value formula in
     * calculateZones and makes power2 a required field.
     */
    private boolean isEight;

    // Constants
    private static final Double Z1 = .55;
    /**
     * Z1 to Z6 are fractions of threshold power giving the top of zones one to six; zone seven has
     * no upper bound and starts one watt above the Z6 value.
     */
    private static final Double Z2 = .75;
    private static final Double Z3 = .9;
    private static final Double Z4 = 1.05;
    private static final Double Z5 = 1.2;
    private static final Double Z6 = 1.5;

    /**
     * Shown both for blank fields and for entries that fail to parse as numbers.
     */
    private static final String NO_POWER = "Need both power and weight!";
    private static final String WATT_DASH = "w - ";
    private static final String WATT = "w";
    private static final String WKG = "w/kg";
    private static final String CURRENT_FTP = "Threshold Power";
    private static final String WATT_PER_KG = "Power to Weight";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);


        updateSettings();

        // Must run before the adapters, listeners and preference reads below, because it assigns
        // every view field and sharedPref.
        loadViews();
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.weightSpinner, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        ArrayAdapter<CharSequence> powerAdapter = ArrayAdapter.createFromResource(
                this, R.array.powerTypeSpinner, android.R.layout.simple_spinner_item);
        powerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerSpinner.setAdapter(powerAdapter);

        powerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 hides the second entry and clears it, so calculateZones later saves
                // an empty "SavedPower2" rather than a leftover value.
                switch (position) {
                    case 0:
                        power2.setVisibility(View.GONE);
                        wattsTv.setVisibility(View.GONE);
                        power2.setText("");
                        isEight = false;
                        break;
                    case 1:
                        power2.setVisibility(View.VISIBLE);
                        wattsTv.setVisibility(View.VISIBLE);
                        isEight = true;
                        break;
                }
            }

            // Treated the same as position 0, the single-value mode.
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                power2.setVisibility(View.GONE);
                wattsTv.setVisibility(View.GONE);
                power2.setText("");
                isEight = false;
            }
        });

        // Check if anything already input
        String savedPower = sharedPref.getString("SavedPower", null);
        // These keys are written by calculateZones. resetZones nulls only the power and weight
        // keys, so the two spinner choices survive a reset.
        String savedPower2 = sharedPref.getString("SavedPower2", null);
        String savedPowerType = sharedPref.getString("SavedPowerType", null);
        String savedWeight = sharedPref.getString("SavedWeight", null);
        String savedWeightType = sharedPref.getString("SavedWeightType", null);

        if (savedPower != null) {
            power.setText(savedPower);
        }
        if (savedPower2 != null) {
            power2.setText(savedPower2);
        }
        if (savedWeight != null) {
            weight.setText(savedWeight);
        }
        // isEight is set directly rather than waiting on the spinner listener, so the calculation
        // below already uses the restored power type.
        if (savedPowerType != null) {
            int spinnerPosition = powerAdapter.getPosition(savedPowerType);
            powerSpinner.setSelection(spinnerPosition);
            if (spinnerPosition == 0){
                isEight = false;
            }
            else {
                isEight = true;
            }
        }
        if (savedWeightType != null) {
            int spinnerPosition = adapter.getPosition(savedWeightType);
            spinner.setSelection(spinnerPosition);
        }

        // If saved values calculate zones instantly
        if (savedPower != null && savedWeight != null) {
            // Hide keyboard
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            // May be null; hideKeyboard then does nothing.
            View v = this.getCurrentFocus();
            calculateZones(v);
        } else {
            // Without both saved values the screen starts cleared, with the percentage labels in
            // the zone rows.
            resetZones();
        }

        ImageButton info = (ImageButton) findViewById(R.id.helpButton);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, InfoActivity.class);
                startActivity(intent);
            }
        });

        // Button for reseting zone data
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetZones();
            }
        });

        // Button for calculating zones
        calculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calculateZones(view);
            }
        });

    }

    /**
     * The result header, the numbers and the reset button start hidden, and only calculateZones
     * makes them visible. Focus goes to the first power field.
     */
    private void loadViews() {
        // Initialise all the UI Elements

        sharedPref = getSharedPreferences(
                "com.branetro.cyclingpowerzonecalculator", Context.MODE_PRIVATE);
        power = (EditText) findViewById(R.id.editTextWatts);
        power2 = (EditText) findViewById(R.id.editTextWatts2);
        wattsTv = (TextView) findViewById(R.id.watts_textview2);
        weight = (EditText) findViewById(R.id.editTextWeight);
        spinner = (Spinner) findViewById(R.id.weightSpinner);
        powerSpinner = (Spinner) findViewById(R.id.powerTypeSpinner);
        ftpTxt = (TextView) findViewById(R.id.ftpTxt);
        ftpNum = (TextView) findViewById(R.id.ftpNum);
        ftpWgtTxt = (TextView) findViewById(R.id.ftpWeightTxt);
        ftpWgtNum = (TextView) findViewById(R.id.ftpWeightNum);
        zone1 = (TextView) findViewById(R.id.zone1);
        zone2 = (TextView) findViewById(R.id.zone2);
        zone3 = (TextView) findViewById(R.id.zone3);
        zone4 = (TextView) findViewById(R.id.zone4);
        zone5 = (TextView) findViewById(R.id.zone5);
        zone6 = (TextView) findViewById(R.id.zone6);
        zone7 = (TextView) findViewById(R.id.zone7);

        linearLayout = (LinearLayout) findViewById(R.id.showFTP);

        calculate = (Button) findViewById(R.id.btnCalculate);
        reset = (Button) findViewById(R.id.btnReset);
        reset.setVisibility(View.GONE);
        linearLayout.setVisibility(View.GONE);
        ftpTxt.setVisibility(View.GONE);
        ftpNum.setVisibility(View.GONE);
        ftpWgtNum.setVisibility(View.GONE);
        ftpWgtTxt.setVisibility(View.GONE);

        power.requestFocus();

    }

    /**
     * Example in single mode with the setting at 95: 250 gives (int)(237.5) = 237w. With 70 kg
     * that is 3.39w/kg, and the zones are 0w - 130w, 131w - 177w, 178w - 213w, 214w - 248w, 249w -
     * 284w, 285w - 355w and >356w. In the two-value mode, 301 and 280 average to 290 by integer
     * division, and 290 * 0.90 gives 261w.
     */
    private void calculateZones(View v) {
        if (power.getText().toString().trim().length() == 0 || weight.getText().toString().trim().length() == 0) {
            Toast.makeText(getApplicationContext(), NO_POWER, Toast.LENGTH_LONG).show();
        } else if (isEight && power.getText().toString().trim().length() == 0 || isEight && power2.getText().toString().trim().length() == 0 || isEight && weight.getText().toString().trim().length() == 0){
            Toast.makeText(getApplicationContext(), NO_POWER, Toast.LENGTH_LONG).show();
        } else {

            // Save the entered values to the shared preferences
            SharedPreferences.Editor editor = sharedPref.edit();
            // Inputs are stored before parsing. Each apply() writes asynchronously, and a later
            // launch of onCreate reads them back.
            editor.putString("SavedPower", power.getText().toString()).apply();
            editor.putString("SavedPower2",power2.getText().toString()).apply();
            editor.putString("SavedPowerType", powerSpinner.getSelectedItem().toString()).apply();
            editor.putString("SavedWeight", weight.getText().toString()).apply();
            editor.putString("SavedWeightType", spinner.getSelectedItem().toString()).apply();

            // Show the zone values and reset button
            reset.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);
            ftpTxt.setVisibility(View.VISIBLE);
            ftpNum.setVisibility(View.VISIBLE);
            ftpWgtTxt.setVisibility(View.VISIBLE);
            ftpWgtNum.setVisibility(View.VISIBLE);
            // Hide the keyboard
            updateSettings();
            hideKeyboard(v);

            String weightType = spinner.getSelectedItem().toString();
            int ftpVal;
            double weightVal;

            try {
                if (isEight) {
                    int firstEight = Integer.parseInt(power.getText().toString());
                    int secondEight = Integer.parseInt(power2.getText().toString());
                    int eightmin = (firstEight + secondEight)/2;
                    // The cast truncates toward zero, so threshold power is always a whole number
                    // of watts.
                    ftpVal = (int) (eightmin * EIGHT_THRESHOLD_PERCENT);
                }
                else {
                    int twentyMin = Integer.parseInt(power.getText().toString());
                    ftpVal = (int) (twentyMin * THRESHOLD_PERCENT);
                }

                // Weight may have decimals. The power entries must be whole numbers, because
                // Integer.parseInt rejects "250.5" and the catch below then shows the message.
                weightVal = Double.parseDouble(weight.getText().toString());
            } catch (NumberFormatException nfe) {
                // A lone decimal point or a number too long for an int is no usable entry.
                Toast.makeText(getApplicationContext(), NO_POWER, Toast.LENGTH_LONG).show();
                return;
            }
            double powerToWeight;

            // Any weight unit other than the exact text "kg" is treated as pounds and converted to
            // kg by dividing by 2.2046. For example, 154 lb is 69.85 kg, which gives 3.39w/kg for
            // 237w.
            if (weightType.equals("kg")) {
                powerToWeight = (ftpVal / weightVal);
            } else powerToWeight = (ftpVal / (weightVal / 2.2046));

            ftpTxt.setText(CURRENT_FTP);
            String ftpNumText = String.valueOf(ftpVal) + WATT;
            ftpNum.setText(ftpNumText);
            ftpWgtTxt.setText(WATT_PER_KG);

            // String.format uses the default locale, so the decimal separator may be a comma.
            String ftpWgtNumText = String.format("%.2f", powerToWeight) + WKG;
            ftpWgtNum.setText(ftpWgtNumText);

            // Calculate the zones
            int z1 = (int) (ftpVal * Z1);
            int z2 = (int) (ftpVal * Z2);
            int z3 = (int) (ftpVal * Z3);
            int z4 = (int) (ftpVal * Z4);
            int z5 = (int) (ftpVal * Z5);
            int z6 = (int) (ftpVal * Z6);

            // Set the text for the zones
            String z1Text = "0" + WATT_DASH + z1 + WATT;
            // Each zone starts one watt above the truncated top of the previous zone, so the
            // ranges neither overlap nor leave gaps.
            String z2Text = (z1 + 1) + WATT_DASH + z2 + WATT;
            String z3Text = (z2 + 1) + WATT_DASH + z3 + WATT;
            String z4Text = (z3 + 1) + WATT_DASH + z4 + WATT;
            String z5Text = (z4 + 1) + WATT_DASH + z5 + WATT;
            String z6Text = (z5 + 1) + WATT_DASH + z6 + WATT;
            String z7Text = ">" + (z6 + 1) + WATT;

            // Show the results
            zone1.setText(z1Text);
            zone2.setText(z2Text);
            zone3.setText(z3Text);
            zone4.setText(z4Text);
            zone5.setText(z5Text);
            zone6.setText(z6Text);
            zone7.setText(z7Text);
        }

    }

    /**
     * Also nulls the saved power and weight keys, so the next launch will not recalculate
     * automatically. The power type and weight unit keys are kept.
     */
    private void resetZones() {
        // Clear the zone output and reset everything
        power.setText("");
        power2.setText("");
        weight.setText("");
        linearLayout.setVisibility(View.GONE);
        ftpTxt.setVisibility(View.GONE);
        ftpNum.setVisibility(View.GONE);
        ftpWgtTxt.setVisibility(View.GONE);
        ftpWgtNum.setVisibility(View.GONE);
        zone1.setText(getString(R.string.z1percent));
        zone2.setText(getString(R.string.z2percent));
        zone3.setText(getString(R.string.z3percent));
        zone4.setText(getString(R.string.z4percent));
        zone5.setText(getString(R.string.z5percent));
        zone6.setText(getString(R.string.z6percent));
        zone7.setText(getString(R.string.z7percent));
        reset.setVisibility(View.GONE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("SavedPower",null).apply();
        editor.putString("SavedPower2",null).apply();
        editor.putString("SavedWeight",null).apply();
        power.requestFocus();
    }

    // Method to update the settings
    private void updateSettings() {
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        double ftpPercent;
        try {
            ftpPercent = Double.parseDouble(defaultPrefs.getString("FTP", "95"));
        } catch (NumberFormatException nfe) {
            ftpPercent = 95;
        }

        THRESHOLD_PERCENT = ftpPercent / 100;
    }

    // Method to hide keyboard on current focus
    public void hideKeyboard(View view) {
        // Needed because the view passed in from onCreate comes from getCurrentFocus and can be
        // null.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The item checks are separate ifs, not a chain. Only settings returns true directly; share,
     * rate and feedback start their screens and then still return the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        int id = item.getItemId();

        if (id == R.id.action_share) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            String shareBody = "Download it now on Google Play: https://play.google.com/store/apps/details?id=com.branetro.cyclingpowerzonecalculator";
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Cycling Power Zones");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
            startActivity(Intent.createChooser(sharingIntent, "Share via"));
        }

        // Opens the store page through the market scheme. If no app handles it, the
        // ActivityNotFoundException is caught and a toast is shown instead of a crash.
        if (id == R.id.action_rate) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
            }
        }
        if (id == R.id.action_feedback) {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@example.com"});
            intent.putExtra(Intent.EXTRA_SUBJECT, "Cycling Power Zone Calculator App Feedback");
            // Starts the mail screen only if some app resolves the mailto intent; otherwise the
            // item does nothing.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent);
            }
        }
        if (id == R.id.action_settings) {
            Intent i = new Intent(this, SettingActivity.class);
            startActivity(i);
            returnValue = true;
        } else returnValue = super.onOptionsItemSelected(item);

        return returnValue;
    }
}
