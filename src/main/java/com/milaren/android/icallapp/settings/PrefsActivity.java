package com.milaren.android.icallapp.settings;

import android.os.Bundle;
import android.preference.Preference;
import android.view.ViewGroup;

import com.milaren.android.R;
import com.milaren.android.icallapp.BasePreferenceActivity;

/**
 * Settings screen over res/xml/prefs.xml; Settings reads the same keys.
 */
public class PrefsActivity extends BasePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_pane);
		// Inflated before findPreference, which finds nothing until then.
		addPreferencesFromResource(R.xml.prefs);
		// The sign-in server's address shows as its summary, kept current as the user edits it.
		Preference loginUrl = findPreference(Settings.KEY_LOGIN_URL);
		// Starts from the stored value, or the default when none is stored.
		loginUrl.setSummary(settings.getLoginUrl());
		loginUrl.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				preference.setSummary((String) newValue);
				// True lets the new value be stored.
				return true;
			}
		});
		initNavBar((ViewGroup) findViewById(R.id.settingsPane), R.id.navSettings);
	}
}
