/*
 * Tests remote access: registering the phone with the code the station shows, resetting that
 * registration, and opening Home through the cloud when the station can't be reached. Station,
 * SignIn and Cloud objects are started before each test and stopped after it, with the cloud
 * connected to the station and the station stored under the older keys. Registration runs through
 * a dialog on the edit screen, and Home through the cloud is reached by stopping the station and
 * confirming the question the app asks. Refusals by the station, the sign-in or the cloud are
 * checked by the title that the error page receives as a script.
 */
package com.rensato.vistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.preferences.PreferencesDevelopment;
import com.rensato.vistation.preferences.ViStationData;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import standins.Cloud;
import standins.SignIn;
import standins.Station;

public class RemoteAccessTest extends AppTest {
    /**
     * URLs of the cloud's entry page start with this prefix followed by a login value.
     */
    private static final String CLOUD_PAGE = "https://hub.service.example/enter.php?app_login_enter=";
    /**
     * Local page that the app loads for each kind of failure; the title it gets tells the failures
     * apart.
     */
    private static final String ERROR_PAGE = "file:///android_asset/page_not_found.htm?darkMode=false";
    private Station station;
    private SignIn signIn;
    private Cloud cloud;

    @Before
    public void startStandIns() throws Exception {
        station = new Station("127.0.0.1", 0, "Office", "00:11:22:33:44:55", Map.of("admin", "secret"));
        signIn = new SignIn(Cloud.SIGN_IN_ADDRESS, 443);
        cloud = new Cloud(Cloud.CLOUD_ADDRESS, 443, signIn);
        // The cloud is linked to the station so that it can reach it once the station is away.
        cloud.connect(station);
        storeOlderKeys(station.url(), "admin", "secret");
    }

    @After
    public void stopStandIns() {
        station.stop();
        signIn.stop();
        cloud.stop();
    }

    private static ViStationData current() {
        return Preferences.CurrentVistation.get();
    }

    private void openRegistration() throws InterruptedException {
        start();
        click(R.id.nav_select_vistation);
        click(R.id.settings_select_vistation___button_edit);
        click(R.id.settings_edit_vistation___remote_access___button_edit);
        // The registration dialog's request makes the station show a code; the test waits until
        // the station reports one.
        waitFor("the code that the station shows", () -> station.shownCode != null);
        Thread.sleep(300);
    }

    private void enterCode(String code) {
        // Takes the latest dialog, which must be the registration dialog, types the code and taps
        // submit.
        AlertDialog registration = dialog();
        ((TextView) registration.findViewById(R.id.dialog_register_remote_access___text_input_code)).setText(code);
        registration.findViewById(R.id.dialog_register_remote_access___button_submit).performClick();
    }

    private String registrationInfo() {
        return ((TextView) dialog().findViewById(R.id.dialog_register_remote_access___text_admitted_for)).getText().toString();
    }

    private void registerPhone() throws InterruptedException {
        openRegistration();
        assertEquals(station.url(), ((TextView) dialog().findViewById(R.id.dialog_register_remote_access___text_view_url)).getText().toString());
        enterCode(station.shownCode);
        // The success text has #NAME# replaced by the stored project name.
        String success = activity.getString(R.string.dialog_register_remote_access___success).replace("#NAME#", current().info.projectName);
        waitFor("the success dialog", () -> success.equals(dialogMessage()));
        // The neutral button closes the success dialog.
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
    }

    /** The station is away: Home goes through the cloud. */
    private void openHomeAway() {
        // With the station stopped, the local address no longer answers and Home is expected to
        // ask before going through the cloud.
        station.stop();
        click(R.id.nav_home);
        answerYes();
    }

    private void assertErrorPage(int title) {
        // The error page's title is set by a script that runs only after the page reports finished
        // loading, hence finishPage.
        waitFor("the error page", () -> ERROR_PAGE.equals(lastUrl()));
        finishPage(lastUrl());
        assertTrue(webViewShadow().scripts.contains("document.getElementById('id_error_title').innerHTML = '" + activity.getString(title) + "'"));
    }

