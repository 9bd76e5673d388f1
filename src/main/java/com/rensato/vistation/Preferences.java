/*
 * Keeps the app settings in static fields and persists them in a SharedPreferences store. Init
 * must run first: it opens the store, preferring an encrypted one under an AES-256 master key, and
 * copies each stored value into its field. Save writes all fields back under the same keys, so
 * callers change a field and then call Save to keep it.
 */
package com.rensato.vistation;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

public class Preferences {
    private static SharedPreferences mPreferences = null;
    public static String url = "";
    public static String user = "";
    public static String password = "";
    public static String loginKey = "";
    public static String vistationName = "";
    public static String country = "";
    public static String projectUUID = "";
    public static Boolean autoLogin = false;

    /**
     * Missing keys give the defaults, so a first run yields url vistation.local, autoLogin false
     * and empty strings elsewhere.
     */
    static void Init(Context context) {
        KeyGenParameterSpec keyGenParameterSpec = MasterKeys.AES256_GCM_SPEC;
        try {
            String mainKeyAlias = MasterKeys.getOrCreate(keyGenParameterSpec);
            // create an instance of EncryptedSharedPreferences
            mPreferences = EncryptedSharedPreferences.create(
                    "vistation_preferences",
                    mainKeyAlias,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
            Log.d("Preferences.Init", "Preferences.Init create encrypted key SUCCEEDED ");
        } catch (Exception e) {
            Log.d("Preferences.Init", "EXCEPTION: " + e);
            // Any exception while creating the key or opening the encrypted store lands here, and
            // the settings are then read from and saved to this plain private store.
            mPreferences = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        }

        url = mPreferences.getString("url", "vistation.local");
        user = mPreferences.getString("user", "");
        password = mPreferences.getString("password", "");
        vistationName = mPreferences.getString("vistation_name", "");
        country = mPreferences.getString("country", "");
        loginKey = mPreferences.getString("login_key", "");
        projectUUID = mPreferences.getString("project_uuid", "");
        autoLogin = mPreferences.getBoolean("auto_login", false);
    }

    public static void Save() {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("url", url);
        editor.putString("user", user);
        editor.putString("password", password);
        editor.putString("vistation_name", vistationName);
        editor.putString("country", country);
        editor.putString("login_key", loginKey);
        editor.putString("project_uuid", projectUUID);
        editor.putBoolean("auto_login", autoLogin);
        // apply commits in memory at once and writes to disk in the background, without reporting
        // a failed write.
        editor.apply();
    }
}
