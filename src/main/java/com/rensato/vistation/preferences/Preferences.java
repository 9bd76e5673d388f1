/*
 * Keeps the app's stored preferences in static state. Init opens the store, parses the station
 * list from JSON, picks the current station by its saved id and lets the Development and Settings
 * sections read their own keys. Init has to run before any other call, because the store, the list
 * and the current station stay unset until then. Save clears the whole store and writes back the
 * list, the current id and both sections. Edits made through CurrentVistation or addViStation live
 * only in memory until Save.
 */
package com.rensato.vistation.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.rensato.vistation.Debug;

import java.util.ArrayList;
import java.util.List;

public class Preferences {
private final static Debug mDebug = new Debug("Preferences");

/// ViStation List ==============================================================================================
private static List<ViStationData> mViStationList = new ArrayList<>();


	public static PreferencesDevelopment Development = new PreferencesDevelopment();
	public static PreferencesSettings Settings = new PreferencesSettings();

	private static SharedPreferences mPreferences;


	public static void Init(Context context) {
		mPreferences = getPreferences(context);
		int currentId = mPreferences.getInt(VISTATION_KEY.CURRENT_ID, 0);
		String sJson = mPreferences.getString(VISTATION_KEY.JSON_LIST, null);
		// An empty or unparsable JSON string yields an empty list, which the migration below then
		// fills.
		if (sJson != null) mViStationList = ViStationData.listFromJsonString(sJson);

		// No Vistation yet? Fill one from the single keys
		if (mViStationList.isEmpty()) {
			// Migration keeps the list non-empty after Init, which the get(0) fallback in
			// CurrentVistation.initialize relies on; id 0 matches the default current id read
			// above.
			final ViStationData vistationData = new ViStationData(0);
			vistationData.network.name = mPreferences.getString("vistation_name", "");
			vistationData.network.url = mPreferences.getString("url", ViStationData.DEFAULT_URL);
			vistationData.login.user = mPreferences.getString("user", "");
			vistationData.login.password = mPreferences.getString("password", "");
			mViStationList.add(vistationData);
		}
		CurrentVistation.initialize(currentId);
		Development.load(mPreferences);
		Settings.load(mPreferences);
	}

	/**
	 * Opens the store encrypted with an AES-256 master key; if creating it throws, the exception
	 * is logged and a plain private file under a different name is used instead, so values written
	 * to the encrypted file are not seen there.
	 */
	private static SharedPreferences getPreferences(Context context) {
		final String PREFERENCES_NAME = "vistation_preferences";

		try {
			return EncryptedSharedPreferences.create(
					PREFERENCES_NAME,
					MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
					context,
					EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
					EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
			);
		} catch (Exception e) {
			mDebug.PrintException(e);

			return context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
		}
	}

	public static void Save() {
		SharedPreferences.Editor editor = mPreferences.edit();
		// Clearing first drops the legacy single keys read in Init, so after the first Save the
		// migration runs again only if the JSON list comes back empty.
		editor.clear();

		editor.putString(VISTATION_KEY.JSON_LIST, ViStationData.listToJsonString(mViStationList));
		editor.putInt(VISTATION_KEY.CURRENT_ID, CurrentVistation.get().id);

		Development.save(editor);
		Settings.save(editor);

		editor.apply();
	}

	private static ViStationData mCurrentVistation;
	public static class CurrentVistation {
		/**
		 * Linear search by id; the fallback needs a non-empty list.
		 */
		public static void initialize(int id) {
			for (ViStationData data : mViStationList) {
				if (data.id == id) {
					mCurrentVistation = data;
					return;
				}
			}

			// Nothing found, take the first in list
			mCurrentVistation = mViStationList.get(0);
		}

		public static ViStationData get() { return mCurrentVistation; }
		public static void set(ViStationData data) { mCurrentVistation = data; }
		public static void setSettings(String url, String user, String password) {
			mCurrentVistation.network.url = url;
			mCurrentVistation.login.user = user;
			mCurrentVistation.login.password = password;
		}

		public static boolean canDelete() { return mViStationList.size() > 1; }
		/**
		 * Needs at least two entries (see canDelete), since get(0) must still find one after the
		 * removal; the first entry becomes current, not a neighbour of the removed one.
		 */
		public static void delete() {
			mDebug.Print("delete current vistation, size: " + mViStationList.size() + ", id: " + mCurrentVistation.id);
			for (int i = 0; i < mViStationList.size(); i++) {
				if (mViStationList.get(i).id == mCurrentVistation.id) {
					mDebug.Print("   found, i= " + i + ", url: " + mViStationList.get(i).network.url);
					mViStationList.remove(i);
					break;
				}
			}
			// fall back to the first in list
			mCurrentVistation = mViStationList.get(0);

			for (ViStationData data : mViStationList) {
				mDebug.Print("id: " + data.id + ", url: " + data.network.url);
			}
		}
	}

	public static List<ViStationData> getVistationList() { return mViStationList; }
	/**
	 * The scan restarts after every hit because ids are not kept sorted: for ids 0, 1 and 3 the
	 * passes stop at 0, then at 1, then find 2 unused. The new station also becomes current.
	 */
	public static void addViStation() {
		int id = 0;
		boolean bFound = true;

		// find the lowest unused id
		while(bFound) {
			bFound = false;
			for (ViStationData data : mViStationList) {
				if (data.id == id) {
					id++;
					bFound = true;
					break;
				}
			}
		}

		ViStationData newData = new ViStationData(id);
		mViStationList.add(newData);
		mCurrentVistation = newData;
	}
	public static String getViconnectUrl() {
		return Development.getViconnectUrl(); }
	public static String getCloudVistationUrl() { return Development.getCloudVistationUrl(); }

	private static class VISTATION_KEY {
		final static String CURRENT_ID = "vistation_current_id";
		final static String JSON_LIST = "vistation_json";
	}

}