    private String page(String url) throws Exception {
        try (InputStream page = new URL(url).openStream()) {
            return new String(page.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void phoneRegistersWithTheShownCodeAndResetClearsIt() throws Exception {
        // The device model set here is what the station is expected to record as the phone's name.
        ShadowBuild.setModel("Pixel 7");
        registerPhone();
        assertEquals("Pixel 7", station.phoneName);
        assertTrue(current().remoteAccess.isConfigured());
        assertTrue(!current().remoteAccess.userCode.isEmpty());
        TextView label = activity.findViewById(R.id.settings_edit_vistation___remote_access_text);
        assertEquals(activity.getString(R.string.settings_vistation___remote_access_ok), label.getText().toString());

        // A second tap on the remote access button asks to delete the registration; yes clears the
        // device id and the label.
        click(R.id.settings_edit_vistation___remote_access___button_edit);
        assertEquals(activity.getString(R.string.settings_vistation___delete_remote_access_req), dialogMessage());
        answerYes();
        assertEquals("", current().remoteAccess.deviceId);
        assertEquals(activity.getString(R.string.settings_vistation___remote_access_not_configured), label.getText().toString());
    }

    @Test
    public void codesOfTheWrongLengthOrRefusedRegisterNothingAndTheShownCodeStillDoes() throws Exception {
        openRegistration();
        // Five digits are the wrong length and are expected to be refused.
        enterCode("12345");
        // Picks a six-digit code that differs from the shown one, so the station refuses it.
        enterCode(station.shownCode.equals("000000") ? "111111" : "000000");
        // Lets any answer to the two attempts arrive before the test checks that nothing was
        // registered.
        Thread.sleep(300);
        idle();
        assertEquals("", registrationInfo());
        assertEquals("", current().remoteAccess.deviceId);

        // The shown code still registers after the two refused attempts.
        enterCode(station.shownCode);
        waitFor("the registration", () -> current().remoteAccess.isConfigured());
    }

    @Test
    public void closeStopsTheRegistrationAtTheStation() throws Exception {
        openRegistration();
        // Closing the dialog is expected to tell the station to stop, which clears its shown code.
        dialog().findViewById(R.id.dialog_register_remote_access___button_close).performClick();
        waitFor("the station to stop the registration", () -> station.shownCode == null);
    }

    @Test
    public void stationThatRefusesToRegisterShowsTheStartError() {
        // A station with remote access off refuses to start registration, and the message has
        // #URL# replaced by the station's address.
        station.remoteAccess = false;
        start();
        click(R.id.nav_select_vistation);
        click(R.id.settings_select_vistation___button_edit);
        click(R.id.settings_edit_vistation___remote_access___button_edit);
        String error = activity.getString(R.string.dialog_register_remote_access___error_start_process).replace("#URL#", station.url());
        waitFor("the start error", () -> error.equals(dialogMessage()));
    }

    @Test
    public void awayStationOpensThroughTheCloudAndAnExpiredTokenIsRefreshed() throws Exception {
        registerPhone();
        openHomeAway();
        waitFor("the cloud page", () -> String.valueOf(lastUrl()).startsWith(CLOUD_PAGE));
        // The loading page is expected before the cloud page, and the user code is cleared after
        // the cloud login.
        assertTrue(webViewShadow().urls.contains("file:///android_asset/page_loading.htm?darkMode=false"));
        assertTrue(page(lastUrl()).contains("logged in: admin"));
        assertEquals("", current().remoteAccess.userCode);

        String refreshToken = current().remoteAccess.refreshToken;
        // Expired tokens make the next start refresh them, so a new refresh token is stored.
        signIn.expireTokens();
        restart();
        waitFor("the cloud page", () -> String.valueOf(lastUrl()).startsWith(CLOUD_PAGE));
        assertNotEquals(refreshToken, current().remoteAccess.refreshToken);
        assertTrue(page(lastUrl()).contains("logged in: admin"));
    }

    @Test
    public void refusalsOfTheSignInAndTheCloudShowTheirPages() throws Exception {
        registerPhone();
        // Remote access switched off at the station gives the no-remote-access error page.
        station.remoteAccess = false;
        openHomeAway();
        assertErrorPage(R.string.page_not_found___vistation_has_no_remote_access_title);

        // Revoking this phone's device id at the sign-in gives the not-authorized page on the next
        // start.
        signIn.revoke(current().remoteAccess.deviceId);
        restart();
        assertErrorPage(R.string.page_not_found___phone_not_authorized_title);
    }

    @Test
    public void cloudThatNeverStartsTheStationShowsTheCloudError() throws Exception {
        // With loadingAnswers at 11, the test expects the cloud error page.
        cloud.loadingAnswers = 11;
        registerPhone();
        openHomeAway();
        assertErrorPage(R.string.page_not_found___cloud_error_title);
    }

    @Test
    public void developmentSettingsAreSavedAndChooseTheCloud() throws Exception {
        registerPhone();
        click(R.id.nav_select_vistation);
        // Ten taps on the title turn the development menu on so that its entry can be opened.
        for (int i = 0; i < 10; i++) activity.findViewById(R.id.toolbar___title_text).performClick();
        click(R.id.layout_toolbar___button_options_menu);
        dialog().findViewById(R.id.options_development).performClick();
        idle();
        click(R.id.settings_development___switch___always_use_cloud);
        click(R.id.settings_development___radio_button___cloud_uat);
        ((TextView) activity.findViewById(R.id.settings_development___custom_url_input)).setText("https://127.0.0.1:9");
        click(R.id.nav_home);
        assertTrue(Preferences.Development.getAlwaysUseCloud());
        assertEquals(PreferencesDevelopment.SelectedCloudServer.UAT, Preferences.Development.getSelectedCloudServer());
        assertEquals("https://127.0.0.1:9", Preferences.Development.getCustomCloudUrl());
        // Selecting UAT is expected to send Home to the test cloud's entry page.
        waitFor("the test cloud page", () -> String.valueOf(lastUrl()).startsWith("https://hub-test.service.example/enter.php?app_login_enter="));

        // Switching to the custom server and restarting is expected to give the cloud error page,
        // since nothing in this test answers at that address.
        Preferences.Development.setSelectedCloudServer(PreferencesDevelopment.SelectedCloudServer.Custom);
        Preferences.Save();
        restart();
        assertErrorPage(R.string.page_not_found___cloud_error_title);
    }

    @Test
    public void alwaysUseCloudWithoutRemoteAccessShowsNotConfigured() throws Exception {
        // The app is started first so that Preferences is loaded before the development flags are
        // set and saved.
        start();
        Preferences.Development.setShowMenu(true);
        Preferences.Development.setAlwaysUseCloud(true);
        Preferences.Save();
        restart();
        assertErrorPage(R.string.page_not_found___dev_remote_access_not_configured_title);

        int pages = webViewShadow().urls.size();
        // Both page calls run on a separate thread like the WebView's bridge; RecordingWebView
        // throws on loads off the main thread, so they must reach the WebView through the main
        // looper.
        fromPage(page()::cloudReloadPage);
        fromPage(page()::cloudVistationLogin);
        // Each call is expected to load the error page once more.
        assertEquals(List.of(ERROR_PAGE, ERROR_PAGE), webViewShadow().urls.subList(pages, webViewShadow().urls.size()));
    }
}
