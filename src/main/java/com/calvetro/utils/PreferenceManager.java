/*
 * Wraps the per-user java.util.prefs node for this class's package in a lazily created singleton.
 * get and put act on that node, and savePreferences flushes it to the backing store.
 */
package com.calvetro.utils;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The application's preferences, kept in the user's java.util.prefs store.
 */
public class PreferenceManager implements IPrefs {
	private static PreferenceManager instance;

	private final Preferences preferences = Preferences.userNodeForPackage(PreferenceManager.class);

	/**
	 * synchronized so concurrent first calls still create only one instance.
	 */
	public static synchronized PreferenceManager getInstance() {
		if (instance == null) {
			instance = new PreferenceManager();
		}
		return instance;
	}

	@Override
	public String get(String key, String defaultValue) {
		return preferences.get(key, defaultValue);
	}

	public void put(String key, String value) {
		preferences.put(key, value);
	}

	public void savePreferences() {
		try {
			// A BackingStoreException is printed and not rethrown, so callers get no signal from a
			// failed flush.
			preferences.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
	}
}
