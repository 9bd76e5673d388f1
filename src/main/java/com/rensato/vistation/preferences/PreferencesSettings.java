/*
 * Holds the country code and dark-mode flag that Preferences loads and saves with the rest of the
 * store; missing keys give an empty country and dark mode off.
 */
package com.rensato.vistation.preferences;

import android.content.SharedPreferences;

public class PreferencesSettings {
    private String mCountryCode = "";

    private Boolean mDarkMode = false;

    void load(SharedPreferences preferences) {
        mCountryCode =  preferences.getString("country", "");

        mDarkMode = preferences.getBoolean("darkMode", false);
    }

    void save(SharedPreferences.Editor editor) {
        editor.putString("country", mCountryCode);

        editor.putBoolean("darkMode", mDarkMode);
    }

    public Boolean getDarkMode() { return mDarkMode; }
    public void setDarkMode(Boolean darkMode) { mDarkMode = darkMode; }

    public String getCountryCode() { return mCountryCode; }
    public void setCountryCode(String countryCode) { mCountryCode = countryCode; }
}
