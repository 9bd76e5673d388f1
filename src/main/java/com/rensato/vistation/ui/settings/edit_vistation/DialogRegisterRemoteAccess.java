/*
 * Runs the registration of this app for remote access to a ViStation as a modal dialog. Show sets
 * up the shared handler and token, shows the dialog and starts the server session. The server
 * answers with a token, and every later request sends that token back. When the user submits a
 * code of the expected length, the code is validated first. After that the login data is polled
 * until it arrives, stored in the current ViStation's preferences, and confirmed in a follow-up
 * dialog. Close tells the server to stop the registration. All state is static, so only the latest
 * dialog's state is kept.
 */
package com.rensato.vistation.ui.settings.edit_vistation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.StringRes;

import com.rensato.vistation.Debug;
import com.rensato.vistation.R;
import com.rensato.vistation.communication.http.HttpHandler;
import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.preferences.ViStationData;
import com.rensato.vistation.ui.layout.Layout;
import com.google.android.material.textfield.TextInputEditText;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Objects;

import org.json.JSONObject;

public class DialogRegisterRemoteAccess {
    static private final Debug mDebug = new Debug("DialogRegisterRemoteAccess");

    /**
     * State shared by the static request methods. The handler points at the URL given to Show. The
     * token comes from the init step and is sent with every later request.
     */
    static class PrivateData {
        HttpHandler httpHandler;
        String registrationToken;
    }

    /**
     * A single static instance, so each call to Show overwrites the handler and token of any
     * dialog opened before it.
     */
    private static final PrivateData Private = new PrivateData();

    /**
     * Shows the result message on the UI thread, posted 10 ms later. Both the success path and the
     * start-failure path use it after the registration dialog has been dismissed.
     */
    static private void ShowDialogOK(Activity activity, Context context, String resultMsg, Layout.IDialogOK showSettings) {
        activity.runOnUiThread(() -> new Handler().postDelayed(()->{
            Layout.Dialog_OK(context, resultMsg, showSettings);
        }, 10));
    }

    @SuppressLint("SetTextI18n")
    public static void Show(Activity activity, Context context, String url, Layout.IDialogOK showSettings) {
        Private.httpHandler = new HttpHandler(url);
        // Clearing the token makes submit ignore taps, and makes close skip the stop request,
        // until postInitRegisterApp stores a fresh token.
        Private.registrationToken = null;

        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_register_remote_access, null);

        TextView viewUrl = view.findViewById(R.id.dialog_register_remote_access___text_view_url);
        viewUrl.setText(url);

        TextInputEditText viewCode = view.findViewById(R.id.dialog_register_remote_access___text_input_code);
        viewCode.setText("");
        // Input of any other length is silently ignored. For example, with a length of 6, "12345"
        // does nothing.
        int expectedLength = context.getResources().getInteger(R.integer.register_app_code_length);

        TextView viewInfo = view.findViewById(R.id.dialog_register_remote_access___text_admitted_for);
        viewInfo.setText("");

        Button submitButton = view.findViewById(R.id.dialog_register_remote_access___button_submit);
        Button closeButton = view.findViewById(R.id.dialog_register_remote_access___button_close);


        alertDialog.setView(view);

        submitButton.setOnClickListener(v -> {
            Editable text = viewCode.getText();
            if (text == null) return;

            String code = text.toString();
            if (code.length() != expectedLength) return;

            // The token is still null while the init request is pending, or after it failed.
            if (Private.registrationToken == null) return;

            // Polling for login data starts only when the server answered exactly "ok" to the
            // code. A rejected code produces no message here.
            postEnterValidationCode(code, success ->{
                if (success) {
                    postGetLoginData(0, (received, deviceId, userCode) -> {
                        // The login result may come from an HTTP callback, so the preference
                        // update and all view changes are moved to the UI thread.
                        activity.runOnUiThread(() -> {
                            ViStationData vistation = Preferences.CurrentVistation.get();
                            @StringRes int messageId = received ? R.string.dialog_register_remote_access___success : R.string.dialog_register_remote_access___failed;
                            // Both the success and the failure message have #NAME# replaced by the
                            // current project name.
                            String message = context.getString(messageId).replace("#NAME#", vistation.info.projectName);
                            Layout.hideKeyboard(activity);
                            if (received) {
                                mDebug.Print("registerApp SUCCESS, deviceId: " + deviceId);
                                mDebug.Print("registerApp SUCCESS, userCode: " + userCode);
                                // Device id and user code become the remote access login, and the
                                // change is saved before the dialog closes. On failure the dialog
                                // stays open with a red message and an empty code field, and the
                                // token is kept so the user can submit again.
                                vistation.remoteAccess.setLoginData(deviceId, userCode);
                                Preferences.Save();
                                alertDialog.dismiss();
                                ShowDialogOK(activity, context, message, showSettings);
                            } else {
                                viewInfo.setText(message);
                                viewInfo.setTextColor(context.getColor(R.color.red));
                                viewCode.setText("");
                            }
                        });
                    });
                }
            });
        });

        closeButton.setOnClickListener(v -> {
            // The stop request is sent only when a token exists, and its result is ignored.
            // onClose lets the caller refresh its view.
            postStopRegistration(success -> {});
            alertDialog.dismiss();
            showSettings.onClose();
        });

