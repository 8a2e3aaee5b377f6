/*
 * Settings screen holding a single SettingsFragment in settingsContainer, built from the
 * SETTINGS_MENU extra of the launching intent.
 */
package com.bribero.ezbuzzer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.buzzer.SettingsFragment;

/**
 * Shows the settings of one screen. SETTINGS_MENU picks the variant: 1 player, 2 host, 3 host and
 * play.
 */
public final class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.settings_title);
        // The fragment manager brings the fragment back itself after a recreation.
        if (savedInstanceState == null) {
            // A missing extra falls back to 1; the value goes to SettingsFragment unchecked, so
            // any other number reaches it as is.
            int mode = getIntent().getIntExtra("com.bribero.ezbuzzer.SETTINGS_MENU", 1);
            // replace rather than add leaves exactly one fragment in the container.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settingsContainer, new SettingsFragment(mode))
                    .commit();
        }
    }
}
