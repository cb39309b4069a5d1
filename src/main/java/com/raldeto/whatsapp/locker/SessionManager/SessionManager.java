/*
 * Persists the app's settings in one private SharedPreferences file: a list of blocked-app
 * strings, the password, security question, email, a boolean flag and a success-tries count. Each
 * setter opens an editor and writes a single key, and each getter reads that key back with a fixed
 * default. The string list is saved as one JSON string through Gson, so every save replaces the
 * whole list. String writes use commit, which blocks until the value is written, while the flag
 * and counter use apply, which writes in the background.
 */
package com.raldeto.whatsapp.locker.SessionManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SessionManager {

    public static final String PREFS_NAME = "MyPrefsFile";
    SharedPreferences mPrefs;
    private Context mContext;

    public SessionManager(Context mContext) {
        this.mContext = mContext;
        // Instances opened with the same name share one preferences file, so values written
        // through one SessionManager are seen by any other in the process.
        mPrefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setBlockedAppsList(ArrayList<String> blockedApps) {

        Gson gson = new Gson();
        String json = gson.toJson(blockedApps);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("blockedApps", json);
        prefsEditor.commit();
    }

    public ArrayList<String> getBlockedAppsList() {

        ArrayList<String> sectionlist;

        Gson gson = new Gson();
        // Gson parses the empty-string default to null, and the check below turns that into the
        // placeholder list.
        String json = mPrefs.getString("blockedApps", "");
        Type type = new TypeToken<List<String>>() {
        }.getType();
        sectionlist = gson.fromJson(json, type);
        if (sectionlist == null) {
            // Nothing stored yet: return a list holding a single placeholder entry
            sectionlist = new ArrayList<>();
            sectionlist.add("roughText");
        }
        return sectionlist;

    }


    public void setPassword(String password) {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("password", password);
        prefsEditor.commit();
    }

    public void setSecurityQuestion(String SecurityQuestion) {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("SecurityQuestion", SecurityQuestion);
        prefsEditor.commit();
    }

    public String getSecurityQuestion() {
        return mPrefs.getString("SecurityQuestion", "");
    }


    public String getPassword() {
        return mPrefs.getString("password", "");
    }

    public void setEmail(String email) {
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putString("email", email);
        prefsEditor.commit();
    }

    public String getEmail() {
        return mPrefs.getString("email", "");
    }

    public void setFlag(boolean Flag) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("Flag", Flag);
        editor.apply();
    }

    public boolean getFlag() {
        // Reads false until setFlag has stored a value.
        return mPrefs.getBoolean("Flag", false);
    }

    public void setPasswordSuccessTries(int SuccessTries) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("SuccessTries", SuccessTries);
        editor.apply();
    }

    public int getPasswordSuccessTries() {
        // Reads 0 until a count has been stored.
        return mPrefs.getInt("SuccessTries", 0);
    }


}
