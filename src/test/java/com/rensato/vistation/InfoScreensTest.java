/*
 * Opens the about and help screens from the options menu of the stations screen and checks their
 * texts, links and the country choice. The chosen country is read back from Preferences.Settings,
 * and the country screen's rows come from SelectCountryListAdapter. The last test calls
 * HelpFragment directly and changes locale, SIM country and saved code one after another to show
 * which of them wins.
 */
package com.rensato.vistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.ui.settings.help.HelpFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class InfoScreensTest extends AppTest {

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void openFromMenu(int entry) {
        // Starts the app only on the first call, so a second call reuses the running activity and
        // the screen it is on.
        if (activity == null) start();
        click(R.id.nav_select_vistation);
        click(R.id.layout_toolbar___button_options_menu);
        // The options menu is an AlertDialog, so its entries are looked up in the latest dialog.
        dialog().findViewById(entry).performClick();
        idle();
    }

    @Test
    public void aboutShowsTheVersionThePrivacyTextAndTheFollowUsLinks() {
        openFromMenu(R.id.options_info);
        // The about screen shows the version string as text.
        assertEquals("Version 2.0.1", text(R.id.info_about___text_view_version));
        click(R.id.settings_about___text_view___privacy_link);
        assertEquals(activity.getString(R.string.info___privacy_dialog_text), dialogMessage());

        // The two arrays are parallel: each button is expected to start a VIEW intent for the link
        // string at the same index.
        int[] buttons = {R.id.layout_find_us_on___youtube, R.id.layout_find_us_on___xing, R.id.layout_find_us_on___linked_in, R.id.layout_find_us_on___facebook};
        int[] urls = {R.string.url___find_us_on___youtube, R.string.url___find_us_on___xing, R.string.url___find_us_on___linked_in, R.string.url___find_us_on___facebook};
        for (int i = 0; i < buttons.length; i++) {
            click(buttons[i]);
            // getNextStartedActivity takes the intent off the queue, so each pass sees only its
            // own button's intent.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(activity.getString(urls[i]), intent.getDataString());
        }
    }

    @Test
    public void chosenCountryIsSavedAndHelpShowsItsEntry() {
        openFromMenu(R.id.options_help);
        assertEquals("Germany", text(R.id.settings_contact___text_view___country));
        // The country screen shows the help title in the toolbar.
        click(R.id.settings_contact___button___country);
        assertEquals(activity.getString(R.string.menu_help), text(R.id.toolbar___title_text));
        // Done without a tap keeps the country that was shown, here "de", and saves it.
        click(R.id.settings_select_country___button___done);
        assertEquals("de", Preferences.Settings.getCountryCode());

        // The code is set directly so that reopening help shows the United Kingdom entry.
        Preferences.Settings.setCountryCode("gb");
        click(R.id.toolbar___button_back);
        openFromMenu(R.id.options_help);
        assertEquals("United Kingdom", text(R.id.settings_contact___text_view___country));
        assertEquals("support.uk@vendor.example", text(R.id.settings_contact___text_view___email));

        click(R.id.settings_contact___button___country);
        assertEquals(R.id.nav_settings_select_country, destination());
        ListView list = activity.findViewById(R.id.settings_select_country___list_view);
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) names[i] = ((CheckedTextView) list.getChildAt(i)).getText().toString();
        // Rows are in alphabetical order by name, and the fourth row is checked because "gb" is
        // the saved code.
        assertEquals("Austria, Germany, Switzerland, United Kingdom", String.join(", ", names));
        assertTrue(((CheckedTextView) list.getChildAt(3)).isChecked());

        // Tapping the third row selects "ch" in the adapter; done is expected to save it and
        // return to the contact screen.
        list.getChildAt(2).performClick();
        idle();
        click(R.id.settings_select_country___button___done);
        assertEquals(R.id.nav_settings_contact, destination());
        assertEquals("ch", Preferences.Settings.getCountryCode());
        assertEquals("Switzerland", text(R.id.settings_contact___text_view___country));
        assertEquals("support.ch@vendor.example", text(R.id.settings_contact___text_view___email));
    }

    @Test
    public void countryIsTheSavedOneElseTheSimsElseTheLocalesElseTheFirst() {
        Context context = RuntimeEnvironment.getApplication();
        HelpFragment.ContactList list = HelpFragment.getContactList(context);
        // With an en-US locale and no saved code or SIM country, the result is "de".
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals("de", HelpFragment.initContactInformation(context, list).id);

        RuntimeEnvironment.setQualifiers("en-rGB");
        // An en-GB locale is expected to give "gb".
        assertEquals("gb", HelpFragment.initContactInformation(context, list).id);

        // A SIM country of "at" is expected to win over the en-GB locale.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("at");
        assertEquals("at", HelpFragment.initContactInformation(context, list).id);

        // A saved code of "ch" is expected to win over both the SIM and the locale.
        Preferences.Settings.setCountryCode("ch");
        assertEquals("ch", HelpFragment.initContactInformation(context, list).id);
    }
}
