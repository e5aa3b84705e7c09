/*
 * Shows the preferences from R.xml.preferences, stored under the preferences name "PREFERENCES",
 * and fills in a default download folder. The "cuenta" item opens Account. Back starts a new
 * MainActivity and finishes, rather than returning to whatever screen is below.
 */
package com.nortevia.cineathome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Settings kept in "PREFERENCES" (the TinyDB store that App reads): port, player, order of the
 * episodes, https fix, grid view, titles, download folder, and the way to Account.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before addPreferencesFromResource so the preferences are bound to this file and
        // not to the default one.
        getPreferenceManager().setSharedPreferencesName("PREFERENCES");
        addPreferencesFromResource(R.xml.preferences);

        // The default folder depends on the device, so it is set here rather than in the XML.
        EditTextPreference ruta = (EditTextPreference) findPreference("rutaD");
        // Only an unset value is filled, so a folder the user has typed is kept.
        if (ruta.getText() == null) {
            ruta.setText(Environment.getExternalStorageDirectory() + "/Download/CineAtHome/");
        }

        findPreference("cuenta").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Account comes back through a new SettingsActivity.
                startActivity(new Intent(SettingsActivity.this, Account.class));
                finish();
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
