/*
 * Settings screen where the user enters the station URL, user name and password, and can start a
 * station search. Every edit in any of the three fields copies all three into Preferences,
 * normalizes the URL there and sets mSave. onPause then saves once and cancels a running search.
 * The search button starts a WebsiteWorker whose callback fills SettingsListViewAdapter and the
 * progress bar, and tapping a found station copies its URL into the input, which runs the same
 * text watcher. mUpdateUrlText links the watcher and the focus listener, so the normalized URL is
 * written back to the field only when it loses focus.
 */
package com.rensato.vistation.ui.settings;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.rensato.vistation.IWebsiteWorker;
import com.rensato.vistation.Preferences;
import com.rensato.vistation.R;
import com.rensato.vistation.WebsiteWorker;
import com.rensato.vistation.ui.layout.Layout;

public class SettingsFragment extends Fragment
{
    private TextView mURLInput;
    private TextView mUserNameInput;
    private TextView mPasswordInput;
    private ProgressBar mProgressBar;
    private Button mButtonSearch;

    private SettingsListViewAdapter mListAdapter;

    /**
     * Set by the text watcher; onPause saves Preferences only when it is true, then clears it.
     */
    private Boolean mSave = false;
    private WebsiteWorker mWebsiteWorker = null;
    /**
     * Set when the watcher rewrote Preferences.url, and cleared when the focus listener copies
     * that value into the input.
     */
    private Boolean mUpdateUrlText = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        Log.d("Settings.onCreateView", "+++++++++++++++++++++++++++++ START ++++++++++++++++++++");

        ((TextView)root.findViewById(R.id.toolbar_title_text)).setText(R.string.menu_settings);

        mURLInput = root.findViewById(R.id.settings_url_input);
        // Each field gets its text before its own watcher is attached, so filling in the stored
        // values does not set mSave.
        mURLInput.setText(Preferences.url);
        mURLInput.addTextChangedListener(mTextWatcher);
        mURLInput.setOnFocusChangeListener(mUrlInputFocusChanged);
        mUpdateUrlText = false;

        mUserNameInput = root.findViewById(R.id.settings_user_input);
        mUserNameInput.setText(Preferences.user);
        mUserNameInput.addTextChangedListener(mTextWatcher);

        mPasswordInput = root.findViewById(R.id.settings_password_input);
        mPasswordInput.setText(Preferences.password);
        mPasswordInput.addTextChangedListener(mTextWatcher);

        mProgressBar = root.findViewById(R.id.settings_progressBar);

        ListView listView = root.findViewById(R.id.settings_list_view);
        mListAdapter = new SettingsListViewAdapter(getActivity(), mISettingsListViewAdapter);
        listView.setAdapter(mListAdapter);

        // Returning false leaves the touch to the list, so rows can still be tapped and scrolled
        // while the keyboard is hidden.
        listView.setOnTouchListener((v, motionEvent) -> {
            Background_OnTouch();
            return false;
        });

        mButtonSearch = root.findViewById(R.id.settings_button_search);
        mButtonSearch.setOnClickListener(mButtonSearch_OnClickListener);

