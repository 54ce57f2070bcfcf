/*
 * Hosts the settings screen by placing a preference fragment in the settings container. The
 * fragment loads the preference XML, then sets the edit dialog of the port preference to numeric
 * input and that of the settings password to visible text. Up closes the screen.
 */
package com.ralnovan.lp4appcommander;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // replace removes any fragment already in the container, so a recreated activity shows one
        // fragment, not two stacked.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.settings_container, new SettingsFragment());
        ft.commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        this.finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            // Both keys must exist in the preference XML, since the listeners are set on the
            // returned preferences without a null check.
            EditTextPreference port = findPreference("pref_port");
            // The listener runs each time the dialog's EditText is bound, so the input type is
            // applied on every opening.
            port.setOnBindEditTextListener(SettingsFragment::setNumberInput);
            EditTextPreference password = findPreference("pref_settingspassword");
            password.setOnBindEditTextListener(SettingsFragment::setVisiblePasswordInput);
        }

        public static void setNumberInput(final EditText editText) {
            // Selecting all lets typing replace the current port instead of appending to it.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.selectAll();
        }

        public static void setVisiblePasswordInput(final EditText editText) {
            // The visible-password variation shows the typed characters instead of masking them.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }
}
