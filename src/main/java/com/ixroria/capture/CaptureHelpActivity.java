/*
 * Builds its screen in code: a padded text view, whose string is formatted with
 * Capture.VIDEO_DURATION, inside a scroll view, with one listener on both that calls finish().
 */
package com.ixroria.capture;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixroria.R;

/**
 * How highlight capture works, opened from the capture screen's help button. A tap closes it.
 */
public class CaptureHelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 24 dp becomes pixels through the screen density, so at a density of 2.0 the padding is
        // 48 px on each side.
        float density = getResources().getDisplayMetrics().density;
        TextView text = new TextView(this);
        int padding = (int) (24 * density);
        text.setPadding(padding, padding, padding, padding);
        text.setTextSize(16);
        text.setText(getString(R.string.capture_help_text, Capture.VIDEO_DURATION));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        // The listener goes on both views, so a tap on the text or on the scroll view around it
        // closes the screen.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        scroll.setOnClickListener(close);
        text.setOnClickListener(close);
        setTitle(R.string.capture_help_title);
        setContentView(scroll);
    }
}
