/*
 * Lets the user choose the support country from the contact list: it finds the entry now in
 * effect, sorts the list by name for display and hands the current id to the list adapter. The
 * Done button writes the adapter's selected country into Preferences.country, saves, and navigates
 * to the info screen. The lookup there then starts from that saved value.
 */
package com.rensato.vistation.ui.info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.rensato.vistation.MainActivity;
import com.rensato.vistation.Preferences;
import com.rensato.vistation.R;
import com.rensato.vistation.ui.settings.help.HelpFragment;
import com.rensato.vistation.ui.settings.select_country.SelectCountryListAdapter;

import java.util.Comparator;

public class InfoSelectCountryFragment extends Fragment
{
    SelectCountryListAdapter  mAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.info_select_country, container, false);

        ((TextView)root.findViewById(R.id.toolbar_title_text)).setText(R.string.menu_info);

        MainActivity activity = ((MainActivity)getActivity());
        if( activity != null) {
            activity.showNavigationBar(false);
        }

        //----- Initialize
        HelpFragment.ContactList contactList = HelpFragment.getContactList(getContext());

        // The lookup before sorting by name makes the no-match fallback the first JSON entry, as
        // InfoFragment falls back to.
        HelpFragment.ContactEntry contactInformation = HelpFragment.initContactInformation(getContext(), contactList);

        // The sort is in place and affects only the display order; the id chosen above is kept as
        // it was.
        contactList.list.sort(Comparator.comparing(o -> o.name));

        //----- Contact List
        ListView listView = root.findViewById(R.id.info_select_country___list);
        // The current entry's id is passed along whether it came from a saved choice, the SIM, the
        // locale or the fallback.
        mAdapter = new SelectCountryListAdapter(getContext(), contactList.list, contactInformation.id);
        listView.setAdapter(mAdapter);

        //--- DONE Button
        Button button = root.findViewById(R.id.info_select_country___button_done);
        button.setOnClickListener(v -> {
            Preferences.country = mAdapter.getSelectedCountry();
            Preferences.Save();

            Navigation.findNavController(v).navigate(R.id.nav_info);
        });

        return root;
    }
}
