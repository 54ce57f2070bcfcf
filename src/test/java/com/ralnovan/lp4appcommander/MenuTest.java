/*
 * Runs the toolbar menu items in simulation. Settings checks a stored password before it opens
 * SettingsActivity, Reset reconnects and reloads the lists, and About opens AboutActivity. The
 * settings test then edits preferences on the settings screen and resumes MainActivity to show
 * that they take effect.
 */
package com.ralnovan.lp4appcommander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** The menu's Settings, Reset and About in simulation. */
public class MenuTest extends AppTestBase {
    @Test
    public void settingsAskForThePasswordAndTakeEffect() {
        prefs().edit().putString("pref_settingspassword", "secret").commit();
        start();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        EditText password = fields().get(0);
        // The password prompt hides its text, while the settings screen's own password field,
        // checked below, shows it.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        password.setText("guess");
        ok();
        // A wrong password starts no activity, and a second menu click is needed to try again.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        idle();
        fields().get(0).setText("secret");
        ok();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // Reusing the intent from the menu starts SettingsActivity the way the app starts it.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat)
                settings.get().getSupportFragmentManager().findFragmentById(R.id.settings_container);
        for (String key : Arrays.asList("pref_mode", "pref_extvar", "pref_ip_addr", "pref_port", "pref_layout_display",
                "pref_layoutselect", "pref_printerselect", "pref_printerreset", "pref_countselect", "pref_dataselect",
                "pref_settingspassword")) {
            assertNotNull(key, screen.findPreference(key));
        }
        // The port field accepts numbers only.
        screen.findPreference("pref_port").performClick();
        idle();
        assertEquals(InputType.TYPE_CLASS_NUMBER, fields().get(0).getInputType());
        press(DialogInterface.BUTTON_NEGATIVE);
        screen.findPreference("pref_settingspassword").performClick();
        idle();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, fields().get(0).getInputType());
        press(DialogInterface.BUTTON_NEGATIVE);
        ((SwitchPreferenceCompat) screen.findPreference("pref_countselect")).setChecked(false);
        ((EditTextPreference) screen.findPreference("pref_layout_display")).setText("Form");
        // Home finishes the settings screen, which returns to MainActivity.
        shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        assertTrue(settings.get().isFinishing());

        // Pausing and resuming makes MainActivity read the preferences again. The count switch,
        // now off, disables the count button, and the display name replaces the layout label.
        controller.pause().resume();
        idle();
        assertFalse(button(R.id.buttonCount).isEnabled());
        assertEquals("Form", ((TextView) activity.findViewById(R.id.textLayout)).getText().toString());
    }

    @Test
    public void resetReconnectsAndReloadsTheLists() {
        start();
        List<String> calls = recordClientCalls();
        // Emptying the lists first shows that the reset fills them again.
        activity.layoutState.options.clear();
        activity.layoutState.printers.clear();
        shadowOf(activity).clickMenuItem(R.id.action_reset);
        idle();
        // The reset disconnects and then connects before any other client call.
        assertEquals(Arrays.asList("disconnect", "connect"), calls.subList(0, 2));
        assertEquals(Arrays.asList("Address label", "Price tag", "Shipping label"), activity.layoutState.options);
        assertEquals(2, activity.layoutState.printers.size());
    }

    @Test
    public void aboutShowsTheAboutText() {
        start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The started intent is used to build AboutActivity, whose text must mention the
        // simulation.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        String text = ((TextView) about.findViewById(R.id.textviewAbout)).getText().toString();
        assertTrue(text, text.contains("runs a simulation"));
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }
}
