/*
 * Sets up the shared toolbar inside a screen's view: a title from a string resource, a back-button
 * handler and, optionally, an options button. The options button opens a small popup dialog at the
 * top end of the window. The popup offers help, info and development entries, with development
 * shown only when the development preference allows it, plus a dark/light mode toggle. Choosing
 * the toggle saves the inverted mode through Preferences, shows a notice, and restarts the app
 * once the notice is confirmed. Each entry dismisses the popup before calling the caller's
 * IOptionsMenu.
 */
package com.rensato.vistation.ui.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rensato.vistation.Debug;
import com.rensato.vistation.R;
import com.rensato.vistation.preferences.Preferences;

/** Helper class to manage the toolbar. */
public class LayoutToolbar
{
    /**
     * Used only by showOptionsMenu, to log exceptions raised while building the popup.
     */
    private static final Debug mDebug = new Debug("LayoutToolbar");



    /**
     * id is a string resource id that setText(int) looks up. A null Integer fails when it is
     * unboxed.
     */
    public static void setTitle(View view, Integer id)
    {
        TextView textView = view.findViewById(R.id.toolbar___title_text);

        textView.setText(id);
    }

    //-----------------------------------------------------------------------------------------------
    public static void init(View view, Integer titleId, View.OnClickListener backListener)
    {
        // This overload leaves the options-menu button at whatever visibility the layout declares.
        setTitle(view, titleId);

        ImageButton imageButton = view.findViewById(R.id.toolbar___button_back);

        imageButton.setOnClickListener(backListener);
    }

    //-----------------------------------------------------------------------------------------------
    public static void init(View view, Integer titleId, View.OnClickListener backListener, IOptionsMenu optionsMenuListener)
    {
        setTitle(view, titleId);

        ImageButton imageButton = view.findViewById(R.id.toolbar___button_back);

        imageButton.setOnClickListener(backListener);

        Button optionsMenu = view.findViewById(R.id.layout_toolbar___button_options_menu);

        // Only this overload makes the options button visible.
        optionsMenu.setVisibility(View.VISIBLE);
        // The context is taken from view when the button is clicked. optionsMenuListener is
        // captured here and must be non-null, because the menu entries call it without a check.
        optionsMenu.setOnClickListener(v -> showOptionsMenu(view.getContext(), optionsMenuListener));
    }

    //===============================================================================================
    // region Options menu.
    //===============================================================================================

    public interface IOptionsMenu
    {
        /**
         * Each method runs after the popup has been dismissed.
         */
        void onHelpClicked();
        void onInfoClicked();
        void onDevelopmentClicked();
    }

    //-----------------------------------------------------------------------------------------------
    private static void showOptionsMenu(Context context, IOptionsMenu optionsMenuListener)
    {
        try
        {
            // create() returns the dialog without showing it, so the window can be positioned and
            // the content view set before show().
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();

            // Inflated without a parent because the dialog hosts the view, so layout params on the
            // XML root are not applied.
            View menuView = LayoutInflater.from(context).inflate(R.layout.layout_toolbar_options_menu, null);

            View help = menuView.findViewById(R.id.options_help);

            help.setOnClickListener(v -> {
                alertDialog.dismiss();
                optionsMenuListener.onHelpClicked();
            });

            View info = menuView.findViewById(R.id.options_info);

            info.setOnClickListener(v -> {
                alertDialog.dismiss();
                optionsMenuListener.onInfoClicked();
            });

            {   //--------------------------------------
                // Development Menu.
                //--------------------------------------
                View development = menuView.findViewById(R.id.options_development);

                development.setOnClickListener(v -> {
                    alertDialog.dismiss();
                    optionsMenuListener.onDevelopmentClicked();
                });

                // GONE removes the entry from the layout entirely unless the development
                // preference enables the menu. The preference is read each time the popup opens.
                development.setVisibility((Preferences.Development.getShowMenu()) ? View.VISIBLE : View.GONE);
            }

            {
                TextView switchDesign = menuView.findViewById(R.id.options_switch_dark_mode);

                // The mode is read when the popup opens, and a click stores its inverse. For
                // example, if it is true the label offers light mode and a click saves false.
                Boolean darkMode = Preferences.Settings.getDarkMode();

                switchDesign.setText((darkMode) ? R.string.settings_switch_to_light_mode : R.string.settings_switch_to_dark_mode);

                switchDesign.setOnClickListener(v -> {
                    alertDialog.dismiss();
                    // The new mode is saved before the notice appears, so it persists even if the
                    // user leaves without pressing OK. The restart happens only from the OK
                    // callback.
                    Preferences.Settings.setDarkMode(!darkMode);
                    Preferences.Save();
                    Layout.Dialog_OK(v.getContext(), R.string.settings_switch_design_restart_app, () -> restartApp(v.getContext()));
                });
            }

           //--------------------------------------
            // Place the dialog at the top end.
            //--------------------------------------
            Window window = alertDialog.getWindow();

            // getWindow() can return null. The popup then appears with the default placement and
            // size.
            if (window != null)
            {
                // END follows layout direction, so in right-to-left locales the popup sits at the
                // top left.
                window.setGravity(Gravity.TOP | Gravity.END);
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            alertDialog.setView(menuView);

            alertDialog.show();

        } catch (Exception e)
        {
            mDebug.PrintException(e);
        }
    }

    //-----------------------------------------------------------------------------------------------
    private static void restartApp(Context context)
    {
        try
        {
            PackageManager  pm  = context.getPackageManager();

            String          packageName = context.getPackageName();

            Intent launchIntent =  pm.getLaunchIntentForPackage(packageName);
            // makeRestartActivityTask builds an intent that clears the task and starts the launch
            // activity fresh, and exit(0) then ends the current process. If the package has no
            // launch intent, the NullPointerException lands in the catch and nothing restarts.
            Intent intent       =  Intent.makeRestartActivityTask(launchIntent.getComponent());

            // Limits resolution of the intent to this app's own package.
            intent.setPackage(context.getPackageName());

            context.startActivity(intent);
            Runtime.getRuntime().exit(0);

        } catch (Exception exception)
        {
        }
    }

    // endregion Options menu.
}
