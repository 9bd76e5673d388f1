/*
 * Static UI helpers shared by the screens. They cover navigation through the Navigation component,
 * wiring social-media image buttons to open URLs from string resources, one-button and yes/no
 * alert dialogs, hiding the soft keyboard, and decoding a Base64 image into a Bitmap. The class
 * keeps no state beyond a Debug logger, which the OK dialog and the bitmap decoder use to report
 * exceptions they catch. Each resource-id overload of Dialog_OK and Dialog_YesNo turns the id into
 * a string and forwards to a String overload, which builds and shows the dialog.
 */
package com.rensato.vistation.ui.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import androidx.core.text.HtmlCompat;
import androidx.navigation.Navigation;

import com.rensato.vistation.Debug;
import com.rensato.vistation.R;

/** Common helper methods used in all layouts. */
public class Layout
{
    /**
     * Logger tagged "Layout". Only Dialog_OK and bitmapFromBase64 use it, printing caught
     * exceptions instead of rethrowing them.
     */
    private static final Debug mDebug = new Debug("Layout");



    //===========================================================================
    // region Navigation.
    //===========================================================================

    public static void navigateTo(View view, int resourceId)
    {
        // A null view is ignored, so the caller gets neither navigation nor an exception.
        // Otherwise the nav controller that owns the view navigates to the given destination or
        // action id.
        if (view != null)
            Navigation.findNavController(view).navigate(resourceId);
    }

    // endregion Navigation.












    //===========================================================================
    // region Find us on...
    //===========================================================================

    public static void initFollowUsOn(View view, Context context)
    {
        // Each call binds one button id in view to one URL string resource. All four buttons must
        // exist in view, because the helper uses the lookup result without checking it.
        ImageButton_FollowUsOn_Init(view, context, R.id.layout_find_us_on___youtube,    R.string.url___find_us_on___youtube);
        ImageButton_FollowUsOn_Init(view, context, R.id.layout_find_us_on___xing,       R.string.url___find_us_on___xing);
        ImageButton_FollowUsOn_Init(view, context, R.id.layout_find_us_on___linked_in,  R.string.url___find_us_on___linked_in);
        ImageButton_FollowUsOn_Init(view, context, R.id.layout_find_us_on___facebook,   R.string.url___find_us_on___facebook);
    }

    //-----------------------------------------------------------------------------------------------
    private static void ImageButton_FollowUsOn_Init(View view, Context context, Integer id, Integer url)
    {
        // The URL string is resolved once, when the button is set up, and the click listener
        // captures it, so every click opens the same string.
        final String constUrl = context.getResources().getString(url);

        ImageButton imageButton = view.findViewById(id);

        // The activity is started with the clicked view's own context, not with the context passed
        // in here.
        imageButton.setOnClickListener(v -> openWebsite(v.getContext(), constUrl));
    }

    //-----------------------------------------------------------------------------------------------
    public static void openWebsite(Context context, String url)
    {
        // An implicit VIEW intent with the URL as its data lets the system choose the app that
        // handles it. startActivity throws ActivityNotFoundException when no installed app can.
        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setData(Uri.parse(url));

        context.startActivity(intent);
    }

    // endregion Find us on...









    //===========================================================================
    // region Dialog
    //===========================================================================

    public interface IDialogOK
    {
        /**
         * Runs after the OK button has dismissed the dialog.
         */
        void onClose();
    }

    //-----------------------------------------------------------------------------------------------
    public static void Dialog_OK(Context context, int resourceId, boolean formatText, IDialogOK ok)
    {
        // Resolves the string resource and forwards it to the String overload, passing formatText
        // on unchanged.
        Dialog_OK(context, context.getResources().getString(resourceId), formatText, ok);
    }

