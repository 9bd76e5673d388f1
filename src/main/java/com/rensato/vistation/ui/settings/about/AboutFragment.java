/*
 * Builds the About screen. It turns on the navigation bar, sets the toolbar title and back button,
 * fills the version line from the build's version name, makes the privacy link open a one-button
 * dialog, and wires the social buttons to their URLs. The back button navigates to the vistation
 * selection destination.
 */
package com.rensato.vistation.ui.settings.about;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rensato.vistation.BuildConfig;
import com.rensato.vistation.MainActivity;
import com.rensato.vistation.R;
import com.rensato.vistation.ui.layout.Layout;
import com.rensato.vistation.ui.layout.LayoutToolbar;

public class AboutFragment extends Fragment
{

    @Override
    public View     onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View   view = inflater.inflate(R.layout.settings_about, container, false);

        // getActivity() is null when the fragment is not attached, and the cast assumes the host
        // activity is a MainActivity.
        MainActivity mainActivity = (MainActivity)getActivity();

        if (mainActivity != null)
            mainActivity.showNavigationBar(true);

        // The back listener field is already initialised here, because field initialisers run
        // before onCreateView is ever called.
        LayoutToolbar.init(view, R.string.menu_info, Toolbar_onBackButtonPressed);

        {   // Version text.
            TextView textVersion = view.findViewById(R.id.info_about___text_view_version);

            // The title string holds a "#version" placeholder. Every occurrence is replaced with
            // the version name.
            textVersion.setText(getResources().getString(R.string.settings_about___app_version_title).replace("#version", BuildConfig.VERSION_NAME));
        }

        {   // Privacy link.
            TextView textPrivacyLink = view.findViewById(R.id.settings_about___text_view___privacy_link);

            // Opens a plain-text OK dialog with no close callback. The context is fetched when the
            // link is clicked.
            textPrivacyLink.setOnClickListener(v -> Layout.Dialog_OK(getContext(), R.string.info___privacy_dialog_text));
        }

        //----------------------------------------------------------------
        Layout.initFollowUsOn(view, getContext());
        //----------------------------------------------------------------

        return view;
    }

    //===============================================================================================
    // region Callback events.
    //===============================================================================================

    private final View.OnClickListener Toolbar_onBackButtonPressed = view -> Layout.navigateTo(view, R.id.nav_select_vistation);

    // endregion
}
