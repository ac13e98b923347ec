package com.obletec.vssh.ui.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.obletec.vssh.R;

/**
 * The settings screens; SSHPreferences reads what they store.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
		addPreferencesFromResource(R.xml.pref_view);
		addPreferencesFromResource(R.xml.pref_keyboard);
		addPreferencesFromResource(R.xml.pref_touches);
		addPreferencesFromResource(R.xml.pref_sync);
	}
}
