/*
 * Builds the settings screen from R.xml.settings; each preference stores its value in the app's
 * default shared preferences.
 */
package com.zalvovio.valentinesdaycitylwp;

import android.os.Bundle;
import android.preference.PreferenceActivity;

// The preferences that LiveWallpaperService's engine reads.
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
