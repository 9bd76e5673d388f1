/*
 * Tests the options menu that the toolbar opens on the stations screen: its help and info entries,
 * the development entry switched by ten taps on the title, and the design switch. Each menu entry
 * is looked up in the latest AlertDialog, and navigation is checked through the current
 * destination.
 */
package com.rensato.vistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.rensato.vistation.preferences.Preferences;

import org.junit.Test;

public class OptionsMenuTest extends AppTest {

    private View openMenuEntry(int id) {
        // The menu opens as an AlertDialog; the entry is found in it by id.
        click(R.id.layout_toolbar___button_options_menu);
        return dialog().findViewById(id);
    }

    private void tapTitleTenTimes() {
        // The taps run back to back without idling the looper in between.
        for (int i = 0; i < 10; i++) activity.findViewById(R.id.toolbar___title_text).performClick();
    }

    @Test
    public void helpAndInfoOpenTheirScreens() {
        start();
        click(R.id.nav_select_vistation);
        openMenuEntry(R.id.options_help).performClick();
        idle();
        assertEquals(R.id.nav_settings_contact, destination());

        click(R.id.toolbar___button_back);
        openMenuEntry(R.id.options_info).performClick();
        idle();
        assertEquals(R.id.nav_settings_about, destination());
    }

    @Test
    public void tenTapsOnTheTitleSwitchTheDevelopmentEntryOnAndOffAndItsScreenSavesTheCustomUrl() {
        start();
        click(R.id.nav_select_vistation);
        // Before the taps the development entry is hidden.
        assertEquals(View.GONE, openMenuEntry(R.id.options_development).getVisibility());
        // Dismissing the menu lets the next openMenuEntry show a new dialog with the updated
        // entries.
        dialog().dismiss();

        tapTitleTenTimes();
        TextView notice = activity.findViewById(R.id.select_vistation___text_view_dev_mode_toast);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("DEVELOPMENT MODE ENABLED", notice.getText().toString());
        View development = openMenuEntry(R.id.options_development);
        assertEquals(View.VISIBLE, development.getVisibility());
        development.performClick();
        idle();
        assertEquals(R.id.nav_settings_development, destination());
        // The cloud URL now in use is typed as the custom URL, so the save can be checked against
        // it.
        String cloudInUse = Preferences.getCloudVistationUrl();
        ((TextView) activity.findViewById(R.id.settings_development___custom_url_input)).setText(cloudInUse);

        // Leaving the development screen is when the test expects the custom URL to be saved.
        click(R.id.toolbar___button_back);
        assertEquals(cloudInUse, Preferences.Development.getCustomCloudUrl());
        // Another ten taps are expected to turn the development menu off again.
        tapTitleTenTimes();
        assertEquals(false, Preferences.Development.getShowMenu());
        assertEquals(View.GONE, openMenuEntry(R.id.options_development).getVisibility());
    }

    @Test
    public void designSwitchSavesDarkModeForTheNextStart() {
        start();
        click(R.id.nav_select_vistation);
        TextView design = (TextView) openMenuEntry(R.id.options_switch_dark_mode);
        assertEquals(activity.getString(R.string.settings_switch_to_dark_mode), design.getText().toString());
        design.performClick();
        idle();
        assertEquals(activity.getString(R.string.settings_switch_design_restart_app), dialogMessage());

        restart();
        // After the restart, with no station stored, the first page is welcome.htm with
        // darkMode=true.
        assertTrue(lastUrl().endsWith("welcome.htm?darkMode=true"));
    }
}
