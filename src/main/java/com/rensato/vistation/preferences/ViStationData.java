/*
 * Models one station record, an id plus network, info, login and remote-access groups, and
 * converts records to and from JSON for Preferences. Every group writes its keys into one flat
 * JSON object next to the id, and the list form is a JSON array of such objects. Reading never
 * throws: the safe helpers log errors and fall back to defaults, and an empty string counts as
 * missing. Records built fresh or by reset carry the same defaults as those read from incomplete
 * JSON.
 */
package com.rensato.vistation.preferences;

import android.content.res.Resources;
import android.text.Html;

import com.rensato.vistation.Debug;
import com.rensato.vistation.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViStationData {
	private final static Debug mDebug = new Debug("ViStationData");

	public static final String DEFAULT_NAME = "Demo Hub";
	public static final String DEFAULT_URL = "hub.example";
	public static final String DEFAULT_MAC = "--:--:--:--:--:--";

	public static final String NAME_NO_VISTATION = "###___NO-VISTATION___###";

	static final String JSON_ID = "id";

	public int id;
	public NetworkData network;
	public InfoData info;
	public LoginData login;
	public RemoteAccessData remoteAccess;

	public ViStationData(int _id) {
		id = _id;
		network = new NetworkData();
		info = new InfoData();
		login = new LoginData();
		remoteAccess = new RemoteAccessData();
	}
	public ViStationData(JSONObject json) {
		// A record without an id reads as 0, so several such records end up sharing that id.
		id = safeGetInt(json, JSON_ID);
		network = new NetworkData(json);
		info = new InfoData(json);
		login = new LoginData(json);
		remoteAccess = new RemoteAccessData(json);
	}

	/**
	 * True only while both user and password are empty; loginKey and remote-access data play no
	 * part.
	 */
	public boolean showWelcomePage() { return login.user.isEmpty() && login.password.isEmpty(); }
	/**
	 * Replaces all four groups with defaults but keeps the id, so the current-id lookup in
	 * Preferences still finds this record.
	 */
	public void reset() {
		network = new NetworkData();
		info = new InfoData();
		login = new LoginData();
		remoteAccess = new RemoteAccessData();
	}
	/**
	 * Returns null if building the object throws; the group puts catch their own errors.
	 */
	JSONObject toJSON() {
		try{
			JSONObject jsonData = new JSONObject()
					.put(JSON_ID, id);
			network.putToJson(jsonData);
			info.putToJson(jsonData);
			login.putToJson(jsonData);
			remoteAccess.putToJson(jsonData);
			return jsonData;
		} catch (Exception e) {
		}
		return null;
	}

	private static void safePutString(JSONObject json, String sKey, String sValue) {
		try {
			json.put(sKey, sValue);
		} catch (Exception e) {
			mDebug.PrintException(e);
		}
	}
	/**
	 * Returns sDefault when the key is absent, the value is empty or reading fails; a stored url
	 * of "" therefore reads back as DEFAULT_URL.
	 */
	private static String safeGetString(JSONObject json, String sKey, String sDefault) {
		try {
			if (json.has(sKey)) {
				String sJson = json.getString(sKey);
				if (Objects.equals(sJson, ""))
					sJson = sDefault;
				return sJson;
			}
		} catch (Exception e) {
			mDebug.PrintException(e);
		}

		return sDefault;
	}
	/**
	 * A missing key or a value that cannot be read as an int gives 0.
	 */
	private static int safeGetInt(JSONObject json, String sKey) {
		try {
			if (json.has(sKey)) {
				return json.getInt(sKey);
			}
		} catch (Exception e) {
			mDebug.PrintException(e);
		}
		return 0;
	}
	/**
	 * Entries that fail to parse are skipped one at a time; if the whole string is not a JSON
	 * array the result is empty, never null.
	 */
	static List<ViStationData> listFromJsonString(String sJson) {
		List<ViStationData> list = new ArrayList<>();

		try {
			JSONArray array = new JSONArray(sJson);

			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject jsonData = array.getJSONObject(i);
					list.add(new ViStationData(jsonData));
				} catch (Exception e) {
					mDebug.PrintException(e);
				}
			}
		} catch (Exception e) {
			mDebug.PrintException(e);
		}

		return list;
	}
	/**
	 * Keeps list order, so positions and ids round-trip through Preferences.Save and Init.
	 */
	static String listToJsonString(List<ViStationData> list) {
		JSONArray array = new JSONArray();
		for (ViStationData data : list) {
			array.put(data.toJSON());
		}
		return array.toString();
	}

	static public class NetworkData {
		static final String JSON_NAME = "name";
		static final String JSON_URL = "url";
		static final String JSON_MAC = "mac";

		public String name = DEFAULT_NAME;
		public String url = DEFAULT_URL;
		public String mac = DEFAULT_MAC;

		public NetworkData() { }
		public NetworkData(JSONObject json) {
			name = safeGetString(json, JSON_NAME, DEFAULT_NAME);
			url = safeGetString(json, JSON_URL, DEFAULT_URL);
			mac = safeGetString(json, JSON_MAC, DEFAULT_MAC);
		}
		public void putToJson(JSONObject jsonData) {
			safePutString(jsonData, JSON_NAME, name);
			safePutString(jsonData, JSON_URL, url);
			safePutString(jsonData, JSON_MAC, mac);
		}

		public String getIpString() { return url.replace("https://", "").replace("http://", "").split("/")[0]; }
	}


	static public class InfoData {
		static final String JSON_PROJECT_NAME = "projectName";
		static final String JSON_PROJECT_IMG_SRC = "projectImgSrc";
		static final String JSON_PROJECT_IMG_BASE64 = "projectImgBase64";
		static final String JSON_PROJECT_UUID = "project_uuid";

		public String projectName = DEFAULT_NAME;
		public String projectImgBase64 = "";
		public String projectImgSrc = "";
		public String projectUUID = "";

		public InfoData() { }
		public InfoData(JSONObject json) {
			projectName = safeGetString(json, JSON_PROJECT_NAME, DEFAULT_NAME);
			projectUUID = safeGetString(json, JSON_PROJECT_UUID, "");
			projectImgSrc = safeGetString(json, JSON_PROJECT_IMG_SRC, "");
			projectImgBase64 = safeGetString(json, JSON_PROJECT_IMG_BASE64, "");
		}
		public void putToJson(JSONObject jsonData) {
			safePutString(jsonData, JSON_PROJECT_NAME, projectName);
			safePutString(jsonData, JSON_PROJECT_UUID, projectUUID);
			safePutString(jsonData, JSON_PROJECT_IMG_SRC, projectImgSrc);
			safePutString(jsonData, JSON_PROJECT_IMG_BASE64, projectImgBase64);
		}

		/**
		 * The sentinel name is swapped for a localized message; any other name is HTML-decoded, so
		 * "A &amp; B" shows as "A & B".
		 */
		public String getProjectName(Resources res) {
			if (projectName.equals(NAME_NO_VISTATION))
				return res.getString(R.string.vistation_name___error_no_vistation);
			else
				return Html.fromHtml(projectName, Html.FROM_HTML_MODE_LEGACY).toString();
		}
	}


	static public class LoginData {
		static final String JSON_USER = "user";
		static final String JSON_PASSWORD = "password";
		static final String JSON_LOGIN_KEY = "login_key";
		public String user = "";
		public String password = "";
		public String loginKey = "";

		public LoginData() { }
		public LoginData(JSONObject json) {
			user = safeGetString(json, JSON_USER, "");
			password = safeGetString(json, JSON_PASSWORD, "");
			loginKey = safeGetString(json, JSON_LOGIN_KEY, "");
		}
		public void putToJson(JSONObject jsonData) {
			safePutString(jsonData, JSON_USER, user);
			safePutString(jsonData, JSON_PASSWORD, password);
			safePutString(jsonData, JSON_LOGIN_KEY, loginKey);
		}
	}


	static public class RemoteAccessData {
		static final String JSON_TOKEN = "remote_access_token";
		static final String JSON_REFRESH_TOKEN = "remote_access_refresh_token";
		static final String JSON_USER_CODE = "remote_access_user_code";
		static final String JSON_DEVICE_ID = "remote_access_device_id";
		public String deviceId = "";
		public String userCode = "";
		public String token = "";
		public String refreshToken = "";

		public RemoteAccessData() { }
		public RemoteAccessData(JSONObject json) {
			token = safeGetString(json, JSON_TOKEN, "");
			refreshToken = safeGetString(json, JSON_REFRESH_TOKEN, "");
			deviceId = safeGetString(json, JSON_DEVICE_ID, "");
			userCode = safeGetString(json, JSON_USER_CODE, "");
		}
		/**
		 * Stores the new device id and user code and clears both tokens, so no token from an
		 * earlier setup stays paired with the new device.
		 */
		public void setLoginData(String _deviceId, String _userCode) {
			deviceId = _deviceId;
			userCode = _userCode;
			token = ""; refreshToken = "";
		}
		/**
		 * Clears the user code once tokens are supplied; deviceId is left unchanged.
		 */
		public void setRefreshToken(String _token, String _refreshToken) {
			userCode = ""; token = _token; refreshToken = _refreshToken;
		}

		/**
		 * Depends only on deviceId, so a device still waiting for tokens already counts as
		 * configured.
		 */
		public boolean isConfigured() { return !deviceId.isEmpty(); }
		public void reset() { deviceId = ""; userCode = ""; token = ""; refreshToken = ""; }

		public void putToJson(JSONObject jsonData) {
			safePutString(jsonData, JSON_TOKEN, token);
			safePutString(jsonData, JSON_REFRESH_TOKEN, refreshToken);
			safePutString(jsonData, JSON_USER_CODE, userCode);
			safePutString(jsonData, JSON_DEVICE_ID, deviceId);
		}
	}
}
