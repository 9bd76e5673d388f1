/*
 * Settings page for the currently selected ViStation. It edits the URL and the login, refreshes
 * the device and project info, deletes the entry, and sets up or removes remote access. It can
 * also scan the local network for devices whose URL can be taken over. Edits stay in fields until
 * onPause compares them with the stored preferences and saves only real changes, unless the entry
 * was deleted. URL input is normalized on every change and written back to the field when it loses
 * focus. Leaving the page through the back button or the activity's before-leave hook goes through
 * one check for empty credentials.
 */
package com.rensato.vistation.ui.settings.edit_vistation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.rensato.vistation.Debug;
import com.rensato.vistation.MainActivity;
import com.rensato.vistation.R;
import com.rensato.vistation.communication.http.HttpHandler;
import com.rensato.vistation.communication.local.VerifyIsVistation;
import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.preferences.ViStationData;
import com.rensato.vistation.ui.layout.Layout;
import com.rensato.vistation.ui.layout.LayoutToolbar;

import java.util.Objects;

import org.json.JSONObject;

public class EditVistationFragment extends Fragment {

    private View mButtonSearch;
    
    private ImageButton mButtonEditRemoteAccess;
    private EditVistation_SearchListViewAdapter mListAdapter;
    /**
     * Created per view. The scan it runs is cancelled on pause, by the done button and when a
     * result is picked.
     */
    private VerifyIsVistation mVerifyIsVistation = null;
    /**
     * Set once the entry is deleted, so that onPause does not write the edited fields into
     * whatever entry is current afterwards.
     */
    private Boolean mVistationDeleted = false;

    private View mContainerSearch;
    private ProgressBar mProgressBar;
    private MainActivity mMainActivity;

    private TextView mLabelProjectName, mLabelMacAddress, mLabelRemoteAccess;
    private ImageView mProjectImage;

    private final Debug mDebug = new Debug("SettingsEditVistationFragment");

    private TextView mURLInput;

    private TextView mUserNameInput, mPasswordInput;

    private View mUserNameError, mPasswordError;

    private String mUrl, mUser, mPassword;
    /**
     * True when validateTextInputUrl changed the URL compared with what was typed. The focus
     * listener then writes mUrl back into the field once and clears the flag.
     */
    private Boolean mUpdateUrlText = false;

    /**
     * The back button runs the same empty-credential check that is registered with the activity.
     */
    private final View.OnClickListener Toolbar_onBackButtonPressed = view -> {
        if (leavePageAllowed(R.id.nav_select_vistation)) {
            Layout.navigateTo(view, R.id.nav_select_vistation);
        }
    };

