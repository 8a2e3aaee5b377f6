/*
 * Help screen that builds one HelpFragment per topic from parallel header and body string arrays
 * and stacks them in helpContainer in array order; the close button goes through
 * ButtonClickDispatcher kind 0.
 */
package com.bribero.ezbuzzer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.buzzer.HelpFragment;
import app.listeners.ButtonClickDispatcher;

/**
 * Lists the help topics, each one a HelpFragment that opens on a tap. HELP_KEY picks the topics:
 * 1 player, 2 host.
 */
public final class HelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.help_title);
        findViewById(R.id.btnHelpClose).setOnClickListener(new ButtonClickDispatcher(this, 0));
        // The fragment manager brings the topics back itself after a recreation.
        if (savedInstanceState == null) {
            // The extra key is read exactly as spelled; a missing extra gives 1, and every value
            // other than 2 shows the player topics.
            boolean host = getIntent().getIntExtra("com.bribero.ezubuzzer.HELP_KEY", 1) == 2;
            String[] headers = getResources().getStringArray(host ? R.array.help_host_headers : R.array.help_player_headers);
            String[] bodies = getResources().getStringArray(host ? R.array.help_host_bodies : R.array.help_player_bodies);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // bodies must be at least as long as headers, or the loop throws; extra bodies are
            // ignored.
            for (int index = 0; index < headers.length; index++) {
                transaction.add(R.id.helpContainer, new HelpFragment(headers[index], bodies[index]));
            }
            transaction.commit();
        }
    }
}
