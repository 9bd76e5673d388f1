/*
 * Robolectric tests of the stations screen, built on AppTest: a grid lists the stored stations,
 * tapping a cell's image makes that station current and goes home, and the add button gives a new
 * station the lowest free id and opens its edit screen. Both tests begin with
 * startWithASecondStation, which stores one station under the older keys, launches, adds a second
 * and returns to the grid.
 */
package com.rensato.vistation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensato.vistation.preferences.Preferences;

import org.junit.Test;

public class StationsTest extends AppTest {
    /**
     * Base64 image text that the first station gets as its project picture, so the test can check
     * that a reused grid cell drops it.
     */
    private static final String PICTURE = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

    private GridView grid() {
        return activity.findViewById(R.id.select_vistation___grid_view);
    }

    /** Stations screen with the stored station (id 0) and an added one (id 1). */
    private void startWithASecondStation() {
        storeOlderKeys("https://127.0.0.1:9/", "admin", "secret");
        start();
        // Set in memory on station 0, while it is still current, before the grid is built.
        Preferences.CurrentVistation.get().info.projectImgBase64 = PICTURE;
        click(R.id.nav_select_vistation);
        click(R.id.select_vistation___button_add_vistation);
        click(R.id.nav_select_vistation);
        // Leaving the new station's edit screen for the grid raises a question, which answerYes
        // accepts.
        answerYes();
    }

    @Test
    public void gridShowsTheStationsAndATapMakesOneCurrent() {
        startWithASecondStation();
        assertEquals(2, grid().getChildCount());
        assertEquals("127.0.0.1:9", ((TextView) grid().getChildAt(0).findViewById(R.id.settings_select_vistation_grid_view_item___ip_address)).getText().toString());
        // Scrolling hands the first station's cell, with its picture, to the second, which has none.
        View cell = grid().getAdapter().getView(1, grid().getChildAt(0), grid());
        ImageView image = cell.findViewById(R.id.settings_select_vistation_grid_view_item___image_view);
        // Station 1 has no picture, so getView must reset the image to the default rather than
        // keep station 0's.
        assertEquals(R.drawable.default_vistation_image, shadowOf(image.getDrawable()).getCreatedFromResId());
        // Binds the reused cell back to station 0, so the first child shows that station again
        // before its image is tapped.
        grid().getAdapter().getView(0, cell, grid());
        grid().getChildAt(0).findViewById(R.id.settings_select_vistation_grid_view_item___image_view).performClick();
        idle();
        assertEquals(R.id.nav_home, destination());
        // Station 1 became current when it was added, so this confirms the tap switched to station
        // 0.
        assertEquals(0, Preferences.CurrentVistation.get().id);
    }

    @Test
    public void addTakesTheLowestFreeIdAndOpensTheEditScreen() {
        startWithASecondStation();
        click(R.id.select_vistation___button_add_vistation);
        // With ids 0 and 1 taken, the third station gets 2.
        assertEquals(2, Preferences.CurrentVistation.get().id);
        click(R.id.nav_select_vistation);
        answerYes();

        grid().getChildAt(1).findViewById(R.id.settings_select_vistation___button_edit).performClick();
        idle();
        click(R.id.settings_edit_vistation___button___delete);
        answerYes();
        click(R.id.select_vistation___button_add_vistation);
        // Deleting station 1 leaves ids 0 and 2, so the next add fills the gap with 1 instead of
        // taking 3.
        assertEquals(1, Preferences.CurrentVistation.get().id);
        assertEquals(R.id.nav_settings_edit_vistation, destination());
    }
}
