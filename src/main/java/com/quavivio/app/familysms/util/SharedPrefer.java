/*
 * Stores and reads single typed settings, plus the logged-in user's id, account and token, in one
 * preferences file. Each put, remove or batch opens the file by name, edits it and commits, while
 * each get reads with a caller's default. setUser and getUser share the keys login_id,
 * login_account and login_token, so a user written by one is read back by the other.
 */
package com.quavivio.app.familysms.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavivio.app.familysms.bean.User;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every value lives in the one private preferences file "prefer_quavivio". commit() writes
 * synchronously before returning. Reading a key back with a getter of a different type than it was
 * stored with throws ClassCastException.
 */
public class SharedPrefer 
{
	/**
	 * The overload is picked by the static type of the value: a literal 5 stores an int and 5L a
	 * long. There is no double overload, so a double needs a cast to float.
	 */
	public static void putSetting(Context ctx, String key, String value)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	public static void putSetting(Context ctx, String key, boolean value)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public static void putSetting(Context ctx, String key, int value)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public static void putSetting(Context ctx, String key, long value)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(key, value);
		editor.commit();
	}
	
	public static void putSetting(Context ctx, String key, float value)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(key, value);
		editor.commit();
	}
	
	
	/**
	 * The default comes back whenever the key is absent, including after removeSetting.
	 */
	public static String getSetting(Context ctx, String key, String defVal)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
        return preferences.getString(key, defVal);
	}
	
	public static boolean getSetting(Context ctx, String key, boolean defVal)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
        return preferences.getBoolean(key, defVal);
	}
	
	public static int getSetting(Context ctx, String key, int defVal)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
        return preferences.getInt(key, defVal);
	}
	
	public static long getSetting(Context ctx, String key, long defVal)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
        return preferences.getLong(key, defVal);
	}
	
	public static float getSetting(Context ctx, String key, float defVal)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
        return preferences.getFloat(key, defVal);
	}

	/**
	 * Removing a key that is not stored leaves the file unchanged.
	 */
	public static void removeSetting(Context ctx, String key)
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
	}

	/**
	 * Every value is stored as a string through getString, so a JSON number 3 must be read back
	 * with the String getter as "3". The whole object goes in one commit, and if getString throws,
	 * commit is never reached and nothing is written.
	 */
	public static void putSetting(Context ctx, JSONObject jo)throws JSONException
	{
		SharedPreferences preferences = ctx.getSharedPreferences("prefer_quavivio", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		Iterator<String> it = jo.keys();
		String key;
		while(it.hasNext()){
			key = it.next();
			editor.putString(key, jo.getString(key));
		}
		editor.commit();
	}
	
	/**
	 * Each key gets its own commit. optString gives an empty string for a missing field, so a
	 * reply without "token" stores an empty token rather than keeping the old one.
	 */
	public static void setUser(Context ctx, JSONObject o)throws JSONException
	{
		SharedPrefer.putSetting(ctx, "login_id", o.optString("id"));
		SharedPrefer.putSetting(ctx, "login_account", o.optString("account"));
		SharedPrefer.putSetting(ctx, "login_token", o.optString("token"));
	}
	
	/**
	 * Returns a new User on each call; fields never stored, as before any setUser, come back as
	 * empty strings.
	 */
	public static User getUser(Context ctx)
	{
		User user = new User();
		user.id = getSetting(ctx, "login_id", "");
		user.account = getSetting(ctx, "login_account", "");
		user.token = getSetting(ctx, "login_token", "");
		return user;
	}
}
