/*
 * Wraps one private SharedPreferences file, GLOBAL_PREFERENCES, that holds both string and int
 * values under caller-chosen keys. init must be called first: until then, saves do nothing,
 * getOptionByKey returns 0 and getValueByKey returns null.
 */
package com.seltevo.qosapplication.adapter;

import android.content.Context;
import android.content.SharedPreferences;

public class StoreAdapter {
    private SharedPreferences mSharedPreferences = null;

    public void init(Context context) {
        mSharedPreferences = context.getSharedPreferences("GLOBAL_PREFERENCES", Context.MODE_PRIVATE);
    }

    public void saveOption(String key, int value) {
        if(mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt(key, value);
            // apply() updates the in-memory values at once and writes to disk in the background,
            // so a read straight after the save already sees the new value.
            editor.apply();
        }
    }

    public int getOptionByKey(String key) {
        if(mSharedPreferences != null) {
            return mSharedPreferences.getInt(key, 0);
        }
        return 0;
    }

    public void saveValue(String key, String value) {
        if(mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public String getValueByKey(String key) {
        if(mSharedPreferences != null) {
            // A key that was never saved gives "", unlike the null returned when init has not been
            // called.
            return mSharedPreferences.getString(key, "");
        }
        return null;
    }
}
