/*
 * Reads and writes single values in one app-private SharedPreferences file, opening it afresh on
 * each call so callers only pass a Context and a key. Getters return the caller's default when the
 * key is absent. Writers commit each change at once and ignore the success flag that commit()
 * returns.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Set;

public class PreferencesManager {

	/**
	 * Every method uses this name, so changing it points them all at another file and values saved
	 * under the old name are no longer read.
	 */
	final static String PREFERENCES_NAME = "amplus.preferences";
	
	/**
	 * Like every getter here, this throws ClassCastException if the key holds a value of another
	 * type.
	 */
	public static boolean getBooleanPreference(Context context, String key, boolean defValue){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getBoolean(key, defValue);
	}
	
	public static float getFloatPreference(Context context, String key, float defValue){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getFloat(key, defValue);
	}
	
	public static int getIntPreference(Context context, String key, int defValue){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(key, defValue);
	}
	
	public static long getLongPreference(Context context, String key, long defValue){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getLong(key, defValue);
	}
	
	public static String getStringPreference(Context context, String key, String defValue){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getString(key, defValue);
	}
	
	public static Set<String> getStringSetPreference(Context context, String key, Set<String> defValue){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return prefs.getStringSet(key, defValue);
	}
	
	/**
	 * Each writer opens its own Editor and commits immediately, so storing several keys costs one
	 * blocking disk write per key on the calling thread.
	 */
	public static void putBooleanPreference(Context context, String key, boolean value){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putBoolean(key, value).commit();
	}
	
	public static void putFloatPreference(Context context, String key, float value){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putFloat(key, value).commit();
	}
	
	public static void putIntPreference(Context context, String key, int value){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putInt(key, value).commit();
	}
	
	public static void putLongPreference(Context context, String key, long value){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putLong(key, value).commit();
	}
	
	public static void putStringPreference(Context context, String key, String value){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putString(key, value).commit();
	}
	
	public static void putStringSetPreference(Context context, String key, Set<String> value){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.putStringSet(key, value).commit();
	}
	
	/**
	 * Removing an absent key still commits, leaving the stored values unchanged.
	 */
	public static void removePreference(Context context, String key){
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit();
		editor.remove(key).commit();
	}
}
