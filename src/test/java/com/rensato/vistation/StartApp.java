package com.rensato.vistation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.navigation.Navigation;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: launches MainActivity under Robolectric, the app's host here, and
 * prints what the screen shows. Its name keeps it out of the test run. Arguments URL USER PASSWORD
 * store a station first, as an earlier version of the app left it.
 */
public class StartApp {
    public static void main(String[] args) {
        // The launch runs in Robolectric's own class loader: the arguments reach it as a property.
        System.setProperty("start.station", String.join(" ", args));
        System.exit(JUnitCore.runClasses(Launch.class).wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() throws InterruptedException {
            String[] station = System.getProperty("start.station", "").split(" ");
            if (station.length == 3) {
                RuntimeEnvironment.getApplication().getSharedPreferences("SETTINGS", Context.MODE_PRIVATE).edit()
                        .putString("url", station[0]).putString("user", station[1]).putString("password", station[2]).commit();
            }
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            System.out.println("destination: " + activity.getResources().getResourceEntryName(
                    Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId()));
            print(activity.getWindow().getDecorView());
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof WebView) {
                System.out.println("web page: " + shadowOf((WebView) view).getLastLoadedUrl());
            } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("text: " + ((TextView) view).getText());
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
