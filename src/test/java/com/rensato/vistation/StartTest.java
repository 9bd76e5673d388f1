/*
 * Robolectric tests of the start screen, built on AppTest. The first launch loads the welcome page
 * asset into a web view, and the page's setup call leads to the station edit screen. The page's
 * link starts a VIEW intent for the landing page address. The bottom bar and the stations
 * toolbar's back button switch between the stations screen and home.
 */
package com.rensato.vistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StartTest extends AppTest {

    @Test
    public void newUserSeesTheWelcomePageWhoseSetupButtonOpensTheEditScreen() throws Exception {
        start();
        // The query string must match exactly, so any change to how the activity builds the
        // welcome URL breaks this check.
        assertEquals("file:///android_asset/welcome.htm?darkMode=false", lastUrl());
        try (InputStream page = activity.getAssets().open("welcome.htm")) {
            // The page's button must call Android.openSettings(). The test checks the asset text
            // for that call, then below calls openSettings() on page() in place of the button
            // press.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Android.openSettings()"));
        }
        finishPage(lastUrl());
        // Once the page has finished, the injected script must set the title element to the
        // welcome title string, written exactly like this, with two spaces before the equals sign.
        assertTrue(webViewShadow().scripts.contains("document.getElementById('id_title').innerHTML  = '" + activity.getString(R.string.welcome_page___title) + "'"));

        page().openSettings();
        idle();
        assertEquals(R.id.nav_settings_edit_vistation, destination());
        // The edit screen opens with the bottom bar marking the stations tab, not home.
        assertEquals(R.id.nav_select_vistation, ((BottomNavigationView) activity.findViewById(R.id.nav_view)).getSelectedItemId());
    }

    @Test
    public void welcomePageLinkOpensTheLandingPage() {
        start();
        page().openLandingPage();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The link must leave the app: an ACTION_VIEW intent whose data is the landing page
        // address from resources.
        assertEquals(activity.getString(R.string.url___landing_page), intent.getDataString());
    }

    @Test
    public void bottomBarAndTheStationsToolbarLeadToStationsAndHome() {
        start();
        click(R.id.nav_select_vistation);
        assertEquals(R.id.nav_select_vistation, destination());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nav_view).getVisibility());
        click(R.id.nav_home);
        assertEquals(R.id.nav_home, destination());
        click(R.id.nav_select_vistation);
        click(R.id.toolbar___button_back);
        // Reached from home, the stations toolbar's back button leads home again.
        assertEquals(R.id.nav_home, destination());
    }
}
