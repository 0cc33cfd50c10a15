/*
 * Loads the app's settings from the default SharedPreferences into public fields, mixing stored
 * values with fixed constants, and writes single values back. Each savePref overload commits one
 * key and then re-runs init so the fields match what was stored, and other classes create their
 * own PrefManager and read the fields directly.
 */
package com.zallatia.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

public class PrefManager {
	Context c;
	// SharedPreferences
	SharedPreferences prefs;

	// static config vars
	public boolean isFullVersion;

	// default variables
	public int saveImageQuality;
	public int saveImageMaxSize;
	public int saveImageSize;
	public int countDemoPresets;
	public boolean upscaleSmallerImages;
	public boolean saveImageToGallery;
	public String saveFolder;
	public String saveFileNamePrefix;
	public String[] lang;
	public boolean editPresets = false;
	public boolean preloadImage = false;

	public int defaultTintColor;

	// full version url
	public String fullVersionURL;

	//folders
	public String presetFolder;
	public String flareFolder;

	// calculation variable - rescale images while flare calculation 
	public int hiResCalculationFactor;

	public PrefManager(Context context) {
		// persist the context for later use
		c = context;

		// init prefs
		init();
	}

	/**
	 * Called from the constructor and after every savePref; any key missing from storage falls
	 * back to the second argument of its get call, so a fresh install sees the defaults given
	 * here.
	 */
	private void init() {
		// set the application preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(c);

		isFullVersion = true;
		// isFullVersion is set on the line above, so this default is always 85; that line must
		// stay first because the ternary reads it.
		saveImageQuality = prefs.getInt("saveImageQuality", isFullVersion ? 85 : 70);
		saveImageMaxSize = 2400;
		countDemoPresets = 3;
		saveFolder = prefs.getString("saveFolder", "opticalFlares");
		saveFileNamePrefix = prefs.getString("saveFileNamePrefix", "opticalFlares_");
		saveImageSize = prefs.getInt("saveImageSize", 1200);
		upscaleSmallerImages = prefs.getBoolean("upscaleSmallerImages", false);
		saveImageToGallery = prefs.getBoolean("saveImageToGallery", true);
		defaultTintColor = Color.WHITE ;
		fullVersionURL = "market://details?id=com.zallatia.opticalflares";
		presetFolder = "presets/default";
		flareFolder = "img/";
		hiResCalculationFactor = 2;
	}

	/**
	 * commit writes synchronously before init re-reads storage, so the fields show the new value
	 * as soon as this returns, e.g. savePref("saveImageSize", 1800) leaves saveImageSize at 1800.
	 */
	public void savePref(String key, String value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
		init();
	}
	
	public void savePref(String key, boolean value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(key, value);
		edit.commit();
		init();
	}

	public void savePref(String key, int value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
		init();
	}

	public void savePref(String key, float value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putFloat(key, value);
		edit.commit();
		init();
	}

	public void savePref(String key, long value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putLong(key, value);
		edit.commit();
		init();
	}

	/**
	 * Removes every stored key but does not call init, so this instance's fields keep their
	 * earlier values until a savePref or a new PrefManager reloads them.
	 */
	public void clearPrefs() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}
}
