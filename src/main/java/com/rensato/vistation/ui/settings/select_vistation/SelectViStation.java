/*
 * Lets the user choose among stored stations, shown as a grid built from the preference list. A
 * tap on a station's image makes it the current station and opens home. The edit button does the
 * same but opens the edit screen, and the add button creates a station and opens the edit screen;
 * each of these saves preferences before navigating. The toolbar leads home or to the about, help
 * or development pages, and its title holds a tap counter that toggles the development menu.
 */
package com.rensato.vistation.ui.settings.select_vistation;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rensato.vistation.Debug;
import com.rensato.vistation.MainActivity;
import com.rensato.vistation.R;
import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.preferences.ViStationData;
import com.rensato.vistation.ui.layout.Layout;
import com.rensato.vistation.ui.layout.LayoutToolbar;

import java.util.List;

public class SelectViStation extends Fragment {
    private final Debug mDebug = new Debug("SELECT_VISTATION");
    SelectVistationGridViewAdapter mAdapter;
    /**
     * Counts title taps since this view was created; it is reset to 0 in onCreateView and after
     * each toggle.
     */
    private Integer mShowDevelopmentMenuCounter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.select_vistation, container, false);

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null) mainActivity.showNavigationBar(true);

        mDebug.Print("onCreate");

        LayoutToolbar.init(view,
                R.string.menu_change_vistation,
                Toolbar_onBackButtonPressed, ToolbarOptionsListener);

        List<ViStationData> vistationList = Preferences.getVistationList();

        mAdapter = new SelectVistationGridViewAdapter(getContext(), vistationList, mListViewListener);

        GridView gridView = view.findViewById(R.id.select_vistation___grid_view);
        gridView.setAdapter(mAdapter);

        View button = view.findViewById(R.id.select_vistation___button_add_vistation);
        button.setOnClickListener(v -> {
            Preferences.addViStation();
            Preferences.Save();
            Layout.navigateTo(getView(), R.id.nav_settings_edit_vistation);
        });

        // Tapping the toolbar title ten times toggles the development menu
        TextView title = view.findViewById(R.id.toolbar___title_text);
        mShowDevelopmentMenuCounter = 0;
        title.setOnClickListener(v -> {
            mShowDevelopmentMenuCounter++;
            // Example: the tenth tap flips the flag, saves it and starts counting again, so the
            // twentieth tap flips it back.
            if(mShowDevelopmentMenuCounter == 10) {
                mShowDevelopmentMenuCounter = 0;
                Preferences.Development.setShowMenu(!Preferences.Development.getShowMenu());
                Preferences.Save();
                TextView textViewToast = view.findViewById(R.id.select_vistation___text_view_dev_mode_toast);
                textViewToast.setText(Preferences.Development.getShowMenu() ? "DEVELOPMENT MODE ENABLED" :"DEVELOPMENT MODE disabled");
                textViewToast.setVisibility(View.VISIBLE);
                // The no-argument Handler uses the looper of the click thread, which is the main
                // thread, and hides the notice after 2000 ms.
                new Handler().postDelayed(() -> textViewToast.setVisibility(View.GONE), 2000);
            }
        });

        return view;
    }

    private final View.OnClickListener Toolbar_onBackButtonPressed = view -> {
        Layout.navigateTo(view, R.id.nav_home);
    };

    private final SelectVistationGridViewAdapter.ISettingsSelectVistationListViewAdapter mListViewListener = new SelectVistationGridViewAdapter.ISettingsSelectVistationListViewAdapter() {
        @Override
        public void onOpenVistation(ViStationData data) {
            // Both callbacks store the tapped station as current and save before navigating, so
            // the next screen works on that station.
            Preferences.CurrentVistation.set(data);
            Preferences.Save();
            Layout.navigateTo(getView(), R.id.nav_home);
        }

        @Override
        public void onEditVistation(ViStationData data) {
            Preferences.CurrentVistation.set(data);
            Preferences.Save();
            Layout.navigateTo(getView(), R.id.nav_settings_edit_vistation);
        }
    };

    /**
     * Routes the toolbar's options menu entries to the about, contact and development screens.
     */
    private final LayoutToolbar.IOptionsMenu ToolbarOptionsListener = new LayoutToolbar.IOptionsMenu() {
        @Override
        public void onInfoClicked() {
            Layout.navigateTo(getView(), R.id.nav_settings_about);
        }

        @Override
        public void onHelpClicked() {
            Layout.navigateTo(getView(), R.id.nav_settings_contact);
        }

        @Override
        public void onDevelopmentClicked() {Layout.navigateTo(getView(), R.id.nav_settings_development);}
    };
}
