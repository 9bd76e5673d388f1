package com.rensato.vistation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.rensato.vistation.ui.home.HomeFragment;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void newUserSeesTheWelcomePageWhoseSetupButtonOpensTheEditScreen() throws Exception {
        start();
        assertEquals("file:///android_asset/welcome.htm?darkMode=false", lastUrl());
        try (InputStream page = activity.getAssets().open("welcome.htm")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Android.openSettings()"));
        }

        ((HomeFragment.WebAppInterface) shadowOf(webView()).getJavascriptInterface("Android")).openSettings();
        idle();
        assertEquals(R.id.nav_settings_edit_vistation, destination());
    }
}
