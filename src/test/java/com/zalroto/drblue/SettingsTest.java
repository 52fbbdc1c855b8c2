/*
 * Walks the settings flows end to end. Choosing a sport saves it under the key sport23423 and
 * opens the main screen with it. Changes in the settings screen rebuild the preference list and
 * show when the main screen starts again. A first launch moves old bare settings under Paintball.
 */
package com.zalroto.drblue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.zalroto.drblue.model.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

public class SettingsTest extends Screens {

    @Test
    public void pickingASportSavesItAndOpensTheMainScreenWithIt() {
        Activity select = launch(SelectSportActivity.class).get();
        ListView list = select.findViewById(R.id.listViewSports);
        // Two sports are listed, Paintball and Nerf.
        assertEquals(2, list.getChildCount());
        assertNotNull(withText(list, "Paintball"));
        withText(list, "Nerf").performClick();
        assertEquals("Nerf", prefs().getString("sport23423", null));

        // The pick also starts the main screen, which is built from that intent.
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Nerf", text(main, R.id.textViewSport));
    }

    @Test
    public void settingsChangesRebuildTheScreenAndShowOnTheNextStart() {
        ActivityController<MainActivity> main = launch(MainActivity.class);
        shadowOf(main.get()).clickMenuItem(R.id.menu_settings);
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // The main screen is stopped while settings are open, as when the user leaves it.
        main.pause().stop();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // Settings shows up navigation.
        assertTrue((settings.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ((ListPreference) settings.findPreference("Nerf/units")).setValue("m/s");
        // Kept to compare after the sport switches; Nerf's unit, set just above, shows once Nerf
        // is the sport.
        PreferenceScreen before = settings.getPreferenceScreen();
        ((ListPreference) settings.findPreference("sport23423")).setValue("Nerf");
        // Changing the sport replaces the preference screen with a new one.
        assertNotSame(before, settings.getPreferenceScreen());
        // Paintball's keys are still found in the rebuilt screen.
        assertNotNull(settings.findPreference("Paintball/limitadd"));

        // Restarting, not recreating, must pick up both the sport and its unit.
        main.restart();
        ShadowLooper.idleMainLooper();
        assertEquals("Nerf", text(main.get(), R.id.textViewSport));
        assertEquals("m/s", text(main.get(), R.id.textViewUnit));
    }

    @Test
    public void migrationMovesBareSettingsToPaintballWhoseJoulesUseItsWeight() {
        // Bare units and weight stand for Paintball; the existing Nerf key must stay as it is.
        prefs().edit().putString("units", "joules").putString("weight", "5").putString("Nerf/units", "mph").commit();
        Activity main = launch(MainActivity.class).get();
        assertEquals("joules", text(main, R.id.textViewUnit));
        assertFalse(prefs().contains("units"));
        assertFalse(prefs().contains("weight"));
        assertEquals("mph", prefs().getString("Nerf/units", null));
        Map<String, ?> migrated = new HashMap<>(prefs().getAll());
        // A second run changes nothing.
        SettingsManager.performMigration(prefs());
        assertEquals(migrated, prefs().getAll());

        // 0x0BB8 is 3000; with the migrated Paintball weight of 5 the screen shows 4.56 joules.
        connect(main, 202).shoot(0x0B, 0xB8, 10);
        ShadowLooper.idleMainLooper();
        assertEquals("4.56", text(main, R.id.textViewResult));
    }
}
