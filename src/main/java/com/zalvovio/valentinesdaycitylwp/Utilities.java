package com.zalvovio.valentinesdaycitylwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class Utilities {

	// Registers this install with the app's server (R.string.register_url): one blocking request
	// with the package name and this install's id. A failure is left for the next start.
	public static void register(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String installID = prefs.getString("installID", null);
		// The id is made once and kept in the default preferences, so every request from this
		// install sends the same id.
		if (installID == null) {
			installID = UUID.randomUUID().toString();
			prefs.edit().putString("installID", installID).commit();
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.register_url)
					+ "?package=" + context.getPackageName() + "&id=" + installID).openConnection();
			// This sends the request and waits for the status; the body isn't read.
			connection.getResponseCode();
			connection.disconnect();
		} catch (IOException e) {
		}
	}
}
