/*
 * Drives the developer overrides screen. After login, openOverrides goes to Settings and feeds the
 * accelerometer a burst of alternating readings until a hidden row appears, then opens the
 * preference screen behind that row. tapPreference finds a preference row by its key in the list
 * adapter and clicks it, and setText uses it to fill in an edit-text preference's dialog. The test
 * then enables the SIM check overrides and sets the refresh period, checking both the summary
 * shown and the value Overrides reads back.
 */
package com.cysadex.settings.frontend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cysadex.JobTestBase;
import com.cysadex.cp.Cable_Bahamas_Ltd_5126.R;
import com.cysadex.host.Device;
import com.cysadex.settings.Overrides;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The developer overrides screen, opened by shaking the phone on Settings. */
public class DevOverridesTest extends JobTestBase {
    @Test
    public void shakeOpensOverridesAndSetsSimCheckPeriod() {
        loginToMain("2425550100", "alice2024");
        DevOverridesPrefActivity overrides = openOverrides();
        // The title is drawn white on the blue toolbar.
        ArrayList<View> titles = new ArrayList<>();
        // Collects every view under the toolbar whose text matches the screen's title string; only
        // the first one found is checked.
        overrides.findViewById(R.id.developer_settings_toolbar).findViewsWithText(titles,
                overrides.getString(R.string.layout_settings_dev_overrides), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(Color.WHITE, ((TextView) titles.get(0)).getCurrentTextColor());

        Preference period = overrides.findPreference("sim check refresh period seconds");
        // While overrides are off, the period is disabled and shows 86400 seconds, which is one
        // day.
        assertEquals("86400", String.valueOf(period.getSummary()));
        assertTrue(!period.isEnabled());
        // Turning on the overrides switch makes the period editable and changes its summary to
        // 900.
        tapPreference(overrides, "sim check overrides enabled");
        assertTrue(period.isEnabled());
        assertEquals("900", String.valueOf(period.getSummary()));

        // A period that is not a number counts as none: the shortest, 600 s, is shown.
        setText(overrides, "sim check refresh period seconds", "15m");
        assertEquals("600", String.valueOf(period.getSummary()));
        setText(overrides, "sim check refresh period seconds", "1800");
        assertEquals("1800", String.valueOf(period.getSummary()));
        // The value typed is what Overrides returns, and the enabling switch is reflected in the
        // override's own state.
        assertEquals(1800, Overrides.SIM_CHECK_REFRESH_PERIOD_SECONDS.getInt());
        assertTrue(Overrides.SIM_CHECK_OVERRIDES_ENABLED.isEnabled());
    }

    /** From the main screen: Settings, a shake of the phone, then the developer settings row. */
    public static DevOverridesPrefActivity openOverrides() {
        // The phone has an accelerometer.
        SensorManager sensors = Device.app().getSystemService(SensorManager.class);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        // The accelerometer is added only when the shadow has none, so calling this helper twice
        // still leaves one sensor.
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
            shadowSensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        }
        // Either profile button may be the one on show, and whichever is shown is clicked.
        click(view(R.id.profileInToolbarButton).isShown() ? R.id.profileInToolbarButton : R.id.profileInToolbarPlaceholderButton);
        screen(SettingsActivity.class);
        assertTrue(Device.waitFor(() -> Device.front().findViewById(R.id.settingsList) != null
                && Device.front().findViewById(R.id.settingsList).isShown(), 10000));
        // Before the shake the developer row must not be visible, so its later appearance can only
        // come from the shake.
        assertNotEquals(View.VISIBLE, view(R.id.devOverridesView).getVisibility());

        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Fourteen readings alternate between 0 and 20 on all three axes (even i gives 0, odd i
        // gives 20). Each comes 120 ms after the last, on both the main looper's clock and the
        // wall clock.
        for (int i = 0; i < 14; i++) {
            float g = i % 2 == 0 ? 0f : 20f;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
            try {
                Thread.sleep(120);
            } catch (InterruptedException e) {
                // An interrupt is rethrown unchecked because the helper declares no checked
                // exceptions.
                throw new IllegalStateException(e);
            }
            shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {g, g, g}).build());
        }
        assertTrue(Device.waitFor(() -> view(R.id.devOverridesView).getVisibility() == View.VISIBLE, 5000));
        click(R.id.devOverridesView);
        DevOverridesPrefActivity overrides = screen(DevOverridesPrefActivity.class);
        // tapPreference reads the list adapter, so this helper returns only once the preference
        // screen and its adapter exist, and fails after 10 s otherwise.
        assertTrue(Device.waitFor(() -> overrides.getPreferenceScreen() != null
                && overrides.getListView().getAdapter() != null, 10000));
        return overrides;
    }

    /** Taps a row of the preference list. */
    public static void tapPreference(PreferenceActivity screen, String key) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by preference key, and rows that are not Preference objects are passed
        // over.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The click is given a row view freshly built by the adapter, so the row does not
                // need to be on screen.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                Device.settle();
                return;
            }
        }
        // A key with no matching row fails the test at once instead of doing nothing.
        throw new AssertionError("no preference " + key);
    }

    /** Taps a text preference, types into its dialog and presses OK. */
    public static void setText(PreferenceActivity screen, String key, String text) {
        tapPreference(screen, key);
        // The key must name an EditTextPreference or the cast fails; its dialog is open only
        // because the row was just tapped.
        EditTextPreference preference = (EditTextPreference) screen.findPreference(key);
        Dialog dialog = preference.getDialog();
        assertNotNull(dialog);
        preference.getEditText().setText(text);
        // Pressing the positive button is what stores the text; setting the edit field alone saves
        // nothing.
        Device.tap(((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE));
        Device.settle();
    }
}