        return root;
    }

    @Override
    public void onPause() {
        hideKeyboard();

        if( mWebsiteWorker != null ) {
            mWebsiteWorker.Cancel();
        }

        // Saves at most once per pause, and only if a field changed since the last save.
        if( mSave ) {
            mSave = false;
            Preferences.Save();
        }

        super.onPause();
    }

    /**********************************************************************************
     * Background_OnTouch
     ***************************************************************************************/
    private void Background_OnTouch()
    {
        hideKeyboard();

        mURLInput.clearFocus();
        mUserNameInput.clearFocus();
        mPasswordInput.clearFocus();
    }

    /**********************************************************************************
     * ISettingsListViewAdapter
    ***************************************************************************************/
    private final SettingsListViewAdapter.ISettingsListViewAdapter mISettingsListViewAdapter
        = new SettingsListViewAdapter.ISettingsListViewAdapter()
    {
        @Override
        public void onClick(SettingsListViewAdapter.ListItem item)
        {
            // setText fires the text watcher, so the URL is normalized, stored in Preferences and
            // marked for saving on pause.
            mURLInput.setText(item.url);

            // getView is null once the view is destroyed, and the navigation in the dialog
            // callback needs a view to find the NavController.
            View view = getView();
            if( view != null ) {
                Layout.Dialog_OK(getContext(), R.string.settings___list_view_click___url__taken_over, () -> {
                    Navigation.findNavController(view).navigate(R.id.nav_home);
                } );
            }
        }
    };

    /**********************************************************************************
     * OnClick -> START search ViSTATION
    ***************************************************************************************/
    private final View.OnClickListener mButtonSearch_OnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick (View v)
        {
            Log.v("SETTINGS", "ButtonSearch_OnClick -> START search ViSTATION");

            // The button stays disabled until the worker reports Complete, so a second search
            // cannot be started from it meanwhile.
            mButtonSearch.setEnabled(false);

            mListAdapter.Clear();

            // Progress runs from 0 to 255, and each callback sets the reported value directly.
            mProgressBar.setMax(255);
            mProgressBar.setProgress(0);

            // The callback may arrive off the main thread. updateProgressBar and the adapter's
            // AddItem post their work to the main looper.
            mWebsiteWorker = new WebsiteWorker(getActivity(), (status, progress, result) -> {
                // Only results the worker classifies as IsViStation are listed, but every callback
                // still advances the progress bar.
                if( result.result == IWebsiteWorker.Result.IsViStation ) {
                    mListAdapter.AddItem(result.name, result.url, result.mac);
                }

                updateProgressBar(progress);
                if( status == IWebsiteWorker.Status.Complete ) {
                    mButtonSearch.setEnabled(true);
                }
            });
            mWebsiteWorker.execute();
        }
    };

    /**********************************************************************************
     * Text Watcher
    ***************************************************************************************/
    private final TextWatcher mTextWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // All three fields are read on any edit, because one watcher serves all three.
            Preferences.url      = mURLInput.getText().toString();
            Preferences.user     = mUserNameInput.getText().toString();
            Preferences.password = mPasswordInput.getText().toString();

            if( ! Preferences.url.equals("localhost.vistation")) {
                if (!Preferences.url.startsWith("http://") && !Preferences.url.startsWith("https://")) {
                    // Finds the first digit; text before it is dropped unless the digit continues
                    // a word.
                    int startNumericIndex = -1;
                    for( int index=0; index < Preferences.url.length(); index ++ ) {
                        char c = Preferences.url.charAt(index);
                        if( c >= '0' && c <= '9' ) {
                            startNumericIndex = index;
                            break;
                        }
                    }

                    if( startNumericIndex == -1 || (startNumericIndex > 0 && (Character.isLetter(Preferences.url.charAt(startNumericIndex - 1)) || Preferences.url.charAt(startNumericIndex - 1) == '-')) ) {
                        startNumericIndex = 0;
                    }

                    Preferences.url = "http://" + Preferences.url.substring(startNumericIndex);
                    // The input still shows the raw text; the rewrite is written back only when
                    // the field loses focus.
                    mUpdateUrlText = true;
                }
            }

            // Set on every change, even when the text ends up equal to what was stored.
            mSave = true;
        }
    };

    /**********************************************************************************
     * mUrlInputFocusChanged
     * writes the corrected url back into the input when it loses focus
     **************************************************************************************/
    private final View.OnFocusChangeListener mUrlInputFocusChanged = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if( ! hasFocus ) {
                if( mUpdateUrlText ) {
                    mUpdateUrlText = false;
                    mURLInput.setText(Preferences.url);
                }
            }
        }
    };

    private void hideKeyboard()
    {
        Activity activity = getActivity();
        if(activity != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

            if( imm != null ) {
                //Find the currently focused view, so we can grab the correct window token from it.
                View view = activity.getCurrentFocus();
                //If no view currently has focus, create a new one, just so we can grab a window token from it
                if( view == null ) {
                    view = new View(activity);
                }

                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**********************************************************************************
     * updateProgressBar
    ***************************************************************************************/
    private void updateProgressBar(int currentProgress)
    {
        Activity activity = getActivity();
        if( activity != null )
        {
            // Posting to the main looper lets the worker callback call this from any thread;
            // nothing happens once the fragment has no activity.
            Looper mainLooper = activity.getMainLooper();

            Handler handler = new Handler(mainLooper);
            handler.post(() -> mProgressBar.setProgress(currentProgress));
        }
    }
}
