package com.rensato.vistation;

import android.util.Log;

// Easy access to debug functions
public class Debug {

    String mTag;

    /**
     * The tag goes in brackets before each message, and all output shares the log tag
     * VISTATION_APP.
     */
    public Debug(String tag) {
        mTag = tag;
    }

    // show Debug with 'V' flag
    public void Print(String text) {
        Log.v("VISTATION_APP", "[" + mTag + "]: " + text);
    }

    // show Debug without any intro with 'V' flag
    public void PrintRaw(String text) {
        Log.v("VISTATION_APP", text);
    }

    // show Exception with 'E' flag
    public void PrintException(Exception ex) {
        Log.e("VISTATION_APP", "[" + mTag + "] EXCEPTION: " + ex.toString());
    }
}
