/*
 * Shows the about_us layout and writes the about_us string into its title bar.
 */
package com.peldevo.mobile.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.peldevo.mobile.R;

/**
 * Static "about us" screen. The picture, text and version string all come from the about_us
 * layout; only the shared title bar is filled in here.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before findViewById, which otherwise finds no title and
        // leaves it blank.
        setContentView(R.layout.about_us);

        // The layout is expected to include the common title bar; without it there is no title.
        TextView titleTextView = (TextView) findViewById(R.id.title_name);
        if (titleTextView != null) {
            titleTextView.setText(R.string.about_us);
        }
    }
}