    /**
     * Setting the text fires the text watcher, so the picked URL is normalized into mUrl at once.
     * The dialog and the closing of the search panel happen only while the fragment still has a
     * view.
     */
    private final EditVistation_SearchListViewAdapter.IListener mSearchListViewListener = new EditVistation_SearchListViewAdapter.IListener() {
        @Override
        public void onClick(EditVistation_SearchListViewAdapter.ListItem item) {
            mURLInput.setText(item.url);
            if (getView()!=null) {
                Layout.Dialog_OK(getContext(), R.string.settings___list_view_click___url__taken_over);
                mVerifyIsVistation.Cancel();
                mContainerSearch.setVisibility(View.GONE);
            }
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.settings_edit_vistation, container, false);

        ViStationData vistation = Preferences.CurrentVistation.get();
        // These values are the baseline that onPause compares the inputs against.
        mUrl = vistation.network.url;
        mUser = vistation.login.user;
        mPassword = vistation.login.password;

        mVerifyIsVistation = new VerifyIsVistation();

        mVistationDeleted = false;

        mMainActivity = (MainActivity) getActivity();
        if (mMainActivity != null) {
            mMainActivity.showNavigationBar(true);
            // Registers leavePageAllowed with the activity as its before-leave listener.
            mMainActivity.setBeforeLeaveListener(this::leavePageAllowed);
        }

        LayoutToolbar.init(root, R.string.menu_settings, Toolbar_onBackButtonPressed);
        mButtonSearch = root.findViewById(R.id.settings_edit_vistation___button___search);
        mButtonSearch.setOnClickListener(v -> searchVistation());

        root.findViewById(R.id.settings_edit_vistation___button___refresh).setOnClickListener(v->refreshVistationData());
        root.findViewById(R.id.settings_edit_vistation___button___delete).setOnClickListener(v->deleteVistation());

        mButtonEditRemoteAccess = root.findViewById(R.id.settings_edit_vistation___remote_access___button_edit);
        mButtonEditRemoteAccess.setOnClickListener(v->{
            // Uses the ViStation fetched when the view was created. The button icon set in
            // updateProjectInfo shows which of the two actions a tap runs.
            if (vistation.remoteAccess.isConfigured()) {
                resetRemoteAccess();
            }
            else {
                setUpRemoteAccess();
            }
        });
        
        mURLInput = root.findViewById(R.id.settings_edit_vistation___url_input);
        mURLInput.setText(mUrl);
        mURLInput.addTextChangedListener(mTextWatcher);
        mURLInput.setOnFocusChangeListener(mUrlInputFocusChanged);
        // The setText above fires the watcher, which sets the flag when the stored URL has no
        // scheme. Resetting it here keeps the first focus loss from rewriting the field.
        mUpdateUrlText = false;

        mUserNameInput = root.findViewById(R.id.settings_edit_vistation___text_input_user);
        mUserNameInput.setText(mUser);
        mUserNameError = root.findViewById(R.id.settings_edit_vistation___text_view___user_error);
        mUserNameError.setVisibility(View.GONE);

        mPasswordInput = root.findViewById(R.id.settings_edit_vistation___text_input___password);
        mPasswordInput.setText(mPassword);
        mPasswordError = root.findViewById(R.id.settings_edit_vistation___text_view___password_error);
        mPasswordError.setVisibility(View.GONE);

        mLabelProjectName = root.findViewById(R.id.toolbar___title_text);
        mLabelMacAddress = root.findViewById(R.id.settings_edit_vistation___mac_address_text);
        mLabelRemoteAccess = root.findViewById(R.id.settings_edit_vistation___remote_access_text);

        mProjectImage = root.findViewById(R.id.settings_edit_vistation___image);
        updateProjectInfo();

        ListView searchResults = root.findViewById(R.id.settings_edit_vistation___list_view___search_results);
        mListAdapter = new EditVistation_SearchListViewAdapter(getActivity(), mSearchListViewListener);
        searchResults.setAdapter(mListAdapter);

        mProgressBar = root.findViewById(R.id.settings_edit_vistation___progress_bar___search);
        mContainerSearch = root.findViewById(R.id.settings_edit_vistation___container_search);
        View searchDoneButton = root.findViewById(R.id.settings_edit_vistation___search___button_done);
        searchDoneButton.setOnClickListener(v-> {
            mVerifyIsVistation.Cancel();
            mContainerSearch.setVisibility(View.GONE);
            mButtonSearch.setEnabled(true);
        });
        // The search panel starts INVISIBLE. The done button and picking a result set it to GONE
        // instead.
        mContainerSearch.setVisibility(View.INVISIBLE);

        // Tapping the background hides the keyboard and clears focus. Clearing the URL field's
        // focus lets the focus listener write back the normalized URL.
        root.setOnClickListener(v -> Background_OnTouch());

        return root;
    }

    @Override
    public void onPause() {
        Layout.hideKeyboard(getActivity());
        if (mVerifyIsVistation != null) mVerifyIsVistation.Cancel();
        if (!mVistationDeleted) {
            mUser = mUserNameInput.getText().toString().trim();
            mPassword = mPasswordInput.getText().toString().trim();
            // Normalizes mUrl from the field once more, so that the stored value always carries a
            // scheme, unless it is the special host name.
            validateTextInputUrl();
            ViStationData vistationData = Preferences.CurrentVistation.get();
            // Writes and saves only when at least one of URL, user or password differs from the
            // stored value.
            if (!mUrl.equals(vistationData.network.url) ||
                    !mUser.equals(vistationData.login.user) ||
                    !mPassword.equals(vistationData.login.password)) {
                Preferences.CurrentVistation.setSettings(mUrl, mUser, mPassword);
                Preferences.Save();
            }
        }
        super.onPause();
    }

    /**
     * Returns true only when both trimmed fields are non-empty. Otherwise it shows the error label
     * of each empty field, asks for confirmation and returns false to block this navigation. On
     * yes, it removes the listener so the next navigation is not checked again, then goes to the
     * requested destination.
     */
    private boolean leavePageAllowed(int destination) {
        String userName = mUserNameInput.getText().toString().trim();
        String password = mPasswordInput.getText().toString().trim();

        if (userName.isEmpty()) mUserNameError.setVisibility(View.VISIBLE);
        if (password.isEmpty()) mPasswordError.setVisibility(View.VISIBLE);

        if (userName.isEmpty() || password.isEmpty()) {
            Layout.Dialog_YesNo(getContext(), R.string.settings_vistation___input_incomplete_msg, () -> {
                mMainActivity.setBeforeLeaveListener(null);
                Layout.navigateTo(getView(), destination);
            });
            return false;
        }
        else {
            return true;
        }
    }

