package com.rensato.vistation.communication.local;

import com.rensato.vistation.AES;
import com.rensato.vistation.Debug;
import com.rensato.vistation.communication.http.HttpHandler;
import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.preferences.ViStationData;

import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

public class AutoLogin
{
    //----------------------------------------
    // Variables
    //----------------------------------------

    private final Debug mDebug = new Debug("AutoLogin");

    //----------------------------------------
    // Functions
    //----------------------------------------

    interface IGetSalt
    {
        void done(boolean requestStatusOK, String salt, String projectUUID);
    }

    void getSalt(HttpHandler http, IGetSalt callback)
    {
        String request = "?get_salt=true";

        http.sendPOST(request, (requestStatusOK, httpStatus, data) ->
        {
            String salt = "";
            String projectUUID = "";

            if (requestStatusOK)
            {
                // salt-length: 16 byte
                // followed by one separator char and the project UUID
                try
                {
                    salt = data.substring(0, 16);
                    projectUUID = data.substring(16 + 1);
                }
                catch(Exception ignored) { requestStatusOK = false; }
            }
            callback.done(requestStatusOK, salt, projectUUID);
        } );
    }

    public void initialize()
    {
        ViStationData viStation = Preferences.CurrentVistation.get();
        if (!viStation.login.loginKey.isEmpty()) return;
        if (!viStation.login.user.isEmpty())
        {
            HttpHandler http = new HttpHandler(viStation.network.url);
            getSalt(http, (requestStatusOK, salt, projectUUID) ->
            {
                if (requestStatusOK)
                {
                    try
                    {
                        String saltAndCryptedUser = salt + URLEncoder.encode(AES.encrypt_cbc("YOUR_AES_KEY_16B", salt, viStation.login.user), "UTF-8");
                        http.sendPOST("?init_auto_login=" + saltAndCryptedUser, (loginKeyStatusOK, loginKeyHttpStatus, encryptedLoginKey) ->
                        {
                            if (loginKeyStatusOK && encryptedLoginKey != null && !encryptedLoginKey.isEmpty() && !encryptedLoginKey.equals("error"))
                            {
                                String loginKey = AES.decrypt_cbc("YOUR_AES_KEY_16B", salt, encryptedLoginKey);
                                if(loginKey != null)
                                {
                                    // store login-Key in viStation
                                    viStation.login.loginKey = loginKey;
                                    viStation.info.projectUUID = projectUUID;
                                    Preferences.Save();
                                }
                            }
                        });
                    }
                    catch (Exception exception)
                    {
                        mDebug.PrintException(exception);
                    }
                }
            });
        }
    }

    public interface IAutoLogin
    {
        void done(String url);
    }

    /**
     * Return the given URL. If there is a loginKey available, an auto_login parameter will be added.
     *
     * @param baseUrl = given Url
     * @param callback = result
     */
    public void run(String baseUrl, IAutoLogin callback)
    {
        ViStationData viStation = Preferences.CurrentVistation.get();
        if (viStation.login.loginKey.isEmpty() || viStation.login.user.isEmpty())
        {
            // no login key available, cannot make auto-login
            String darkMode = Preferences.Settings.getDarkMode() ? "true" : "false";
            callback.done(baseUrl + "?darkMode=" + darkMode);
            return;
        }

        // create http handler
        HttpHandler http = new HttpHandler(baseUrl);

        // getSalt from server
        getSalt(http, (requestStatusOK, salt, projectUUID) ->
        {
            String url = http.getUrl() + "?darkMode=" + Preferences.Settings.getDarkMode();
            try
            {
                if (requestStatusOK)
                {
                    // check correct current projectUUID to do auto-login if available
                    if(!projectUUID.equals(viStation.info.projectUUID))
                    {
                        // reset loginKey to signal: do initialize() on next start
                        viStation.login.loginKey = "";
                        Preferences.Save();
                        callback.done(url);
                        return;
                    }

                    // create json string containing login data
                    JSONObject json = new JSONObject().put("user", viStation.login.user).put("password", viStation.login.password);

                    // create crypted text as auto-login parameter
                    String autoLoginUrl = url + "&auto_login=" + salt + URLEncoder.encode(AES.encrypt_cbc(viStation.login.loginKey, salt, json.toString()), "UTF-8");

                    callback.done(autoLoginUrl);
                }
                else
                {
                    // cannot make a valid and safe login, ignore viStation.loginKey and return http Url
                    callback.done(url);
                }
            }
            catch (Exception exception)
            {
                mDebug.PrintException(exception);
                callback.done(url);
            }
        });
    }

    /**
     * Return login parameter string for remote access url
     *
     * @return String crypted login parameter string or empty string on error
     */
    public String getRemoteAccessLoginParameter(String secret)
    {
        ViStationData viStation = Preferences.CurrentVistation.get();

        // check if user is available (cancel operation if not)
        if(viStation.login.user.isEmpty()) return "";

        // create random salt
        String salt = UUID.randomUUID().toString().replaceAll("-","");
        salt = salt.substring(0, 16);

        try
        {
            // create json string with login data, encrypted via salt
            JSONObject json = new JSONObject().put("user", viStation.login.user).put("password",viStation.login.password);
            String loginData = salt + AES.encrypt_cbc(secret, salt, json.toString());
            return URLEncoder.encode(loginData, "UTF-8");
        }
        catch (Exception exception)
        {
            mDebug.PrintException(exception);
            return "";
        }
    }
}
