package com.milaren.android.icallapp.settings;

import android.os.Bundle;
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
		addPreferencesFromResource(R.xml.prefs);
		initNavBar((ViewGroup) findViewById(R.id.settingsPane), R.id.navSettings);
	}
}