        alertDialog.show();

        // Starts the session after the dialog is visible. It sends the model name, the prefixed
        // Android id and the Base64 metadata. On failure the dialog is replaced by an error
        // message with #URL# filled in.
        postInitRegisterApp(Build.MODEL, getUniquePhoneId(context), getMetaDataJsonString(), success -> {
            if (!success) {
                @SuppressLint("StringFormatMatches") String resultMsg = context.getString(R.string.dialog_register_remote_access___error_start_process).replace("#URL#", url);
                alertDialog.dismiss();
                ShowDialogOK(activity, context, resultMsg, showSettings);
            }
        });
    }

    private static String getUniquePhoneId(Context context) {
        @SuppressLint("HardwareIds") String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The secure Android id gets the prefix "Android-" and is sent as the registration id.
        return "Android-" + id;
    }

    /**
     * Builds JSON with os, model (manufacturer plus model), release version and SDK level, then
     * Base64-encodes its UTF-8 bytes so it travels as one query value. Any exception gives an
     * empty string.
     */
    private static String getMetaDataJsonString()
    {
        try {
            JSONObject obj = new JSONObject();
            obj.put("os", "Android");
            obj.put("model", Build.MANUFACTURER +" " + Build.MODEL);
            obj.put("version", Build.VERSION.RELEASE);
            obj.put("sdk", Build.VERSION.SDK_INT);
            return Base64.getEncoder().encodeToString(obj.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return "";
        }
    }

    interface IPostResponse {
        void done(boolean success);
    }

    /**
     * Success requires both a successful POST and a JSON body with a "token" string. A parse
     * failure turns success into false and clears the token.
     */
    private static void postInitRegisterApp(String phoneName, String deviceId, String userMetaData, IPostResponse response)
    {
        String cmd = "?init_register_app=true&name=" + Uri.encode(phoneName) + "&id=" + Uri.encode(deviceId) +"&meta=" + Uri.encode(userMetaData);
        Private.httpHandler.sendPOST(cmd, (success, responseCode, data) -> {
            if (success) {
                try {
                    JSONObject obj = new JSONObject(data);
                    Private.registrationToken = obj.getString("token");
                } catch (Exception e) {
                    success = false;
                    Private.registrationToken = null;
                }
            }
            response.done(success);
        });
    }

    /**
     * Does nothing, and does not call the callback, when no token is held.
     */
    private static void postStopRegistration(IPostResponse response)
    {
        if (Private.registrationToken == null) return;
        String cmd = "?stop_register_app=true&token=" + Private.registrationToken;
        Private.httpHandler.sendPOST(cmd, (success, responseCode, data) -> {
            response.done(success);
        });
    }  
    
    interface IGetLoginData
    {
        void done(boolean success, String deviceId, String userCode);
    }
    
    /**
     * A single attempt. It reports success only when the POST succeeds, the body is not "error",
     * the JSON parses and "available" is true; only then are deviceId and userCode read. In every
     * other case both are passed on as empty strings.
     */
    private static void postGetLoginData(IGetLoginData callback)
    {
        
        String cmd = "?get_registration_login_data=true&token=" + Private.registrationToken;
        Private.httpHandler.sendPOST(cmd, (success, responseCode, data) -> {
            String deviceId = "";
            String userCode = "";

            if (success) {
                mDebug.Print("get_registration_login_data -> success, response: " + data);
                try {
                    if (!data.equals("error")) {
                        JSONObject obj = new JSONObject(data);
                        success = obj.getBoolean("available");
                        if (success) {
                            deviceId = obj.getString("deviceId");
                            userCode = obj.getString("userCode");
                        }
                    } else {
                        success = false;
                    }
                } catch (Exception e) {
                    success = false;
                    mDebug.PrintException(e);
                }
                mDebug.Print("get_registration_login_data -> deviceId: " + deviceId + ", userCode: " + userCode);
            }
            else {
                mDebug.Print("get_registration_login_data -> error");
            }

            callback.done(success, deviceId, userCode);
        });
    }

    /**
     * Retries the single attempt, each time after a 200 ms delay on the main looper. Counters 0 to
     * 5 give six attempts. After the sixth failure the counter reaches 6 and the callback gets
     * false with null values.
     */
    private static void postGetLoginData(int counter, IGetLoginData callback)
    {
        if (counter > 5) {
            callback.done(false, null, null);
        }
        else {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                postGetLoginData((success, deviceId, userCode) -> {
                    if (success)
                        callback.done(true, deviceId, userCode);
                    else
                        postGetLoginData(counter + 1, callback);
                });
            }, 200);
        }
    }

    interface IEnterValidationCode
    {
        void done(boolean success);
    }
    
    /**
     * The code and token go into the query unencoded. The result is true only for a successful
     * POST whose body equals "ok".
     */
    private static void postEnterValidationCode(String validationCode, IEnterValidationCode response)
    {

        String cmd = "?enter_registration_code=true&code=" + validationCode + "&token=" + Private.registrationToken;
        Private.httpHandler.sendPOST(cmd, (success, responseCode, data) -> {
            response.done(success && Objects.equals(data, "ok"));
        });

    }
}
