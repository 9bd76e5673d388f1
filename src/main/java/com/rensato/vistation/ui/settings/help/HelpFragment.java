/*
 * Shows support contact details for one country, chosen from a list parsed as JSON from a string
 * resource. onCreateView calls getContactList, then initContactInformation to pick the entry, and
 * fills the email and phone fields from it. The country row is offered only when there is more
 * than one entry, and it navigates to the country picker. Both static helpers are also called by
 * that picker, which stores the choice in the preferences that initContactInformation reads first.
 */
package com.rensato.vistation.ui.settings.help;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rensato.vistation.Debug;
import com.rensato.vistation.MainActivity;
import com.rensato.vistation.R;
import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.ui.layout.Layout;
import com.rensato.vistation.ui.layout.LayoutToolbar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class HelpFragment extends Fragment {
    private static final Debug mDebug = new Debug("SettingsContactFragment");

    /**
     * Shape that Gson fills from the JSON: an object whose list field holds the entries.
     */
    public static class ContactList {
        public List<ContactEntry> list;
    }

    /**
     * id is compared with the lower-cased country code, and name is shown as the country label.
     */
    public static class ContactEntry {
        public String id;
        public String name;
        public String email;
        public String phone;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.settings_contact, container, false);

        MainActivity mainActivity = (MainActivity) getActivity();
        if(mainActivity != null) mainActivity.showNavigationBar(true);

        LayoutToolbar.init(view, R.string.menu_help, Toolbar_onBackButtonPressed);

        ContactList contactList = getContactList(getContext());
        ContactEntry contactEntry = initContactInformation(getContext(), contactList);

        RelativeLayout containerCountry = view.findViewById(R.id.info_contact___container_country);
        TextView textCountry = view.findViewById(R.id.settings_contact___text_view___country);
        View button_country = view.findViewById(R.id.settings_contact___button___country);
        // With one entry or none there is nothing to choose, so the country row and its title are
        // hidden.
        if(contactList.list.size() > 1) {
            textCountry.setText(contactEntry.name);
            containerCountry.setOnClickListener(v -> Layout.navigateTo(v, R.id.nav_settings_select_country));
            button_country.setOnClickListener(v -> Layout.navigateTo(v, R.id.nav_settings_select_country));
        } else {
            containerCountry.setVisibility(View.GONE);
            TextView textTitle = view.findViewById(R.id.settings_contact___text_view___country_title);
            textTitle.setVisibility(View.GONE);
        }

        ((TextView)view.findViewById(R.id.settings_contact___text_view___email)).setText(contactEntry.email);
        ((TextView)view.findViewById(R.id.settings_contact___text_view___phone)).setText(contactEntry.phone);

        return view;
    }

    private final View.OnClickListener Toolbar_onBackButtonPressed = (View view) ->
    {
        Layout.navigateTo(view, R.id.nav_select_vistation);
    };

    public static ContactList getContactList(Context context) {
        try {
            String jsonString = context.getResources().getString(R.string.settings___contact_list);
            return new Gson().fromJson(jsonString, ContactList.class);
        } catch (Exception e) {
            mDebug.PrintException(e);
            ContactList defList = new ContactList();
            defList.list = new ArrayList<>();
            return defList;
        }
    }

    // Picks the entry for the saved country, else SIM country, else locale country; falls back to the first entry
    public static ContactEntry initContactInformation(Context context, ContactList contactList) {
        String countryCode = "de";

        // Built-in entry, returned only when the list is empty or the lookup throws before the
        // list is consulted.
        ContactEntry defaultEntry = new ContactEntry();
        defaultEntry.id = "de";
        defaultEntry.name = "Deutschland";
        defaultEntry.email = "support@vendor.example";
        defaultEntry.phone = "+49 (0)0000 000000";

        try {
            countryCode = Preferences.Settings.getCountryCode();
            // An empty saved code means no country was picked yet, so the SIM's country is tried
            // next.
            if(countryCode.isEmpty()) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (tm != null) countryCode = tm.getSimCountryIso();
            }
            if(countryCode.isEmpty()) {
                countryCode = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            }
            // Example: no saved code, no SIM country and a locale without a region all end up as
            // "de".
            if(countryCode.isEmpty()) countryCode = "de";

            // Lower-casing lets "DE" from a locale match an entry whose id is "de"; the ids
            // themselves are not lower-cased, so they must already be lower case to match.
            countryCode = countryCode.toLowerCase();

            if(contactList.list.isEmpty()) return defaultEntry;

            // From here on, an unmatched code falls back to the first entry of the file, not to
            // the built-in one.
            defaultEntry = contactList.list.get(0);

            for(ContactEntry contactEntry : contactList.list) {
                if(contactEntry.id.equals(countryCode))
                    return contactEntry;
            }

        } catch (Exception exception) {
            // A throw, for instance from an entry whose id is missing, returns whatever
            // defaultEntry held at that moment.
            mDebug.PrintException(exception);
        }
        return defaultEntry;
    }
}
