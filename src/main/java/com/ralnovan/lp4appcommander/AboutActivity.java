/*
 * Shows the about screen by reading a raw text resource as UTF-8, rendering it as HTML into a
 * TextView, and closing the screen when up is pressed.
 */
package com.ralnovan.lp4appcommander;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class AboutActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        TextView textView = findViewById(R.id.textviewAbout);

        StringBuilder arc_str = new StringBuilder();
        InputStream arc_fis;
        Charset arc_charset = Charset.forName("UTF-8");
        try {
            arc_fis = this.getResources().openRawResource(R.raw.about_text);

        int arc_cntr;

        try {
            InputStreamReader arc_reader = new InputStreamReader(arc_fis, arc_charset);
            // Text is read in chunks of up to 1024 chars, and only the count read each time is
            // appended, so a short final chunk adds no stale chars.
            char[] arc_buffer = new char[1024];
            // read returns -1 at end of stream, which ends the loop.
            while ((arc_cntr = arc_reader.read(arc_buffer)) > 0) {
                arc_str.append(arc_buffer, 0, arc_cntr);
            }

        } finally {
            // Closing in finally releases the stream even when reading throws.
            if (arc_fis != null) {
                arc_fis.close();
            }
        }
        String textToSpan = arc_str.toString();
        // The two-argument Html.fromHtml exists from API 24; older devices use the single-argument
        // form.
        if (Build.VERSION.SDK_INT >= 24) {
            textView.setText(Html.fromHtml(textToSpan, 0));
        } else {
            textView.setText(Html.fromHtml(textToSpan));
        }
        } catch (IOException arc_ioe) {
            // the about text is left unset if it can't be read
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up navigation as handled after the screen is closed.
        this.finish();
        return true;
    }
}
