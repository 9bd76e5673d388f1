package com.rensato.vistation;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Hosts every screen in one navigation host, with the bottom bar (Home, Stations) below it.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Asked before a bottom bar item leaves the current screen. false keeps the screen.
     */
    public interface IBeforeLeaveListener {
        boolean leavePageAllowed(int destination);
    }

    private BottomNavigationView mNavigationBar;
    private IBeforeLeaveListener mBeforeLeaveListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The earlier screens still save through the older preferences.
        Preferences.Init(this);
        com.rensato.vistation.preferences.Preferences.Init(this);

        setContentView(R.layout.activity_main);

        NavHostFragment navHost = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        NavController navController = navHost.getNavController();

        mNavigationBar = findViewById(R.id.nav_view);
        NavigationUI.setupWithNavController(mNavigationBar, navController);
        mNavigationBar.setOnItemSelectedListener(item -> {
            if (mBeforeLeaveListener != null && !mBeforeLeaveListener.leavePageAllowed(item.getItemId())) return false;
            return NavigationUI.onNavDestinationSelected(item, navController);
        });
        navController.addOnDestinationChangedListener((controller, destination, arguments) -> mBeforeLeaveListener = null);
    }

    public void showNavigationBar(boolean show) {
        mNavigationBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Marks the item without navigating.
     */
    public void setSelectedNavigationItem(int id) {
        mNavigationBar.getMenu().findItem(id).setChecked(true);
    }

    public void setBeforeLeaveListener(IBeforeLeaveListener listener) {
        mBeforeLeaveListener = listener;
    }
}
