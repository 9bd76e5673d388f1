/*
 * Starts a cloud login for an app id by posting to the cloud URL's enter.php, then turns the JSON
 * status in the reply into a call on the listener. A null app id goes straight to
 * phoneNotAuthorized and sends no request. A "valid" status combines the server's secret, through
 * AutoLogin, into the final login URL.
 */
package com.rensato.vistation.communication.cloud;

import com.rensato.vistation.Debug;
import com.rensato.vistation.communication.http.HttpHandler;
import com.rensato.vistation.communication.local.AutoLogin;
import com.rensato.vistation.preferences.Preferences;

import org.json.JSONObject;

// Starts the cloud vistation login for an app id and reports the result via ICloudVistationLogin
public class CloudVistation {
    private final Debug mDebug = new Debug("CloudVistation");

    public interface ICloudVistationLogin {
        void loading();
        void loadUrl(String url);
        void phoneNotAuthorized();
        void vistationHasNoRemoteAccess();
        void error();
    }

    public void postStartVistation(String appId, AutoLogin autoLogin, ICloudVistationLogin r) {
        if (appId == null) {
            mDebug.Print("postStartVistation -> phone not authorized");
            r.phoneNotAuthorized();
            return;
        }

        String urlPrefix = Preferences.getCloudVistationUrl() + "/enter.php";
        String data = "?app_login_start=" + appId;
        // The lambda runs when the HTTP request completes. A false success flag reports error().
        // In a successful reply, a parse failure or a missing status field is caught below and
        // also reports error().
        new HttpHandler(urlPrefix).sendPOST(data, (success, status, response) -> {
            if (success) {
                try {
                    JSONObject json = new JSONObject(response);
                    String responseStatus = json.getString("status");
                    switch (responseStatus) {
                        case "loading":
                            mDebug.Print("run cloud vistation -> post response: loading");
                            r.loading();
                            break;
                        case "valid":
                            // AutoLogin turns the server's secret into the user parameter, so the
                            // URL becomes enter.php?app_login_enter=<appId>&user=<checksum>.
                            // getString throws when secret is absent, which ends in error().
                            String checksum = autoLogin.getRemoteAccessLoginParameter(json.getString("secret"));
                            String urlPostfix = "?app_login_enter=" + appId + "&user=" + checksum;
                            // initDuration is optional and only logged, and it stays 0 when the
                            // reply omits it.
                            int initDuration = 0;
                            if (json.has("initDuration"))
                                initDuration = json.getInt("initDuration");
                            mDebug.Print("run cloud vistation -> post response: valid, initDuration: " + initDuration + " -> url: " + urlPrefix);
                            r.loadUrl(urlPrefix + urlPostfix);
                            break;
                        // Any status other than loading or valid, including an unknown one, is
                        // reported as the station having no remote access.
                        default:
                            mDebug.Print("run cloud vistation -> post response: " + responseStatus + " -> not authorized");
                            r.vistationHasNoRemoteAccess(); // station has no remote access account
                            break;
                    }
                }
                catch (Exception e) {
                    mDebug.Print("EXCEPTION: " + e + ", response: " + response);
                    r.error();
                }
            }
            else {
                mDebug.Print("run cloud vistation -> post error");
                r.error();
            }
        });
    }
}
