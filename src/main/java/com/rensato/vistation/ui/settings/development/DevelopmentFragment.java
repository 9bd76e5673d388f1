/*
 * Development settings screen. Two switches, a cloud-server radio group and a custom URL field are
 * filled from Preferences.Development when the view is created, and written back when the fragment
 * pauses. Saving compares all four inputs with the stored values and writes and persists only if
 * at least one of them differs. The view fields are set in onCreateView and read in
 * saveConfiguration, so a save needs a view that has been created.
 */
package com.rensato.vistation.ui.settings.development;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.rensato.vistation.MainActivity;
import com.rensato.vistation.R;
import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.preferences.PreferencesDevelopment;
import com.rensato.vistation.ui.layout.Layout;
import com.rensato.vistation.ui.layout.LayoutToolbar;

public class DevelopmentFragment extends Fragment
{
    /**
     * These four fields are assigned only in onCreateView and keep the inputs until onPause saves
     * them.
     */
    SwitchCompat                        mSwitchShowUseCloudBar;
    SwitchCompat                        mSwitchAlwaysUseCloud;
    TextView                            mTextInputCustomCloudUrl;
    RadioGroup                          mRadioGroupSelectedCloudServer;

    @Override
    public View onCreateView(LayoutInflater   inflater, ViewGroup  container, Bundle   savedInstanceState)
    {
        View view = inflater.inflate(R.layout.settings_development, container, false);

        MainActivity mainActivity = (MainActivity)getActivity();

        if (mainActivity != null)
            mainActivity.showNavigationBar(true);

        // Back navigates to the vistation selection destination.
        LayoutToolbar.init(view, R.string.menu_development, Toolbar_onBackButtonPressed);

        mSwitchShowUseCloudBar = view.findViewById(R.id.settings_development___switch___show_use_cloud_bar);
        mSwitchShowUseCloudBar.setChecked(Preferences.Development.getShowUseCloudBar());

        mSwitchAlwaysUseCloud = view.findViewById(R.id.settings_development___switch___always_use_cloud);
        mSwitchAlwaysUseCloud.setChecked(Preferences.Development.getAlwaysUseCloud());

        //--------------------------------------------------------------------------------------------
        // Cloud Server selection.
        //--------------------------------------------------------------------------------------------
        mRadioGroupSelectedCloudServer = view.findViewById(R.id.settings_development___radio_group___selected_cloud_server);
        // Pre-selects the button that matches the stored server before the user can change it.
        initializeRadioGroupCloudServer(mRadioGroupSelectedCloudServer);

        //--------------------------------------------------------------------------------------------
        // Custom cloud url
        //--------------------------------------------------------------------------------------------
        mTextInputCustomCloudUrl = view.findViewById(R.id.settings_development___custom_url_input);
        // The field shows the stored custom URL, and whatever text it holds at pause time is saved
        // as is.
        mTextInputCustomCloudUrl.setText(Preferences.Development.getCustomCloudUrl());

        return view;
    }

    void saveConfiguration()
    {
        // All four values are read first so they can be compared as a set with the stored ones.
        String                              customUrl           = mTextInputCustomCloudUrl.getText().toString();
        PreferencesDevelopment.SelectedCloudServer selected    = getSelectedCloudServer(mRadioGroupSelectedCloudServer);
        boolean                             alwaysUseCloud      = mSwitchAlwaysUseCloud.isChecked();
        boolean                             showUseCloudBar     = mSwitchShowUseCloudBar.isChecked();

        // The string is compared with equals and the enum by identity. When all four match,
        // nothing is written and Save is not called.
        if ((customUrl.equals(Preferences.Development.getCustomCloudUrl())) &&
            (selected == Preferences.Development.getSelectedCloudServer()) &&
            (alwaysUseCloud == Preferences.Development.getAlwaysUseCloud()) &&
            (showUseCloudBar == Preferences.Development.getShowUseCloudBar()) )
            return; // nothing to do!

        // All four values are written, unchanged ones included, and then persisted by a single
        // Save.
        Preferences.Development.setCustomCloudUrl(customUrl);
        Preferences.Development.setSelectedCloudServer(selected);
        Preferences.Development.setAlwaysUseCloud(alwaysUseCloud);
        Preferences.Development.setShowUseCloudBar(showUseCloudBar);

        Preferences.Save();
    }

    //===========================================================================================
    // region Overridden events.
    //===========================================================================================

    @Override
    public void onPause()
    {
        // The keyboard is hidden before saving, and hideKeyboard ignores a null activity.
        Layout.hideKeyboard(getActivity());

        // Saving from onPause keeps the edits however the screen is left, whether by the back
        // button, by navigation or by leaving the app.
        saveConfiguration();

        super.onPause();
    }

    // endregion Overridden events.



    //===========================================================================================
    // region Cloud Server.
    //===========================================================================================

    private void initializeRadioGroupCloudServer(RadioGroup radioGroup)
    {
        // A stored value without a matching case leaves the group checked as the layout defines
        // it.
        switch (Preferences.Development.getSelectedCloudServer())
        {
            case Production:    radioGroup.check(R.id.settings_development___radio_button___cloud_production); break;
            case UAT:           radioGroup.check(R.id.settings_development___radio_button___cloud_uat);        break;
            case Custom:        radioGroup.check(R.id.settings_development___radio_button___cloud_custom);     break;
        }
    }

    //-----------------------------------------------------------------------------------------------
    private PreferencesDevelopment.SelectedCloudServer getSelectedCloudServer(RadioGroup radioGroup)
    {
        // With no button checked the id is -1, which matches none of the three and so keeps the
        // stored server.
        int     id = radioGroup.getCheckedRadioButtonId();

        if (id == R.id.settings_development___radio_button___cloud_production)  return PreferencesDevelopment.SelectedCloudServer.Production;
        if (id == R.id.settings_development___radio_button___cloud_uat)         return PreferencesDevelopment.SelectedCloudServer.UAT;
        if (id == R.id.settings_development___radio_button___cloud_custom)      return PreferencesDevelopment.SelectedCloudServer.Custom;

        // should never execute but just in case. Unknown id return the old value.
        return Preferences.Development.getSelectedCloudServer();
    }

    // endregion Cloud Server.



    //===============================================================================================
    // region Callback events.
    //===============================================================================================

    private final View.OnClickListener Toolbar_onBackButtonPressed = view -> Layout.navigateTo(view, R.id.nav_select_vistation);

    // endregion
}
