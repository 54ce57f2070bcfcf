package com.ralnovan.lp4appcommander;

import a.b.k.l;
import a.j.a.r;
import a.n.f;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

public class SettingsActivity extends l {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        a.b.k.a_2 actionBar = l();
        if (actionBar != null) {
            actionBar.c(true);
        }
        r ft = g().a();
        ft.a(R.id.settings_container, new SettingsFragment(), null, 2);
        ft.a();
    }

    @Override
    public boolean p() {
        this.finish();
        return true;
    }

    public static class SettingsFragment extends f {
        public static void setNumberInput(final EditText editText) {
            // Number class alone accepts only digits, with no sign or decimal point.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Selecting the whole current value lets typed input replace it.
            editText.selectAll();
        }

        public static void setVisiblePasswordInput(final EditText editText) {
            // The visible-password variation shows the characters as typed instead of masking
            // them.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }
}
