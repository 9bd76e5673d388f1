/*
 * Gets a one-time phone login token from the ViConnect server, choosing its path from the
 * station's stored remote-access data. With a user code, it confirms the registration, logs in for
 * a token pair, saves the pair and then asks for the one-time token. With only a stored token, it
 * asks for the one-time token directly and refreshes the pair when that fails. All requests share
 * one HttpHandler on the ViConnect base URL, and results arrive through IViConnectLogin, where
 * null means failure.
 */
package com.rensato.vistation.communication.cloud;

import com.rensato.vistation.Debug;
import com.rensato.vistation.communication.http.HttpHandler;
import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.preferences.ViStationData;

import org.json.JSONObject;

// Requests a one-time phone login token from the ViConnect server
public class ViConnectApi {
    private final Debug mDebug = new Debug("ViConnectApi");

    public interface IViConnectLogin {
        void response(String url); // null on error
    }

    public void postLogin(ViStationData viStationData, IViConnectLogin l) {
        HttpHandler httpHandler = new HttpHandler(Preferences.getViconnectUrl());

        // Shared completion for login and refresh. On success, the pair is handed to remoteAccess
        // and persisted before getPhoneLoginToken runs, because that request sends
        // remoteAccess.token. Any successful reply body is then passed on as the token.
        IAuth authListener = (success, token, refreshToken) -> {
            if (success) {
                mDebug.Print("auth-listener SUCCESS");
                mDebug.Print("auth-listener, token: ***");
                mDebug.Print("auth-listener, refresh: ***");
                viStationData.remoteAccess.setRefreshToken(token, refreshToken);
                Preferences.Save();

                // get one-time-token from server
                getPhoneLoginToken(httpHandler, viStationData, (tokenReceived, status, response) -> l.response(tokenReceived ? response : null));
            } else {
                mDebug.Print("auth-listener ERROR");
                l.response(null); // invalid
            }
        };

        // A user code takes precedence over a stored token. When both are empty, nothing is sent
        // and the listener is not called.
        if (!viStationData.remoteAccess.userCode.isEmpty()) {
            mDebug.Print("confirm-registration");
            postAuthConfirmRegistration(httpHandler, viStationData, success -> {
                if (success) {
                    mDebug.Print("confirm-SUCCESS -> login");
                    postAuthLogin(httpHandler, viStationData.remoteAccess.userCode, authListener); // get token + refreshToken
                }
                else {
                    mDebug.Print("confirm-ERROR");
                    l.response(null);
                }
            });
        }
        else if (!viStationData.remoteAccess.token.isEmpty()) {
            // use existing token to get the one-time-token
            mDebug.Print("get-phone-login-token (one-time-token)");
            mDebug.Print("  auth-listener, token: ***");
            mDebug.Print("  auth-listener, refresh: ***");

            getPhoneLoginToken(httpHandler, viStationData, (success, status, response) -> {
                mDebug.Print("get-phone-login-token (one-time-token) -> status: " + status + ", token: ***");
                // Only a successful request with the OK status is accepted. Otherwise the pair is
                // refreshed, and authListener asks for the one-time token once more with the new
                // token.
                if (success && status == HttpHandler.HTTP_STATUS_OK)
                    l.response(response);
                else {
                    mDebug.Print("----------> do refresh token");
                    postAuthRefreshToken(httpHandler, viStationData, authListener); // refresh token
                }
            });
        }
    }

    // PRIVATE PART

    interface IGetLoginToken {
        void done(boolean success, int status, String response); // status == 200 is OK
    }

    private void getPhoneLoginToken(HttpHandler h, ViStationData viStationData, IGetLoginToken r) {
        // The stored access token goes in as the second sendGET argument, and the callback's three
        // values are forwarded unchanged.
        h.sendGET("/auth/phoneLogin/getToken", viStationData.remoteAccess.token, r::done);
    }

    // confirm registration
    interface IAuthConfirm {
        void done(boolean success);
    }

    private void postAuthConfirmRegistration(HttpHandler h, ViStationData viStationData, IAuthConfirm r) {
        // JSONObject.quote adds the quotes and escapes, so a deviceId of d1 yields
        // {"deviceId":"d1", ...} and the body stays valid JSON.
        String data = String.format("{\"deviceId\":%s, \"userCode\":%s}", JSONObject.quote(viStationData.remoteAccess.deviceId), JSONObject.quote(viStationData.remoteAccess.userCode));
        h.sendPOST("/auth/confirm", data, (success, status, response) -> {
            // Only the transport success flag is reported; the status and body are ignored.
            r.done(success);
        });
    }

    // result with token and refresh token
    interface IAuth {
        void done(boolean success, String token, String refreshToken);
    }

    // login with the user code, get token + refresh token from server
    private void postAuthLogin(HttpHandler h, String userCode, IAuth r) {
        // The body is a bare JSON string such as "1234", not an object.
        h.sendPOST("/auth/login", JSONObject.quote(userCode), (success, status, response) -> {
            // Both tokens default to empty. A failed request, or a reply missing either field,
            // therefore reports empty strings, while success reflects only the HTTP result.
            String token = "", refreshToken = "";
            if (success) {
                try {
                    JSONObject json = new JSONObject(response);
                    token = json.getString("token");
                    refreshToken = json.getString("refreshToken");
                }
                catch (Exception e) {
                    mDebug.PrintException(e);
                }
            }
            r.done(success, token, refreshToken);
        });
    }

    // refresh the token
    private void postAuthRefreshToken(HttpHandler h, ViStationData viStationData, IAuth r) {
        // Sends the current token together with the refresh token, and the reply is parsed the
        // same way as the login reply.
        String data = String.format("{\"token\":%s, \"refreshToken\":%s}", JSONObject.quote(viStationData.remoteAccess.token), JSONObject.quote(viStationData.remoteAccess.refreshToken));
        h.sendPOST("/auth/refresh-token", data, (success, status, response) -> {
            String token = "", refreshToken = "";
            if (success) {
                try {
                    JSONObject json = new JSONObject(response);
                    token = json.getString("token");
                    refreshToken = json.getString("refreshToken");
                }
                catch (Exception e) {
                    mDebug.PrintException(e);
                }
            }
            r.done(success, token, refreshToken);
        });
    }
}
