/*
 * Builds a settings screen from the preferences XML resource; the warning is silenced because
 * addPreferencesFromResource is deprecated on PreferenceActivity.
 */
package com.zallatia.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.zallatia.opticalflares_demo.R;

/**
 * Settings screen: shows the preference rows of res/xml/preferences.xml.
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
