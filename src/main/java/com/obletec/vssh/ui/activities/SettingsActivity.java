/*
 * Builds one settings screen from five preference resources and watches only the
 * synchronization-type list. Picking Dropbox unlinks any account, starts the link flow and refuses
 * the change. The stored value becomes Dropbox only when the link result comes back OK and sync
 * can be enabled. Any other choice disables sync and is stored at once.
 */
package com.obletec.vssh.ui.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.obletec.vssh.R;
import com.obletec.vssh.core.SSHPreferences;
import com.obletec.vssh.core.SSHSessionManager;

/**
 * The settings screens; SSHPreferences reads what they store. Choosing Dropbox for
 * synchronization links the account first, as the first-start prompt does.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * Request code that ties the Dropbox link result back to onActivityResult.
	 */
	private static final int REQUEST_LINK_TO_DBX = 2001;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
		addPreferencesFromResource(R.xml.pref_view);
		addPreferencesFromResource(R.xml.pref_keyboard);
		addPreferencesFromResource(R.xml.pref_touches);
		addPreferencesFromResource(R.xml.pref_sync);
		findPreference(SSHPreferences.kUserDefaultSyncType).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The list stores its entries as strings, so the new value is parsed before it is
				// compared with the Dropbox constant; a non-numeric entry would throw
				// NumberFormatException.
				boolean dropbox = Integer.parseInt((String) newValue) == SSHPreferences.SynchronizationTypeDropbox;
				if (dropbox) {
					SSHSessionManager.getInstance().getDropboxAccountManager().unlink();
					SSHSessionManager.getInstance().getDropboxAccountManager()
							.startLink(SettingsActivity.this, REQUEST_LINK_TO_DBX);
				} else {
					setSyncEnabled(false);
				}
				// Dropbox is stored only once the link answers.
				return !dropbox;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The value is set only when enabling succeeded, so a cancelled link or a failed enable
		// leaves the earlier type stored.
		if (requestCode == REQUEST_LINK_TO_DBX && resultCode == RESULT_OK && setSyncEnabled(true)) {
			((ListPreference) findPreference(SSHPreferences.kUserDefaultSyncType))
					.setValue(String.valueOf(SSHPreferences.SynchronizationTypeDropbox));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns false after showing the error in a dialog, so callers can skip storing a choice that
	 * did not take effect.
	 */
	private boolean setSyncEnabled(boolean enabled) {
		try {
			SSHSessionManager.getInstance().setSyncEnabled(enabled);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(this).setTitle("Synchronization error").setMessage(e.getLocalizedMessage())
					.setPositiveButton("OK", null).show();
			return false;
		}
	}
}