    private void updateProjectInfo() {
        ViStationData vistation = Preferences.CurrentVistation.get();
        mLabelProjectName.setText(vistation.info.getProjectName(getResources()));
        mLabelMacAddress.setText(vistation.network.mac);
        // The image is replaced only when an image source is set; otherwise the current image
        // stays.
        if (!vistation.info.projectImgSrc.isEmpty()) {
            mProjectImage.setImageBitmap(Layout.bitmapFromBase64(vistation.info.projectImgBase64));
        }
        // The label and the button icon both follow isConfigured. A configured entry shows the
        // delete icon, and a tap then resets remote access.
        int id = vistation.remoteAccess.isConfigured() ? R.string.settings_vistation___remote_access_ok : R.string.settings_vistation___remote_access_not_configured;
        mLabelRemoteAccess.setText(id);
        id = vistation.remoteAccess.isConfigured() ? R.drawable.button_delete : R.drawable.edit;
        mButtonEditRemoteAccess.setImageResource(id);
    }

    private void Background_OnTouch() {
        Layout.hideKeyboard(getActivity());
        mURLInput.clearFocus();
        mUserNameInput.clearFocus();
        mPasswordInput.clearFocus();
    }

    /**
     * Prepares the panel and starts the scan. The progress bar runs from 0 to 255 and takes the
     * scanner's count. Only results classified as ViStation are listed. The search button is
     * re-enabled when the scanner reports that it is no longer running.
     */
    private void searchVistation() {
        mButtonSearch.setEnabled(false);
        mListAdapter.Clear();
        mProgressBar.setMax(255);
        mProgressBar.setProgress(0);
        mContainerSearch.setVisibility(View.VISIBLE);
        mVerifyIsVistation.StartNetworkScan(getContext(), (running, count, info) -> {
            if (info.result == VerifyIsVistation.Result.IsViStation) {
                mListAdapter.AddItem(info.name, info.url, info.mac);
            }
            updateProgressBar(count);
            if (!running) mButtonSearch.setEnabled(true);
        });
    }

    private void deleteVistation() {
        // When canDelete is false, only a message is shown and nothing is removed.
        if (Preferences.CurrentVistation.canDelete()) {
            ViStationData vistation = Preferences.CurrentVistation.get();
            String msg = getResources().getString(R.string.settings_vistation___really_delete_vistation_req);
            Layout.Dialog_YesNo(getContext(), msg.replace("#name", vistation.info.projectName), () -> {
                Preferences.CurrentVistation.delete();
                Preferences.Save();
                // Marked before navigating, because navigation triggers onPause, which must skip
                // saving.
                mVistationDeleted = true;
                Layout.navigateTo(getView(), R.id.nav_select_vistation);
            });
        }
        else {
            Layout.Dialog_OK(getContext(), R.string.settings_vistation___cannot_delete_last_item);
        }
    }

