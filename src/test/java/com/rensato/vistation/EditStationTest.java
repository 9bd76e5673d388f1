/*
 * Drives the station edit screen through the real activity. Each test stores one station under the
 * older keys, starts the app, taps the stations tab and its edit button, then types into fields
 * and taps buttons. It checks the navigation destination, the latest dialog and the current
 * station saved in Preferences. Stations are served on loopback addresses by Station objects,
 * which each test stops in a finally block so that their ports are freed. Addresses with nothing
 * listening come from closedUrl.
 */
package com.rensato.vistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.preferences.ViStationData;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standins.Station;

public class EditStationTest extends AppTest {

    /** Opens the edit screen of the stored station from the stations screen. */
    private void openEditScreen(String url, String user, String password) {
        // openEditScreen relies on start() making this stored entry the current station, since the
        // edit button is tapped straight after.
        storeOlderKeys(url, user, password);
        start();
        click(R.id.nav_select_vistation);
        click(R.id.settings_select_vistation___button_edit);
        assertEquals(R.id.nav_settings_edit_vistation, destination());
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String closedUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @Test
    public void addressIsNormalizedAndSavedWhenTheScreenIsLeft() throws Exception {
        openEditScreen(closedUrl(), "admin", "secret");
        String[][] addresses = {{"ip 127.0.0.9/", "http://127.0.0.9/"}, {"station1.local", "http://station1.local"}, {"https://station1.example/", "https://station1.example/"}};
        for (String[] address : addresses) {
            type(R.id.settings_edit_vistation___url_input, address[0]);
            // Leaving the screen is when the test expects the save; the edit button is tapped
            // again at the end of the loop so the next pair is typed on a fresh screen.
            click(R.id.toolbar___button_back);
            assertEquals(R.id.nav_select_vistation, destination());
            assertEquals(address[1], Preferences.CurrentVistation.get().network.url);
            click(R.id.settings_select_vistation___button_edit);
        }
    }

    @Test
    public void emptyUserIsMarkedAndLeavingAsksFirst() throws Exception {
        openEditScreen(closedUrl(), "admin", "secret");
        // A single space is expected to count as an empty user, so only the user error is shown
        // and leaving asks first.
        type(R.id.settings_edit_vistation___text_input_user, " ");
        click(R.id.toolbar___button_back);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_edit_vistation___text_view___user_error).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_edit_vistation___text_view___password_error).getVisibility());
        assertEquals(activity.getString(R.string.settings_vistation___input_incomplete_msg), dialogMessage());
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        // The bottom bar goes through MainActivity's before-leave listener, which is still set
        // because the destination never changed, so Home is held back until the question is
        // answered yes.
        click(R.id.nav_home);
        assertEquals(R.id.nav_settings_edit_vistation, destination());
        answerYes();
        assertEquals(R.id.nav_home, destination());
    }

    @Test
    public void searchFindsTheStationAndATapTakesOverItsAddress() throws Exception {
        Station station = new Station("127.0.0.5", 80, "Office", "00:11:22:33:44:55", Map.of());
        try {
            WifiInfo wifi = ShadowWifiInfo.newInstance();
            shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.2"));
            shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
            openEditScreen(closedUrl(), "admin", "secret");
            click(R.id.settings_edit_vistation___button___search);
            ListView results = activity.findViewById(R.id.settings_edit_vistation___list_view___search_results);
            // The search answers off the main thread, so the test polls the main looper for up to
            // 20 seconds until a row appears.
            waitFor("a search result", () -> results.getChildCount() > 0);
            assertEquals("Office", ((TextView) results.getChildAt(0).findViewById(R.id.setting_vistation____list_view_item___title)).getText().toString());

            results.getChildAt(0).performClick();
            idle();
            assertEquals("http://127.0.0.5", ((TextView) activity.findViewById(R.id.settings_edit_vistation___url_input)).getText().toString());
            assertEquals(activity.getString(R.string.settings___list_view_click___url__taken_over), dialogMessage());
        } finally {
            station.stop();
        }
    }

    @Test
    public void refreshReadsTheProjectOfTheStation() throws Exception {
        // Port 0 lets the Station pick a free port; station.url() returns the address it really
        // listens on.
        Station station = new Station("127.0.0.1", 0, "Office", "00:11:22:33:44:55", Map.of());
        try {
            openEditScreen(station.url(), "admin", "secret");
            click(R.id.settings_edit_vistation___button___refresh);
            // The refresh answer arrives from another thread, so the test waits until a dialog has
            // been shown at all.
            waitFor("the update dialog", () -> dialog() != null);
            assertEquals(activity.getString(R.string.settings_vistation___info_has_been_updated___new_vistation), dialogMessage());
            ViStationData data = Preferences.CurrentVistation.get();
            assertEquals(station.projectName, data.info.projectName);
            assertEquals(station.projectImage, data.info.projectImgSrc);
            assertEquals(station.projectImageBase64, data.info.projectImgBase64);
            assertEquals(station.projectName, ((TextView) activity.findViewById(R.id.toolbar___title_text)).getText().toString());

            // With olderFirmware set, the same refresh is expected to fail and show the failure
            // message instead.
            station.olderFirmware = true;
            // Dismissing the update dialog first lets the wait below tell it apart from the
            // failure dialog, because dialog() returns the latest one and a dismissed one is not
            // showing.
            dialog().dismiss();
            click(R.id.settings_edit_vistation___button___refresh);
            waitFor("the failure dialog", () -> dialog().isShowing());
            assertEquals(activity.getString(R.string.settings_vistation___refresh_info_failed), dialogMessage());
        } finally {
            station.stop();
        }
    }

    @Test
    public void refreshOfAnAddressWithoutStationResetsTheEntry() throws Exception {
        String url = closedUrl();
        openEditScreen(url, "admin", "secret");
        click(R.id.settings_edit_vistation___button___refresh);
        waitFor("the error dialog", () -> dialog() != null);
        // When nothing answers, the test expects the local error message and an entry reset to
        // NAME_NO_VISTATION with an empty user and the no-station title in the toolbar.
        assertEquals(activity.getString(R.string.page_not_found___local_error), dialogMessage());
        ViStationData data = Preferences.CurrentVistation.get();
        assertEquals(ViStationData.NAME_NO_VISTATION, data.info.projectName);
        assertEquals("", data.login.user);
        assertEquals(activity.getString(R.string.vistation_name___error_no_vistation), ((TextView) activity.findViewById(R.id.toolbar___title_text)).getText().toString());
    }

    @Test
    public void deleteAsksAndRemovesButKeepsTheLastStation() throws Exception {
        openEditScreen(closedUrl(), "admin", "secret");
        // With a single stored station, delete only shows a message and removes nothing.
        click(R.id.settings_edit_vistation___button___delete);
        assertEquals(activity.getString(R.string.settings_vistation___cannot_delete_last_item), dialogMessage());

        type(R.id.settings_edit_vistation___text_input_user, "admin");
        click(R.id.toolbar___button_back);
        // The add button is expected to create a second entry and open its edit screen, which is
        // where the delete below is tapped.
        click(R.id.select_vistation___button_add_vistation);
        assertEquals(2, Preferences.getVistationList().size());
        click(R.id.settings_edit_vistation___button___delete);
        answerYes();
        assertEquals(R.id.nav_select_vistation, destination());
        assertEquals(1, Preferences.getVistationList().size());
        // After the delete only one entry is left and the current station is the one with id 0.
        assertEquals(0, Preferences.CurrentVistation.get().id);
    }
}
