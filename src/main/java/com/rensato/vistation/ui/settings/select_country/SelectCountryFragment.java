/*
 * Lets the user choose the support country from the contact list and saves the choice when
 * leaving. The list comes from HelpFragment's helpers, is sorted by name and is handed to the
 * adapter with the id of the entry currently in effect as the preselection. Both the toolbar back
 * button and the Done button store the adapter's selection, save the preferences and return to the
 * help screen.
 */
package com.rensato.vistation.ui.settings.select_country;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.rensato.vistation.R;
import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.ui.layout.Layout;
import com.rensato.vistation.ui.layout.LayoutToolbar;
import com.rensato.vistation.ui.settings.help.HelpFragment;

import java.util.Comparator;

public class SelectCountryFragment extends Fragment {
    SelectCountryListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.settings_select_country, container, false);

        LayoutToolbar.init(view, R.string.menu_help, Toolbar_onBackButtonPressed);

        HelpFragment.ContactList contactList = HelpFragment.getContactList(getContext());
        // The lookup happens before the sorting. So when no id matches the country code, the
        // preselected entry is the first one of the file, as the help screen shows it.
        HelpFragment.ContactEntry contactEntry = HelpFragment.initContactInformation(getContext(),contactList);
        // Sorts by name with String's natural, case-sensitive order.
        contactList.list.sort(Comparator.comparing(entry -> entry.name));

        mAdapter = new SelectCountryListAdapter(getContext(), contactList.list, contactEntry.id);

        ListView listView = view.findViewById(R.id.settings_select_country___list_view);
        listView.setAdapter(mAdapter);

        Button buttonDone = view.findViewById(R.id.settings_select_country___button___done);
        buttonDone.setOnClickListener(Toolbar_onBackButtonPressed);
        return view;
    }

    private final View.OnClickListener Toolbar_onBackButtonPressed = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // Saving before navigating lets the help screen, which reads the saved code first,
            // show the new choice at once; leaving through either button always commits the
            // current selection.
            Preferences.Settings.setCountryCode(mAdapter.getSelectedCountry());
            Preferences.Save();

            Layout.navigateTo(view, R.id.nav_settings_contact);
        }
    };
}
