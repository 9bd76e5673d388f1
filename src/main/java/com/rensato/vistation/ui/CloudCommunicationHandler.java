/*
 * Sends POST requests to paths under a fixed base URL, each on its own new thread, and reports the
 * outcome through an IResponse. sendPOST hands sendRequest to doAsync, which starts a thread with
 * its own Looper, runs the request once after a short delay and then quits the Looper so the
 * thread ends. sendRequest calls response with the whole body, or error when the request or body
 * read fails.
 */
package com.rensato.vistation.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CloudCommunicationHandler {
    private final String mBaseUrl;
    /**
     * Delay in milliseconds before the queued request runs on the new thread's Looper.
     */
    private final int ASYNC_POST_DELAY_MILLIS = 5;

    public CloudCommunicationHandler(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public String getUrl() {
        return mBaseUrl;
    }

    private void DebugPrint(String text) {
        Log.d("CloudCommunicationHandler", "*********************************** " + text);
    }

    interface IAsyncListener {
        void process();
    }

    public interface IResponse {
        void response(String response);
        void error();
    }

    /**
     * Returns at once; listener callbacks run on the worker thread, not the caller's.
     */
    public void sendPOST(final String url, final IResponse listener) {
        DebugPrint("[Cloud.sendPOST] " + url);
        doAsync(() -> sendRequest(url, listener));
    }

    private void sendRequest(final String url, final IResponse listener) {
        HttpURLConnection urlConnection = null;
        boolean answered = false;
        try {
            urlConnection = (HttpURLConnection) (new URL(mBaseUrl + url).openConnection());
            urlConnection.setRequestMethod("POST");
            urlConnection.connect();
            // Blocks until the status arrives; for HTTP error statuses getInputStream below
            // throws, which sends control to the error stream branch.
            int status = urlConnection.getResponseCode();
            try {
                InputStream in = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder out = new StringBuilder();
                String line;
                // Lines are joined without their line breaks.
                while ((line = reader.readLine()) != null) {
                    out.append(line);
                }
                DebugPrint("[Cloud.response] status: " + status + ", response => " + out);
                answered = true;
                listener.response(out.toString());
            } catch (Exception exception_response) {
                // An exception of response() itself takes no second callback.
                if (answered) throw exception_response;
                try {
                    InputStream in = urlConnection.getErrorStream();
                    InputStreamReader reader = new InputStreamReader(in);
                    StringBuilder out = new StringBuilder();
                    int data = reader.read();
                    while (data != -1) {
                        char current = (char) data;
                        data = reader.read();
                        out.append(current);
                    }
                    DebugPrint("[Cloud.response] status: " + status + ", error => " + out);
                    // The error body is only logged; the listener gets neither its text nor the
                    // status.
                    listener.error();
                } catch (Exception exception_error) {
                    DebugPrint("[Cloud.response] EXCEPTION: error => " + exception_error);
                    listener.error();
                }
            }
        } catch (Exception e) {
            DebugPrint("[Cloud.response] EXCEPTION: error => " + e);
            // A failed connect or status read gets error here; a throw from response is only
            // logged.
            if (!answered) listener.error();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Each call starts a fresh thread, so requests run in parallel with no ordering between them.
     */
    void doAsync(final IAsyncListener listener) {
        try {
            new Thread() {
                @Override
                public void run() {
                    // the Handler below needs a Looper on this thread
                    Looper.prepare();

                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listener.process();
                            handler.removeCallbacks(this);
                            Looper looper = Looper.myLooper();

                            if (looper != null) {
                                // Quitting makes Looper.loop below return, letting the thread
                                // finish after its single task.
                                looper.quit();
                            }
                        }
                    }, ASYNC_POST_DELAY_MILLIS);

                    Looper.loop();
                }
            }.start();
        } catch (Exception e) {
            DebugPrint("EXCEPTION: " + e);
        }
    }
}