    //-----------------------------------------------------------------------------------------------
    public static void Dialog_OK(final Context context, String text, boolean formatText, IDialogOK ok)
    {
        try
        {
            // Any exception while building or showing the dialog is logged through mDebug and
            // swallowed. The caller then gets neither a dialog nor an error.
            AlertDialog     alertDialog = new AlertDialog.Builder(context).create();

            // With formatText the text is parsed as HTML in legacy mode, so tags such as <b> or
            // <br> are rendered rather than shown literally.
            if (formatText)
                alertDialog.setMessage(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            else
                alertDialog.setMessage(text);

            // The single button is the neutral one. The dialog is dismissed before ok runs, and a
            // null ok just closes it.
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getResources().getString(R.string.button_ok), (dialog, which) -> {
                dialog.dismiss();

                if (ok != null)
                   ok.onClose();
            });

            alertDialog.show();

        } catch (Exception e)
        {
            mDebug.PrintException(e);
        }
    }

    //-----------------------------------------------------------------------------------------------
    public static void Dialog_OK(Context context, int resourceId, IDialogOK ok)
    {
        // Plain-text variant: the message is shown as written, not parsed as HTML.
        Dialog_OK(context, resourceId, false, ok);
    }

    //-----------------------------------------------------------------------------------------------
    public static void Dialog_OK(Context context, int resourceId)
    {
        // Neither formats the text nor notifies anyone; pressing OK only closes the dialog.
        Dialog_OK(context, resourceId, false, null);
    }

    //-----------------------------------------------------------------------------------------------
    public static void Dialog_OK(Context context, String text, IDialogOK ok)
    {
        // String counterpart of the resource-id overload with a callback, also without HTML
        // formatting.
        Dialog_OK(context, text, false, ok);
    }

    //-----------------------------------------------------------------------------------------------
    public static void Dialog_OK(Context context, String text)
    {
        Dialog_OK(context, text, false, null);
    }

    // endregion








    //===========================================================================
    // region Dialog YesNo
    //===========================================================================

    public interface IDialogYesNo
    {
        /**
         * Only the Yes choice reaches the caller; No just dismisses the dialog.
         */
        void onYes();
    }

    //-----------------------------------------------------------------------------------------------
    public static void Dialog_YesNo(Context context, String text, IDialogYesNo listener)
    {
        // Nothing here is inside a try/catch, so failures reach the caller. The text is always set
        // as plain text.
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setMessage(text);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getResources().getString(R.string.button___yes), (dialog, which) -> {
            dialog.dismiss();
            // listener is called without a null check, so callers must pass a non-null one.
            listener.onYes();
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getResources().getString(R.string.button___no), (dialog, which) -> dialog.dismiss());

        alertDialog.show();
    }

    //-----------------------------------------------------------------------------------------------
    public static void Dialog_YesNo(Context context, int resourceId, IDialogYesNo listener)
    {
        // Resolves the string resource and forwards it to the String overload.
        Dialog_YesNo(context, context.getResources().getString(resourceId), listener);
    }

    // endregion Dialog YesNo








    //===========================================================================
    // region Hide keyboard.
    //===========================================================================

    public static void hideKeyboard(Activity activity)
    {
        // getActivity() returns null for a detached fragment, and this check turns that case into
        // a no-op.
        if (activity == null)
            return;

        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        if (inputMethodManager != null)
        {
            // When no view has focus, a new unattached View is created so a window token can still
            // be read. That token is null.
            View    focusedView = activity.getCurrentFocus();

            if (focusedView == null)
                focusedView = new View(activity);

            // Flags 0 asks for the keyboard to be hidden without the implicit-only or not-always
            // conditions.
            inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
        }
    }

    // endregion Hide Keyboard








    //===========================================================================
    // region Bitmap
    //===========================================================================

    public static Bitmap bitmapFromBase64(String imageBase64)
    {
        Bitmap bitmap = null;

        try
        {
            // Malformed Base64 makes decode throw IllegalArgumentException, and a null string
            // fails inside decode as well. Both are caught and logged below.
            byte[] bytes = Base64.decode(imageBase64, Base64.NO_WRAP);

            // decodeByteArray returns null instead of throwing when the bytes are not an image
            // format it recognises, so a null result can come from either path.
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

        } catch (Exception e)
        {
            mDebug.PrintException(e);
        }

        return bitmap; // may return null if decoding failed!
    }

    // endregion









}
