package com.rensato.vistation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.navigation.Navigation;

import com.rensato.vistation.preferences.PreferencesDevelopment;
import com.rensato.vistation.preferences.PreferencesSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the tests: starts MainActivity as the launcher does, with the app's static state as a
 * new process has it, and waits for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void newProcess() throws Exception {
        java.lang.reflect.Field list = com.rensato.vistation.preferences.Preferences.class.getDeclaredField("mViStationList");
        list.setAccessible(true);
        list.set(null, new ArrayList<>());
        com.rensato.vistation.preferences.Preferences.Development = new PreferencesDevelopment();
        com.rensato.vistation.preferences.Preferences.Settings = new PreferencesSettings();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs the main looper for a moment of app time and of real time. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException ignored) { }
        }
        idle();
    }

    protected int destination() {
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    protected WebView webView() {
        return activity.findViewById(R.id.home___webview);
    }

    protected String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }
}