    /**
     * Checks the last normalized mUrl and stores it on the entry before the check runs.
     */
    private void refreshVistationData() {
        ViStationData vistation = Preferences.CurrentVistation.get();
        vistation.network.url = mUrl;
        mVerifyIsVistation.CheckUrl(mUrl, info -> {
            if (info.result == VerifyIsVistation.Result.IsViStation) {
                mDebug.Print(mUrl + " is vistation");
                boolean macChanged = !Objects.equals(vistation.network.mac, info.mac);
                boolean nameChanged = !Objects.equals(vistation.network.name, info.name);
                if (macChanged || nameChanged) {
                    vistation.network.mac = info.mac;
                    vistation.network.name = info.name;

                    // Replaces the project name with the device's network name only while it is
                    // still the default or the not-a-ViStation placeholder.
                    if (vistation.info.projectName.equals(ViStationData.DEFAULT_NAME) || vistation.info.projectName.equals(ViStationData.NAME_NO_VISTATION)) {
                        vistation.info.projectName = vistation.network.name;
                    }

                    updateProjectInfo();
                }
                // Second step: fetches the project info. The message starts as "old ViStation" and
                // becomes "new ViStation" only when the response carries an image, or "refresh
                // failed" on any error.
                new HttpHandler(vistation.network.url).sendPOST("?get_project_info=true", (success, responseCode, response) -> {
                    @StringRes int dialogMsgId = R.string.settings_vistation___info_has_been_updated___old_vistation;
                    if (success) {
                        mDebug.Print("get_project_info: " + response);
                        try {
                            JSONObject obj = new JSONObject(response);
                            vistation.info.projectName = obj.getString("name");
                            // With "base64" present, both the image source and its data are
                            // stored. Without it, both are emptied, so the default image is shown
                            // below.
                            if (obj.has("base64")) {
                                vistation.info.projectImgSrc = obj.getString("image");
                                vistation.info.projectImgBase64 = obj.getString("base64");
                                dialogMsgId = R.string.settings_vistation___info_has_been_updated___new_vistation;
                            }
                            else {
                                vistation.info.projectImgSrc = "";
                                vistation.info.projectImgBase64 = "";
                            }
                            mDebug.Print("get_project_name -> name: " + vistation.info.projectName);
                        } catch (Exception e) {
                            dialogMsgId = R.string.settings_vistation___refresh_info_failed;
                            mDebug.PrintException(e);
                        }
                    } else {
                        dialogMsgId = R.string.settings_vistation___refresh_info_failed;
                        mDebug.Print("get_project_name: failed");
                    }
                    // Saves in every branch, because the URL, MAC and name may already have
                    // changed above.
                    Preferences.Save();
                    int finalDialogMsgId = dialogMsgId;
                    // Label, image and dialog updates are posted to the main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        mLabelProjectName.setText(vistation.info.getProjectName(getResources()));
                        if (!vistation.info.projectImgSrc.isEmpty()) {
                            mProjectImage.setImageBitmap(Layout.bitmapFromBase64(vistation.info.projectImgBase64));
                        } else {
                            mProjectImage.setImageResource(R.drawable.default_vistation_image);
                        }
                        Layout.Dialog_OK(getContext(), finalDialogMsgId);
                    }, 10);
                });
            } else {
                mDebug.Print(mUrl + " is not a vistation");
                // The entry is reset but keeps the checked URL. It is marked with the
                // not-a-ViStation name so that a later successful refresh replaces the name again.
                vistation.reset();
                vistation.network.url = mUrl;
                vistation.info.projectName = ViStationData.NAME_NO_VISTATION;
                Preferences.Save();
                updateProjectInfo();
                String msg = getResources().getString(R.string.page_not_found___local_error);
                Layout.Dialog_OK(getContext(), msg.replace("#URL#", vistation.network.url));
            }
        });
    }

    private void setUpRemoteAccess() {
        // The callback refreshes the remote access label and icon. It runs after the dialog's
        // close button, and it is also passed on to the dialog's result message.
        DialogRegisterRemoteAccess.Show(getActivity(), getContext(), mUrl, () -> {
            updateProjectInfo();
        });
    }

    private void resetRemoteAccess() {
        ViStationData vistation = Preferences.CurrentVistation.get();
        // The remote access data is reset and saved only after the user confirms.
        Layout.Dialog_YesNo(getContext(), R.string.settings_vistation___delete_remote_access_req, () -> {
            vistation.remoteAccess.reset();
            Preferences.Save();
            updateProjectInfo();
        });
    }

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            // Revalidates after every edit, so mUrl always holds the normalized form of the
            // current input.
            validateTextInputUrl();
        }

    };

    private final View.OnFocusChangeListener mUrlInputFocusChanged = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                if (mUpdateUrlText) {
                    mUpdateUrlText = false;
                    mURLInput.setText(mUrl);
                }
            }
        }
    };

    private void validateTextInputUrl() {
        mUrl = mURLInput.getText().toString().trim();

        // This exact host name is kept as typed, without a scheme.
        if (mUrl.equals("localhost.vistation")) return;

        if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://")) {
            int pos = -1;
            for (int i=0; i<mUrl.length(); i++) {
                if ((mUrl.charAt(i) >= '0') && (mUrl.charAt(i) <= '9')) {
                    pos = i;
                    break;
                }
            }
            // No digit at all, or a digit that belongs to a word such as a host name, means the
            // whole text is kept.
            if (pos == -1 || (pos > 0 && (Character.isLetter(mUrl.charAt(pos - 1)) || mUrl.charAt(pos - 1) == '-'))) pos = 0;

            mUrl = "http://" + mUrl.substring(pos);

            mUpdateUrlText = true;
        }
    }

    private void updateProgressBar(int count) {
        Activity activity = getActivity();
        if (activity!=null) {
            Looper looper = activity.getMainLooper();
            // Posted to the activity's main looper, so the progress bar is always updated on the
            // UI thread.
            new Handler(looper).post(() -> mProgressBar.setProgress(count));
        }
    }
}
