/*
 * Wraps one private SharedPreferences file with typed getters, single-key savers that each commit
 * synchronously, and batch writers for the login session and device ids. clear removes the session
 * keys but leaves "DeviceId" and "count". getPin builds a throwaway instance over the default file
 * on each call.
 */
package com.eldatia.caogen.smartlock.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.eldatia.caogen.smartlock.Constants;

/**
 * 描述：保存 Sharedpreference
 */
public class SharedPerefercesUtil {
    private Context context;
    /**
     * Set only by the two-argument constructor and null otherwise; nothing in this class reads it
     * back.
     */
    private String fileName;
    /** This instance's file: "UZU", or the file name given to the constructor. */
    private SharedPreferences preferences;

    public SharedPerefercesUtil(Context context) {
        this.context = context;
        // The default file name is "UZU".
        preferences = context.getSharedPreferences("UZU", Context.MODE_PRIVATE);// 实例化SharedPreferences
    }

    public SharedPerefercesUtil(Context context, String fileName) {
        this.context = context;
        this.fileName = fileName;
        preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);// 实例化SharedPreferences
    }

    public SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }

    /**
     * Returns only the values, with the keys dropped, in an order the map does not define.
     */
    public Object[] getAll() {
        return preferences.getAll().values().toArray();
    }

    public String getString(String key, String value) {
        return preferences.getString(key, value);
    }

    public boolean getBloolean(String key, boolean value) {
        return preferences.getBoolean(key, value);
    }

    public long getLong(String key, long value) {
        return preferences.getLong(key, value);
    }

    /**
     * A missing key yields 0, and a key stored as another type makes SharedPreferences throw
     * ClassCastException.
     */
    public int getIntValue(String key) {
        return preferences.getInt(key, 0);
    }

    public void saveParam(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        // commit writes to disk on the calling thread; its boolean result is discarded.
        editor.commit();
    }
    public void saveParam(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void saveParam(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void deleteCount() {
        preferences.edit().remove("count").commit();
    }

    public void addCount(int count) {
        preferences.edit().putInt("count", count).commit();
    }

    public SharedPreferences getSharedPreferencesObj() {
        return preferences;
    }

    /**
     * Keys and values are paired by index, so value must be at least as long as key; extra values
     * are ignored, and all pairs land in one commit.
     */
    public void saveStringArray(String[] key, String[] value) {
        SharedPreferences.Editor editor = preferences.edit();
        for (int i = 0; i < key.length; i++) {
            editor.putString(key[i], value[i]);
        }
        editor.commit();
    }

    /**
     * Each login save resets "is_auto_openlock" to false. "is_open_pwd" is true only for exactly
     * "1", so "0" or null both store false.
     */
    public void save(long uid, String token, String phone, String userPhoto, String userName, String unused, String isOpenPwd, String passKey) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("uid", uid);
        editor.putString("user_token", token);
        editor.putString("user_phone", phone);
        editor.putString("user_photo", userPhoto);
        editor.putString("user_name", userName);
        editor.putBoolean("is_auto_openlock", false);
        editor.putBoolean("is_open_pwd", "1".equals(isOpenPwd));
        editor.putString(Constants.PASS_KEY, passKey);
        editor.commit();
    }

    public void saveDeviceId(String deviceId, String clientId) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DeviceId", deviceId);
        editor.putString("clientid", clientId);
        editor.commit();
    }

    /**
     * The removals are applied together in one commit, and removing a key that is absent has no
     * effect.
     */
    public void clear(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove("uid");
        editor.remove("user_name");
        editor.remove("user_phone");
        editor.remove("user_token");
        editor.remove("user_photo");
        editor.remove("clientid");
        editor.remove("user_photo");
        editor.remove("user_name");
        editor.remove("is_auto_openlock");
        editor.remove("is_open_pwd");
        editor.remove(Constants.PASS_KEY);
        editor.commit();
    }

    public void remove(String key){
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    /** The gesture password from the default file. */
    public static String getPin(Context context) {
        // Returns an empty string when no gesture password has been stored.
        return new SharedPerefercesUtil(context).getString(Constants.PASS_KEY, "");
    }

}
