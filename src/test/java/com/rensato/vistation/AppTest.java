package com.rensato.vistation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import androidx.navigation.Navigation;

import com.rensato.vistation.preferences.PreferencesDevelopment;
import com.rensato.vistation.preferences.PreferencesSettings;
import com.rensato.vistation.ui.home.HomeFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Base of the tests: starts MainActivity as the launcher does, with the app's static state as a
 * new process has it, and waits for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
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

    /** Stores a station under the older single keys, as an earlier version of the app left them. */
    protected void storeOlderKeys(String url, String user, String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
                .putString("url", url).putString("user", user).putString("password", password).commit();
    }

    /** The app is closed and opened again; its stored data stays. */
    protected void restart() {
        controller.pause().stop().destroy();
        start();
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void answerYes() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected String dialogMessage() {
        return String.valueOf(shadowOf(dialog()).getMessage());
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

    protected RecordingWebView webViewShadow() {
        return Shadow.extract(webView());
    }

    /** The page's calls into the app. */
    protected HomeFragment.WebAppInterface page() {
        return (HomeFragment.WebAppInterface) webViewShadow().getJavascriptInterface("Android");
    }

    /** The page calls into the app, which the WebView does on a thread of its own. */
    protected void fromPage(Runnable call) throws Exception {
        FutureTask<Void> task = new FutureTask<>(call, null);
        new Thread(task, "JavaBridge").start();
        task.get();
        idle();
    }

    /** The WebView reports that it has loaded the page. */
    protected void finishPage(String url) {
        webViewShadow().getWebViewClient().onPageFinished(webView(), url);
        idle();
    }

    protected String lastUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }
}
