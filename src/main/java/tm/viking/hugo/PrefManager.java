/*
 * Wraps the app's default SharedPreferences in a process-wide singleton with typed getters and
 * setters. The first Context given to getInstance fixes the preferences and one shared Editor;
 * later Contexts are ignored. Every setter commits synchronously, so the value is written when it
 * returns, and each getter supplies its own default for a missing key.
 */
package tm.viking.hugo;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

public class PrefManager {
	/**
	 * Reader and writer are static and are set together, once, by the first getInstance call.
	 */
	private static SharedPreferences cfgReader;
	private static SharedPreferences.Editor cfgWriter;
	private static PrefManager instance;
	private static Context context;

	protected PrefManager() {
	}

	public static PrefManager getInstance(Context context) {
		if (instance == null) {
			instance = new PrefManager();
		}
		// Gated on the stored context, not on instance, so a second call with another Context does
		// not rebind the preferences.
		if (PrefManager.context == null) {
			PrefManager.context = context;
			cfgReader = PreferenceManager.getDefaultSharedPreferences(context);
			cfgWriter = cfgReader.edit();
		}
		return instance;
	}

	/**
	 * True only until the first getInstance call.
	 */
	public static boolean isNull() {
		return (instance == null);
	}

	/**
	 * A missing key reads as false.
	 */
	public boolean getBoolean(String key) {
		return cfgReader.getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return cfgReader.getBoolean(key, defaultValue);
	}

	public void setBoolean(String key, boolean value) {
		cfgWriter.putBoolean(key, value);
		cfgWriter.commit();
	}

	/**
	 * A missing key reads as -1, so a stored -1 cannot be told apart from an absent one.
	 */
	public int getInt(String key) {
		return cfgReader.getInt(key, -1);
	}

	public int getInt(String key, int defaultValue) {
		return cfgReader.getInt(key, defaultValue);
	}

	public void setInt(String key, int value) {
		cfgWriter.putInt(key, value);
		cfgWriter.commit();
	}

	/**
	 * A missing key reads as 0.
	 */
	public long getLong(String key) {
		return cfgReader.getLong(key, 0);
	}

	public void setLong(String key, long value) {
		cfgWriter.putLong(key, value);
		cfgWriter.commit();
	}

	public String getString(String key) {
		return cfgReader.getString(key, null);
	}

	public void setString(String key, String value) {
		cfgWriter.putString(key, value);
		cfgWriter.commit();
	}

	/**
	 * Stored as a Base64 string with Base64.DEFAULT, the same flag used by setByteArray. A missing key
	 * returns null.
	 */
	public byte[] getByteArray(String key) {
		String s = cfgReader.getString(key, null);
		if (s == null)
			return null;

		return Base64.decode(s, Base64.DEFAULT);
	}

	public void setByteArray(String key, byte[] value) {
		// Base64.DEFAULT can add line breaks to long output; decoding with the same flag in
		// getByteArray accepts them.
		String s = Base64.encodeToString(value, Base64.DEFAULT);
		cfgWriter.putString(key, s);
		cfgWriter.commit();
	}

	/**
	 * A missing key reads as -1.
	 */
	public float getFloat(String key) {
		return cfgReader.getFloat(key, -1);
	}

	public void setFloat(String key, float value) {
		cfgWriter.putFloat(key, value);
		cfgWriter.commit();
	}

	public void remove(String key) {
		cfgWriter.remove(key);
		cfgWriter.commit();
	}
}
