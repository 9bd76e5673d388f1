/*
 * Builds the info screen: it fills the toolbar and version text, picks one contact entry for the
 * user's country and shows its email and phone, and wires the privacy dialog and four social-media
 * buttons. Contact data comes from a JSON string resource that getContactList parses into a
 * ContactList. initContactInformation then chooses one entry from that list, starting from the
 * country stored in Preferences when one is set. Both helpers are static and keep no state, and
 * they must run in that order: parse first, then choose.
 */
package com.rensato.vistation.ui.info;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.rensato.vistation.MainActivity;
import com.rensato.vistation.Preferences;
import com.rensato.vistation.R;
import com.rensato.vistation.ui.layout.Layout;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class InfoFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_info, container, false);

        ((TextView)root.findViewById(R.id.toolbar_title_text)).setText(R.string.menu_info);

        // getActivity returns null when the fragment is not attached, so the cast result is
        // checked before use.
        MainActivity activity = ((MainActivity)getActivity());
        if( activity != null) {
            activity.showNavigationBar(true);
        }

        ((TextView)root.findViewById(R.id.settings_text_view_version)).setText("1.1.0");

        //--- Contact Entries
        ContactList contactList = getContactList(getContext());
        // With an empty or unreadable list, this is the built-in default entry.
        ContactEntry contactInformation = initContactInformation(getContext(), contactList);

        //--- contact country / select country
        RelativeLayout select_country = root.findViewById(R.id.settings_help___container_country);
        TextView text_country = root.findViewById(R.id.settings_help___text_view_country);
        // The country row and its title appear only when there is a real choice, that is two or
        // more entries. With one or zero entries both are hidden, and the single or default
        // contact is shown without a selector.
        if( contactList.list.size() > 1 ) {
            text_country.setText(contactInformation.name);

            // The selection screen stores the chosen id in Preferences.country, which
            // initContactInformation reads first on the next visit.
            select_country.setOnClickListener(v -> {
                Navigation.findNavController(v).navigate(R.id.nav_info_select_country);
            });
        }
        else {
            select_country.setVisibility(View.GONE);

            TextView text_title = root.findViewById(R.id.settings_help___text_view_country_title);
            text_title.setVisibility(View.GONE);
        }

        //--- contact email
        TextView text_email = root.findViewById(R.id.settings_help___text_view_email);
        text_email.setText(contactInformation.email);

        //--- contact phone
        TextView text_phone = root.findViewById(R.id.settings_help___text_view_phone);
        text_phone.setText(contactInformation.phone);

        //----- Privacy Link
        TextView privacyLink = root.findViewById(R.id.settings___privacy_link);
        privacyLink.setOnClickListener(v -> {
            Layout.Dialog_OK(getContext(), R.string.info___privacy_dialog_text);
        });

        //----- FindUsOn Links
        ImageButton_FollowUsOn_Init(root, R.id.settings___find_us_on___youtube, R.string.url___find_us_on___youtube);
        ImageButton_FollowUsOn_Init(root, R.id.settings___find_us_on___xing, R.string.url___find_us_on___xing);
        ImageButton_FollowUsOn_Init(root, R.id.settings___find_us_on___linked_in, R.string.url___find_us_on___linked_in);
        ImageButton_FollowUsOn_Init(root, R.id.settings___find_us_on___facebook, R.string.url___find_us_on___facebook);

        return root;
    }

    /**************************************************************************************
     * ImageButton_FollowUsOn_Init
     ***************************************************************************************/
    final void ImageButton_FollowUsOn_Init(View root, Integer imageButtonId, Integer urlId )
    {
        // The URL string is resolved once, when the button is set up, and the click listener
        // captures it.
        String url = getResources().getString(urlId);

        ImageButton button = root.findViewById(imageButtonId);
        button.setOnClickListener(view -> {
            openWebsite(view.getContext(), url);
        });
    }

    private void openWebsite( Context context, String url ) {
        // Create an Intent with the ACTION_VIEW action and the website's URL
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        // Start the activity to open the website in the default web browser
        context.startActivity(intent);
    }

    /**************************************************************************************
     *
     *
     * Country Contact Information
     *
     *
     ***************************************************************************************/

    public static class ContactEntry
    {
        /**
         * Matched with equals against the lowercased country code, so ids in the JSON must be
         * lower case to be found.
         */
        public String id;
        public String name;
        public String email;
        public String phone;
    }

    /**
     * Gson fills this from the string resource by matching JSON keys to field names, so the JSON
     * is an object with a list of entries keyed id, name, email and phone.
     */
    public static class ContactList
    {
        public List<ContactEntry> list;
    }

    /**
     * An exception while reading or parsing is logged, and an empty list is returned instead of
     * propagating the exception.
     */
    public static ContactList getContactList( Context context )
    {
        ContactList contactList;
        try {
            String content = context.getResources().getString(R.string.settings___contact_list);

            Gson gson = new Gson();
            contactList = gson.fromJson(content, ContactList.class);
        }
        catch( Exception e) {
            Log.i("SETTINGS", "EXCEPTION " + e);

            contactList = new ContactList();
            contactList.list = new ArrayList<>();
        }

        return contactList;
    }

    /**
     * Picks the contact for the user's country in this order: the country saved in Preferences,
     * then the SIM's country ISO, then the first configured locale's country, then de. For
     * example, no saved country, an empty SIM value and locale country CH give ch. That returns
     * the entry with id ch if one exists, otherwise the first entry in list order.
     */
    public static ContactEntry initContactInformation(Context context, ContactList contactList) {
        // This default is returned when the list is empty or when an exception occurs before any
        // entry is chosen.
        ContactEntry result = new ContactEntry();
        result.id = "de";
        result.name = "Deutschland";
        result.email = "support@vendor.example";
        result.phone = "+49 (0)1234 5678900";

        try
        {
            String country = Preferences.country;
            if( country.isEmpty()) // NOT yet set by User
            {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if( telephonyManager != null)
                {
                    country = telephonyManager.getSimCountryIso();
                }
            }
            if( country.isEmpty())
            {
                country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            }

            if( country.isEmpty() ) {
                country = "de";
            }
            // Lower-casing lets a SIM or locale value such as AT match an id of at.
            country = country.toLowerCase();

            // The first entry is the fallback when no id matches, so the JSON order decides the
            // default country.
            if( contactList.list.size() > 0)
            {
                result = contactList.list.get(0);
                for( ContactEntry entry : contactList.list)
                {
                    if( entry.id.equals(country)) {
                        result = entry;
                        break;
                    }
                }
            }
        }
        catch( Exception e) {
            // Any exception, for example from a null saved country or an entry without an id,
            // returns whatever result held at that moment.
            Log.i("SETTINGS", "EXCEPTION " + e);
        }

        return result;
    }
}
