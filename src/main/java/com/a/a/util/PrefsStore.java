package com.a.a.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;

import java.util.Set;

/**
 * Helper class to store simple key/value pairs in shared preferences.<br>
 * Key name is up to the user, value types: String, Boolean, Set&lt;String&gt;
 * 
 * 
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PrefsStore
{

	// ---------- MEMBERS
	private final Context	context;
	private String				prefsName	= "MyPrefs";
	private SharedPreferences	prefs;

	// ---------- CONSTRUCTORS
	public PrefsStore(Context ctxt, String name)
	{
		context = ctxt;
		// The "MyPrefs" default is always replaced here, before initPrefs opens the file.
		prefsName = name;
		initPrefs();
	}

	// ---------- PUBLIC METHODS
	/**
	 * Store a boolean value in shared preferences for the keyName key
	 */
	public void putBoolean(String keyName, boolean value)
	{
		Editor eee = prefs.edit();

		eee.putBoolean(keyName, value);
		// commit() writes to disk synchronously and blocks the calling thread.
		eee.commit();
	}

	/**
	 * Store a string value in shared preferences for the keyName key
	 */
	public void putString(String keyName, String value)
	{
		Editor eee = prefs.edit();

		eee.putString(keyName, value);
		eee.commit();
	}

	/**
	 * Store a Set<String> value in shared preferences for the keyName key
	 */
	public void putStringSet(String keyName, Set<String> value)
	{
		prefs.edit().putStringSet(keyName, value).commit();
	}

	public Set<String> getStringSet(String keyName)
	{
		// Returns null when the key is absent.
		return prefs.getStringSet(keyName, null);
	}

	/**
	 * Retrieve a boolean value from shared preferences for the keyName key
	 */
	public boolean getBoolean(String keyName)
	{
		// Returns false when the key is absent; a key stored as another type throws
		// ClassCastException.
		return prefs.getBoolean(keyName, false);
	}

	/**
	 * Retrieve a string value from shared preferences for the keyName key
	 */
	public String getString(String keyName)
	{
		// An absent key returns an empty string, not null; getStringOr allows a null default.
		return prefs.getString(keyName, "");
	}

	/**
	 * Retrieve a boolean value from shared preferences for the keyName key
	 */
	public boolean getBooleanOr(String keyName, boolean defValue)
	{
		return prefs.getBoolean(keyName, defValue);
	}

	/**
	 * Retrieve a string value from shared preferences for the keyName key
	 */
	public String getStringOr(String keyName, String defValue)
	{
		return prefs.getString(keyName, defValue);
	}

	// ---------- PRIVATE METHODS
	private void initPrefs()
	{
		// MODE_PRIVATE limits the file to this app; stores opened with the same name share one
		// preferences object.
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	}
}
