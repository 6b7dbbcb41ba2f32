package com.calvetro.utils;

/**
 * Read access to stored preferences.
 */
public interface IPrefs {
	String get(String key, String defaultValue);
}
