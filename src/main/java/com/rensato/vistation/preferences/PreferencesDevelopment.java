/*
 * Holds the developer-menu options, namely the menu and cloud flags, the chosen cloud server and a
 * custom server URL, in one PrivateData instance. Preferences loads and saves that instance under
 * "development_" keys. The server choice is stored as a fixed integer code through the enum's
 * toInt and fromInt. Both URL getters honour the chosen server only while showMenu is true. With
 * the menu hidden they return the production constants whatever is selected.
 */
package com.rensato.vistation.preferences;

import android.content.SharedPreferences;

public class PreferencesDevelopment {
    private static final String VICONNECT_URL___PRODUCTION = "https://link.service.example/rest";
    private static final String VICONNECT_URL___UAT = "https://link-test.service.example/rest";

    private static final String CLOUD_VISTATION_URL___PRODUCTION = "https://hub.service.example";
    private static final String CLOUD_VISTATION_URL___UAT = "https://hub-test.service.example";

    public enum SelectedCloudServer {
        Production,
        UAT,
        Custom;

        final static int CLOUD_SERVER_PRODUCTION = 0;
        final static int CLOUD_SERVER_UAT = 1;
        final static int CLOUD_SERVER_CUSTOM = 2;

        /**
         * Writes explicit codes rather than ordinals, so reordering the constants keeps stored
         * values readable.
         */
        static int toInt(SelectedCloudServer data) {
            switch (data) {
                case Production:
                default: return CLOUD_SERVER_PRODUCTION;
                case UAT: return CLOUD_SERVER_UAT;
                case Custom: return CLOUD_SERVER_CUSTOM;
            }
        }

        /**
         * Any unknown code, such as a negative or larger value, decodes as Production.
         */
        static SelectedCloudServer fromInt(int iData) {
            switch (iData) {
                case CLOUD_SERVER_PRODUCTION:
                default: return Production;
                case CLOUD_SERVER_UAT: return UAT;
                case CLOUD_SERVER_CUSTOM: return Custom;
            }
        }
    }

    static class PrivateData {
        boolean showMenu = false;

        boolean showUseCloudBar = false;
        boolean alwaysUseCloud = false;
        SelectedCloudServer selectedCloudServer = SelectedCloudServer.Production;
        String customCloudUrl = "";
    }
    /**
     * Preferences holds one static PreferencesDevelopment, so every caller reads and changes this
     * same instance.
     */
    private final PrivateData Private = new PrivateData();

    void load(SharedPreferences preferences) {
        Private.showMenu =  preferences.getBoolean("development_show_menu", false);
        Private.showUseCloudBar =  preferences.getBoolean("development_show_use_cloud_bar", false);
        Private.alwaysUseCloud =  preferences.getBoolean("development_always_use_cloud", false);
        // The default Production.ordinal() is 0, equal to CLOUD_SERVER_PRODUCTION, so a missing
        // key also yields Production.
        Private.selectedCloudServer = SelectedCloudServer.fromInt(preferences.getInt("development_cloud_server", SelectedCloudServer.Production.ordinal()));
        Private.customCloudUrl =  preferences.getString("development_custom_cloud_url", "");
    }

    void save(SharedPreferences.Editor editor) {
        editor.putBoolean("development_show_menu", Private.showMenu);
        editor.putBoolean("development_show_use_cloud_bar", Private.showUseCloudBar);
        editor.putBoolean("development_always_use_cloud", Private.alwaysUseCloud);
        editor.putInt("development_cloud_server", SelectedCloudServer.toInt(Private.selectedCloudServer));
        editor.putString("development_custom_cloud_url", Private.customCloudUrl);
    }


    public boolean getShowMenu() { return Private.showMenu; }
    public void setShowMenu(boolean bFlag) { Private.showMenu = bFlag; }
    public boolean getShowUseCloudBar() { return Private.showUseCloudBar; }
    public void setShowUseCloudBar(boolean bFlag) { Private.showUseCloudBar = bFlag; }
    public boolean getAlwaysUseCloud() { return Private.alwaysUseCloud; }
    public void setAlwaysUseCloud(boolean bFlag) { Private.alwaysUseCloud = bFlag; }
    public SelectedCloudServer getSelectedCloudServer() { return Private.selectedCloudServer; }
    public void setSelectedCloudServer(SelectedCloudServer data) { Private.selectedCloudServer = data; }
    public String getSelectedCloudServerString() {
        switch (Private.selectedCloudServer) {
            case Production: return "PROD";
            case UAT: return "UAT";
            default:
            case Custom: return "Local";
        }
    }
    public String getCustomCloudUrl() { return Private.customCloudUrl; }
    public void setCustomCloudUrl(String sUrl) { Private.customCloudUrl = sUrl; }


    /**
     * UAT and Custom both return the UAT constant here; customCloudUrl is used only by
     * getCloudVistationUrl. Example: showMenu true with Custom selected gives the UAT link URL.
     */
    public String getViconnectUrl() {
        if (Private.showMenu) {
            switch (Private.selectedCloudServer) {
                default:
                case Production: break;
                case UAT:
                case Custom:
                    return VICONNECT_URL___UAT;
            }
        }
        return VICONNECT_URL___PRODUCTION;
    }
    /**
     * With showMenu true and Custom selected, customCloudUrl is returned as stored, even when it
     * is empty; every other path ends at the production constant.
     */
    public String getCloudVistationUrl() {
        if (Private.showMenu) {
            switch (Private.selectedCloudServer) {
                case Production: break;
                case UAT: return CLOUD_VISTATION_URL___UAT;
                case Custom: return Private.customCloudUrl;
            }
        }
        return CLOUD_VISTATION_URL___PRODUCTION;
    }
}
