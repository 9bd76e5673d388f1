/*
 * Checks Home against a Station on loopback that accepts the user admin with the password secret.
 * Each test stores the station under the older keys and starts the app; the app is expected to
 * load the station's address with ?darkMode=false. The test then reports page loads through
 * finishPage and answers scripts through the callbacks that RecordingWebView keeps, and checks
 * what the app stored in the current station. restart keeps the stored data, which is how the
 * tests see the effect on the next start.
 */
package com.rensato.vistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.preferences.ViStationData;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standins.Station;

public class HomeLocalTest extends AppTest {
    private Station station;

    @Before
    public void startStation() throws Exception {
        // A new Station on a free port for every test, stopped again after it in stopStation.
        station = new Station("127.0.0.1", 0, "Office", "00:11:22:33:44:55", Map.of("admin", "secret"));
    }

    @After
    public void stopStation() {
        station.stop();
    }

    private static ViStationData current() {
        return Preferences.CurrentVistation.get();
    }

    /** Home shows the station's page, and its start page gives the app a login key. */
    private void loginOnce() {
        storeOlderKeys(station.url(), "admin", "secret");
        start();
        // The page load starts off the main looper's current task, so the test waits until the
        // WebView's last URL is the station's address with ?darkMode=false.
        waitFor("the station's page", () -> (station.url() + "?darkMode=false").equals(lastUrl()));
        // Reporting start.htm as loaded is what the test expects to lead to a stored login key.
        finishPage(station.url() + "start.htm");
        waitFor("a login key", () -> !current().login.loginKey.isEmpty());
    }

    @Test
    public void stationPageLoadsAndTheNextStartLogsInAutomatically() throws Exception {
        loginOnce();
        assertEquals("Office", current().network.name);
        assertEquals("00:11:22:33:44:55", current().network.mac);
        assertEquals(station.projectUUID, current().info.projectUUID);
        // While the station's page is shown the bottom bar is hidden and the page gets a script
        // that adds the change-station button.
        assertEquals(View.GONE, activity.findViewById(R.id.nav_view).getVisibility());
        assertTrue(webViewShadow().scripts.contains("appAddChangeVistationButton('android', true)"));

        restart();
        // After a restart with a stored key, the first load carries an auto_login parameter.
        waitFor("the auto-login page", () -> String.valueOf(lastUrl()).startsWith(station.url() + "?darkMode=false&auto_login="));
        // Fetching that URL from the Station returns text naming the logged-in user, which shows
        // that the key was accepted.
        try (InputStream page = new URL(lastUrl()).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("logged in: admin"));
        }
    }

    @Test
    public void anotherProjectOnTheStationClearsTheLoginKeyAndAnOlderFirmwareKeepsIt() {
        loginOnce();
        String loginKey = current().login.loginKey;
        // A station answering as older firmware is expected to leave the stored login key alone.
        station.olderFirmware = true;
        restart();
        waitFor("the station's page", () -> (station.url() + "?darkMode=false").equals(lastUrl()));
        assertEquals(loginKey, current().login.loginKey);

        station.olderFirmware = false;
        // A different project UUID on the same station is expected to clear the key.
        station.projectUUID = "another project";
        restart();
        waitFor("the station's page", () -> (station.url() + "?darkMode=false").equals(lastUrl()));
        assertEquals("", current().login.loginKey);
    }

    @Test
    public void anotherStationAtTheAddressClearsTheProjectData() {
        loginOnce();
        // Storing another MAC makes the station at the stored address look like a different one;
        // after the restart the app is expected to take the reported MAC and clear the project
        // UUID and the login key.
        current().network.mac = "66:77:88:99:aa:bb";
        Preferences.Save();
        restart();
        waitFor("the station's page", () -> String.valueOf(lastUrl()).startsWith(station.url()));
        assertEquals("00:11:22:33:44:55", current().network.mac);
        assertEquals("", current().info.projectUUID);
        assertEquals("", current().login.loginKey);
    }

    @Test
    public void hostThatNeverAnswersShowsTheLocalErrorAndItsReloadFindsTheStationLater() throws Exception {
        int silentPort;
        // The socket stays bound but never accepts, so the app's request gets no answer and the
        // app is expected to fall back to the local error page.
        try (ServerSocket silent = new ServerSocket(0)) {
            silentPort = silent.getLocalPort();
            storeOlderKeys("http://127.0.0.1:" + silentPort + "/", "admin", "secret");
            start();
            waitFor("the error page", () -> "file:///android_asset/page_not_found.htm?darkMode=false".equals(lastUrl()));
        }
        // The error page gets its title and message through scripts that are run only after it
        // reports finished loading.
        finishPage(lastUrl());
        String scripts = String.join("\n", webViewShadow().scripts);
        assertTrue(scripts.contains("'" + activity.getString(R.string.page_not_found___local_error_title) + "'"));
        assertTrue(scripts.contains(activity.getString(R.string.page_not_found___local_error)));

        // Once the silent socket is closed, a Station takes over the same port so that the reload
        // can reach it.
        Station later = new Station("127.0.0.1", silentPort, "Office", "00:11:22:33:44:55", Map.of());
        try {
            // Called directly on the test thread; the reload is expected to load the station's
            // page at the same address.
            page().reloadPage();
            waitFor("the station's page", () -> (later.url() + "?darkMode=false").equals(lastUrl()));
        } finally {
            later.stop();
        }
        // The page's change-station call is expected to open the stations screen.
        page().changeVistation();
        idle();
        assertEquals(R.id.nav_select_vistation, destination());
    }

    @Test
    public void loginPageIsFilledInAndItsProjectIsStored() {
        storeOlderKeys(station.url(), "admin", "secret");
        start();
        waitFor("the station's page", () -> (station.url() + "?darkMode=false").equals(lastUrl()));
        // Reporting login.htm as loaded is expected to fill the name and password fields through
        // scripts.
        finishPage(station.url() + "login.htm");
        RecordingWebView web = webViewShadow();
        assertTrue(web.scripts.contains("document.getElementById('name').value = \"admin\""));
        assertTrue(web.scripts.contains("document.getElementById('password').value = \"secret\""));

        // Callbacks are kept at the same index as their script, so indexOf finds the callback for
        // a given script; the value is a JSON string, hence the quotes.
        web.callbacks.get(web.scripts.indexOf("document.getElementById('ID_PROJECT_NAME').innerHTML")).onReceiveValue("\"Office building\"");
        assertEquals("Office building", current().info.projectName);
        // The project image result also carries a name, which replaces the name read from the
        // element before it.
        web.callbacks.get(web.scripts.indexOf("appGetProjectImage()")).onReceiveValue("{\"name\":\"Main hall\",\"imgSrc\":\"hall.png\",\"imgBase64\":\"aGFsbA==\"}");
        assertEquals("Main hall", current().info.projectName);
        assertEquals("hall.png", current().info.projectImgSrc);
    }
}
