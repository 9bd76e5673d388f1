/*
 * Sends GET and POST requests to a fixed base URL, each on its own background thread, and reports
 * the outcome through an IResponse callback. The public send methods wrap sendRequest in doAsync,
 * which starts a thread with its own Looper, runs the request after a short delay and then quits
 * that looper so the thread ends. sendRequest builds the URL by concatenating the base URL and the
 * caller's text, optionally adds a bearer token and a UTF-8 JSON body, and reads the reply as
 * text. The callback runs on that worker thread, not on the main thread.
 */
package com.rensato.vistation.communication.http;

import android.os.Handler;
import android.os.Looper;

import com.rensato.vistation.Debug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpHandler
{
    //----------------------------------------
    // Variables
    //----------------------------------------

    public static final int HTTP_STATUS_OK = 200;
    /**
     * Status reported when no HTTP status could be obtained; the exception message is then passed
     * as data.
     */
    public static final int HTTP_STATUS_NO_RESPONSE = -1;

    private final Debug mDebug = new Debug("HttpHandler");
    private final String mBaseUrl;
    /**
     * Delay in milliseconds before the queued request runs on the worker thread's looper.
     */
    private final int ASYNC_POST_DELAY_MILLIS = 5;

    enum eRequestMethod
    {
        POST,
        GET
    };

    //----------------------------------------
    // Functions
    //----------------------------------------

    public HttpHandler(String baseUrl)
    {
        this.mBaseUrl = baseUrl;
    }

    public String getUrl()
    {
        return mBaseUrl;
    }

    public interface IResponse
    {
        /**
         * requestStatusOK is true only when the response body could be read; data is the body,
         * null after an error status, or an exception message.
         */
        void done(boolean requestStatusOK, int httpStatus, String data);
    }

    public void sendGET(String parameter, String loginKey, IResponse response)
    {
        // The parameter is appended directly to the base URL, so the caller supplies the leading
        // "?" and any encoding; a null loginKey omits the Authorization header.
        doAsync(() -> sendRequest(eRequestMethod.GET, loginKey, parameter, null, response));
    }

    public void sendPOST(String data, IResponse response)
    {
        // The data ends up in the URL's query, and no request body is written.
        doAsync(() -> sendRequest(eRequestMethod.POST, null, data, null, response));
    }

    public void sendPOST(String data, String post, IResponse response)
    {
        // The post text is written as the UTF-8 request body.
        doAsync(() -> sendRequest(eRequestMethod.POST, null, data, post, response));
    }

    private void sendRequest(eRequestMethod requestMethod, String loginKey, String data, String post, IResponse response)
    {
        // Built before the try so the request line can be logged on every path.
        String message = (requestMethod == eRequestMethod.POST ? "POST " : "GET " ) + mBaseUrl + data;
        String jsonMessage = "JSON: " + ((post != null) ? post : "null");
        HttpURLConnection connection = null;

        try
        {
            URL url = new URL(mBaseUrl + data);
            connection = (HttpURLConnection)url.openConnection();
            connection.setRequestMethod(requestMethod == eRequestMethod.POST ? "POST" : "GET");
            if (loginKey != null) connection.setRequestProperty( "Authorization", "Bearer " + loginKey);
            connection.setRequestProperty( "Content-Type", "application/json" ); //json
            if (post != null)
            {
                // setDoOutput must come before getOutputStream, which opens the connection itself;
                // the later connect() call is then ignored.
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write( post.getBytes( StandardCharsets.UTF_8 ) );
                os.close();
            }
            connection.connect();
            int status = connection.getResponseCode();

            try
            {
                // getInputStream throws for status codes of 400 and above, which sends error
                // replies into the catch below.
                InputStream is = connection.getInputStream();
                BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // readLine drops line terminators, so a multi-line body arrives joined into
                    // one string.
                    stringBuilder.append( line );
                }
                mDebug.Print(message);
                if (post != null) mDebug.Print(jsonMessage);
                mDebug.Print("status: " + status + ", response: " + stringBuilder);
                response.done(true, status, stringBuilder.toString());
            }
            catch (Exception exception)
            {
                // The error body is read only for logging and is not passed to the callback.
                InputStream error = connection.getErrorStream();
                InputStreamReader reader = new InputStreamReader(error);
                StringBuilder stringBuilder = new StringBuilder();
                for (int character = reader.read(); character != -1; character = reader.read())
                {
                    stringBuilder.append((char) character );
                }
                mDebug.Print(message);
                if (post != null) mDebug.Print(jsonMessage);
                mDebug.Print("status: " + status + ", error: " + stringBuilder);
                response.done(false, status, null);
            }
        }
        catch (Exception exception)
        {
            mDebug.PrintException(exception);
            mDebug.Print(message);
            if (post != null) mDebug.Print(jsonMessage);
            // Reached on a malformed URL, a failed connection, or a failure while reading the
            // error stream.
            response.done(false, HTTP_STATUS_NO_RESPONSE, exception.getMessage());
        }
        finally
        {
            // Runs on every path, so the connection is released after success and failure alike.
            if(connection != null) connection.disconnect();
        }
    }

    //--------------------------------------------
    // Multi thread
    //--------------------------------------------

    interface IAsyncListener
    {
        void process();
    }

    /**
     * Each call creates a new thread, so several requests run concurrently with no ordering
     * between them.
     */
    void doAsync(final IAsyncListener listener)
    {
        try
        {
            new Thread()
            {
                @Override
                public void run()
                {
                    // A non-main thread needs its own Looper before the no-argument Handler
                    // constructor can bind to it.
                    Looper.prepare();
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.process();
                            handler.removeCallbacks(this);
                            Looper looper = Looper.myLooper();
                            // Quitting lets Looper.loop() below return; without it the thread
                            // would block forever.
                            if (looper != null) looper.quit();
                        }
                    }, ASYNC_POST_DELAY_MILLIS);
                    Looper.loop();
                }
            }.start();
        }
        catch (Exception exception)
        {
            // Only failures while creating or starting the thread land here; errors from the
            // request itself are handled in sendRequest.
            mDebug.PrintException(exception);
        }
    }
}
