/*
 * Drives MainActivity through Robolectric the way a user would and checks what comes back. Each
 * test types into the power and weight fields, picks spinner entries and presses buttons or
 * toolbar items. It then reads the shown text, view visibility, saved preferences, toasts and the
 * intents the activity tried to start. The private helpers wrap these steps so each test reads as
 * a short scenario. Within one test, repeated launch() calls share the same preferences, which is
 * how restore-on-launch is checked. Robolectric gives each test a fresh application, so nothing
 * carries over between tests.
 */
package com.branetro.cyclingpowerzonecalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setup() runs the activity through create, start and resume, so its views, toolbar menu and
     * restored entries are ready before the test looks at them.
     */
    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private int visibility(MainActivity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private void select(MainActivity a, int spinnerId, int position) {
        ((Spinner) a.findViewById(spinnerId)).setSelection(position);
        // Spinner selection callbacks are posted to the main looper rather than run inside
        // setSelection, so idling it lets the activity react (show or hide the second field,
        // switch units) before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Fills all three fields, even with an empty or blank string, then clicks Calculate, which
     * runs synchronously; pass "" for the second effort in one-effort mode.
     */
    private void calculate(MainActivity a, String power, String power2, String weight) {
        ((EditText) a.findViewById(R.id.editTextWatts)).setText(power);
        ((EditText) a.findViewById(R.id.editTextWatts2)).setText(power2);
        ((EditText) a.findViewById(R.id.editTextWeight)).setText(weight);
        a.findViewById(R.id.btnCalculate).performClick();
    }

    private void menu(MainActivity a, int itemId) {
        Menu items = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // Fails here if the item is absent from the toolbar menu, since performIdentifierAction on
        // a missing id would quietly do nothing.
        assertNotNull(items.findItem(itemId));
        items.performIdentifierAction(itemId, 0);
    }

    /**
     * The activity's own preference file, named after the package, holding SavedPower, SavedWeight
     * and SavedWeightType; it is separate from the default preferences that SettingActivity edits.
     */
    private SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(
                "com.branetro.cyclingpowerzonecalculator", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsToolbarAdSpinnersAndZonePercentages() {
        MainActivity a = launch();
        assertNotNull(a.getSupportActionBar());
        assertEquals(View.VISIBLE, visibility(a, R.id.adView));
        assertEquals("kg", ((Spinner) a.findViewById(R.id.weightSpinner)).getSelectedItem());
        assertEquals(2, ((Spinner) a.findViewById(R.id.powerTypeSpinner)).getCount());
        // Before any calculation, the zone rows show percentage bands rather than watts.
        assertEquals("0 - 55%", text(a, R.id.zone1));
        assertEquals("> 150%", text(a, R.id.zone7));
        assertEquals(View.GONE, visibility(a, R.id.showFTP));
        assertEquals(View.GONE, visibility(a, R.id.ftpNum));
        assertEquals(View.GONE, visibility(a, R.id.btnReset));
        assertEquals(View.GONE, visibility(a, R.id.editTextWatts2));
    }

    @Test
    public void oneEffortInKgGivesThresholdRatioAndZones() {
        MainActivity a = launch();
        calculate(a, "250", "", "70");
        // With one effort at the default 95%, 250 × 0.95 = 237.5 is shown truncated as 237w, and
        // over 70 kg it gives 3.39w/kg.
        assertEquals("237w", text(a, R.id.ftpNum));
        assertEquals("3.39w/kg", text(a, R.id.ftpWeightNum));
        assertEquals("0w - 130w", text(a, R.id.zone1));
        // Each zone starts one watt above the top of the previous zone: zone 1 ends at 130w, so
        // zone 2 starts at 131w.
        assertEquals("131w - 177w", text(a, R.id.zone2));
        assertEquals("214w - 248w", text(a, R.id.zone4));
        assertEquals(">356w", text(a, R.id.zone7));
        assertEquals(View.VISIBLE, visibility(a, R.id.btnReset));
        assertEquals(View.VISIBLE, visibility(a, R.id.showFTP));
    }

    @Test
    public void poundsAreConvertedToKg() {
        MainActivity a = launch();
        // Position 1 is lb, so the 70 is converted to kg before dividing, and the same threshold
        // gives more than twice the kg ratio.
        select(a, R.id.weightSpinner, 1);
        calculate(a, "250", "", "70");
        assertEquals("7.46w/kg", text(a, R.id.ftpWeightNum));
    }

    @Test
    public void twoEffortsAverageTheFloorAtNinetyPercentAndHideAgain() {
        MainActivity a = launch();
        // Position 1 switches to two efforts, which reveals the second field and its label.
        select(a, R.id.powerTypeSpinner, 1);
        assertEquals(View.VISIBLE, visibility(a, R.id.editTextWatts2));
        assertEquals(View.VISIBLE, visibility(a, R.id.watts_textview2));
        calculate(a, "300", "311", "70");
        // (300 + 311) / 2 = 305.5, and 90% of that, truncated, is 274w.
        assertEquals("274w", text(a, R.id.ftpNum));

        // Going back to one effort hides and clears the second field, so the next result uses only
        // the first: 300 × 0.95 = 285w.
        select(a, R.id.powerTypeSpinner, 0);
        assertEquals(View.GONE, visibility(a, R.id.editTextWatts2));
        assertEquals("", text(a, R.id.editTextWatts2));
        calculate(a, "300", "", "70");
        assertEquals("285w", text(a, R.id.ftpNum));
    }

    @Test
    public void missingOrUnparsableInputShowsToast() {
        MainActivity a = launch();
        // A blank weight counts as missing: the toast shows, no results appear and nothing is
        // saved.
        calculate(a, "250", "", " ");
        assertEquals("Need both power and weight!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(a, R.id.ftpNum));
        assertFalse(saved().contains("SavedPower"));

        ShadowToast.reset();
        select(a, R.id.powerTypeSpinner, 1);
        // In two-effort mode an empty second effort is also missing, even though the first is
        // filled.
        calculate(a, "300", "", "70");
        assertEquals("Need both power and weight!", ShadowToast.getTextOfLatestToast());
        assertFalse(saved().contains("SavedPower"));

        // A number too long for an int, or a lone decimal point, shows the toast instead of a
        // crash, here and at the next launch that restores it.
        ShadowToast.reset();
        select(a, R.id.powerTypeSpinner, 0);
        calculate(a, "12345678901", "", ".");
        assertEquals("Need both power and weight!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        launch();
        assertEquals("Need both power and weight!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextLaunchRestoresEntriesAndCalculates() {
        MainActivity a = launch();
        select(a, R.id.powerTypeSpinner, 1);
        select(a, R.id.weightSpinner, 1);
        // The calculation saves these entries and both spinner choices, so a fresh launch in the
        // same test restores them.
        calculate(a, "300", "311", "154");

        // The second activity reads the saved preferences and recalculates on start; 274w matches
        // the two-effort result, because the lb unit affects only the per-weight ratio.
        MainActivity b = launch();
        assertEquals("300", text(b, R.id.editTextWatts));
        assertEquals("311", text(b, R.id.editTextWatts2));
        assertEquals(1, ((Spinner) b.findViewById(R.id.powerTypeSpinner)).getSelectedItemPosition());
        assertEquals("lb", ((Spinner) b.findViewById(R.id.weightSpinner)).getSelectedItem());
        assertEquals("274w", text(b, R.id.ftpNum));
        assertEquals(View.VISIBLE, visibility(b, R.id.editTextWatts2));
    }

    @Test
    public void resetClearsAndForgetsEntriesButKeepsChoices() {
        MainActivity a = launch();
        select(a, R.id.weightSpinner, 1);
        calculate(a, "250", "", "70");
        // Reset clears the fields, returns the zones to percentages, hides the results and removes
        // the saved power and weight, but keeps the chosen weight unit.
        a.findViewById(R.id.btnReset).performClick();
        assertEquals("", text(a, R.id.editTextWatts));
        assertEquals("", text(a, R.id.editTextWeight));
        assertEquals("56 - 75%", text(a, R.id.zone2));
        assertEquals(View.GONE, visibility(a, R.id.showFTP));
        assertEquals(View.GONE, visibility(a, R.id.btnReset));
        assertFalse(saved().contains("SavedPower"));
        assertFalse(saved().contains("SavedWeight"));
        assertEquals("lb", saved().getString("SavedWeightType", null));

        // With no saved entries, the next launch has nothing to calculate and keeps the results
        // hidden.
        MainActivity b = launch();
        assertEquals(View.GONE, visibility(b, R.id.ftpNum));
    }

    @Test
    public void settingsItemOpensSettingsWhoseFtpTheNextCalculationUses() {
        MainActivity a = launch();
        menu(a, R.id.action_settings);
        // The shadow records started intents instead of launching them, so the settings screen is
        // built here from the recorded intent.
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), started.getComponent().getClassName());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, started).setup().get();
        EditTextPreference ftp = (EditTextPreference) settings.findPreference("FTP");
        // setText saves the value into the default shared preferences, which the next Calculate
        // reads: at 100%, 250 W stays 250w.
        ftp.setText("100");
        calculate(a, "250", "", "70");
        assertEquals("250w", text(a, R.id.ftpNum));
    }

    @Test
    public void ftpThatIsNotANumberFallsBackToNinetyFive() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("FTP", "abc").commit();
        MainActivity a = launch();
        calculate(a, "250", "", "70");
        assertEquals("237w", text(a, R.id.ftpNum));
    }

    @Test
    public void helpButtonOpensInfo() {
        MainActivity a = launch();
        a.findViewById(R.id.helpButton).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        // The first child of the info layout is the text view that holds info_text.
        TextView shown = (TextView) ((ViewGroup) shadowOf(info).getContentView()).getChildAt(0);
        assertEquals(info.getString(R.string.info_text), shown.getText().toString());
    }

    @Test
    public void shareItemStartsChooserForPlainText() {
        MainActivity a = launch();
        menu(a, R.id.action_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Cycling Power Zones", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=com.branetro.cyclingpowerzonecalculator"));
    }

    @Test
    public void rateItemOpensMarketOrToastsWithoutOne() {
        MainActivity a = launch();
        menu(a, R.id.action_rate);
        assertEquals("market://details?id=com.branetro.cyclingpowerzonecalculator",
                shadowOf(a).getNextStartedActivity().getDataString());

        // From here on, the shadow application throws ActivityNotFoundException when no activity
        // resolves an intent, as a device without a market app would, and the activity answers
        // with a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu(a, R.id.action_rate);
        assertEquals("Couldn't launch the market", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackItemMailsOnlyWhenAnAppCanTakeIt() {
        MainActivity a = launch();
        menu(a, R.id.action_feedback);
        // By default no app handles mailto, so the activity starts nothing and raises no error.
        assertNull(shadowOf(a).getNextStartedActivity());

        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Implicit activity intents match only filters that declare the DEFAULT category, and the
        // mailto scheme lets ACTION_SENDTO with mailto: resolve.
        filter.addDataScheme("mailto");
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(mail, filter);
        // Now the mail intent resolves, so the activity starts it with the feedback address in
        // EXTRA_EMAIL.
        menu(a, R.id.action_feedback);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals("mailto:", sent.getDataString());
        assertEquals("feedback@example.com", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
