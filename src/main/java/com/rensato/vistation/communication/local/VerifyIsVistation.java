/*
 * Probes a single URL, or sequentially scans addresses .0 to .254 of the device's Wi-Fi subnet,
 * and classifies each host by the first line of its HTTP response. runCheckUrl does the network
 * work on a single-thread executor and posts the resulting Info to the main thread.
 * StartNetworkScan starts a chain in scanNextUrl, where each host is probed only after the
 * previous host's callback has fired, with progress reported through IScanning. Cancel sets a
 * shared flag that is checked before a response is read and after each host. scanNextUrl creates a
 * Handler on the calling thread, so StartNetworkScan must be called from a thread that has a
 * Looper.
 */
package com.rensato.vistation.communication.local;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.rensato.vistation.Debug;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VerifyIsVistation
{
    //----------------------------------------
    // Variables
    //----------------------------------------

    private boolean mCancel = false;
    private final Debug mDebug = new Debug("VerifyIsVistation");

    /**
     * NotAvailable covers unreachable hosts, caught failures, cancellation and empty replies;
     * NoViSTATION means a first line arrived without the marker.
     */
    public enum Result { NotAvailable, NoViSTATION, IsViStation }

    /**
     * These defaults are what a caller sees when a check fails, except that runCheckUrl sets name
     * to "----".
     */
    public static class Info
    {
        public Result result = Result.NotAvailable;
        public String name = "";
        public String url = "";
        public String mac = "";
        public String loginPhp = "";
    }

    public interface ICheckUrl
    {
        void done(Info info);
    }

    public interface IScanning
    {
        /**
         * running is false on the final call; pos is the next position, which equals the number of
         * addresses already checked.
         */
        void scanProgress(boolean running, int pos, Info info);
    }

    //----------------------------------------
    // Functions
    //----------------------------------------

    public VerifyIsVistation() {}

    public void CheckUrl(String url, ICheckUrl callback)
    {
        // An empty IP skips the reachability probe, so only the HTTP request decides the result.
        mCancel = false;
        runCheckUrl("", url, callback);
    }

    public void StartNetworkScan(Context context, IScanning scanning)
    {
        String fullIP = getIPAddress(context);
        String url = "http://" + fullIP.substring(0, fullIP.lastIndexOf(".") + 1);
        String ip = fullIP.substring(0, fullIP.lastIndexOf(".") + 1);

        mCancel = false;
        scanNextUrl(ip, url, 0, scanning);
    }

    private void scanNextUrl(String ip, String baseUrl, int pos, IScanning scanning)
    {
        // The first Handler binds to the caller's looper, and later ones bind to the main looper
        // because runCheckUrl's callbacks run there; each probe starts 10 ms after scheduling.
        new Handler().postDelayed(() ->
                runCheckUrl(ip + pos, baseUrl + pos, info ->
                {
                    int nextPos = pos + 1;
                    // Trace: checking pos 254 yields nextPos 255, which ends the scan, so 255
                    // addresses are checked in all.
                    if (mCancel || nextPos >= 255)
                    {
                        scanning.scanProgress(false, nextPos, info);
                    }
                    else
                    {
                        scanning.scanProgress(true, nextPos, info);
                        scanNextUrl(ip, baseUrl, nextPos, scanning);
                    }
                }), 10);
    }

    public void Cancel()
    {
        // An in-flight check is not interrupted; the scan stops after that check's callback.
        // CheckUrl and StartNetworkScan reset the flag.
        mCancel = true;
    }

    private void runCheckUrl(String theIp, String theUrl, ICheckUrl callback)
    {
        // A new executor is used for each check; shutdown after execute lets its thread end once
        // the task finishes.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> //Background work here
        {
            final Info info = new Info();
            info.url = theUrl;
            info.name = "----";
            info.result = Result.NotAvailable;
            try
            {
                // Check if ip is reachable
                boolean reachable = true;
                if (!theIp.isEmpty())
                {
                    InetAddress inet = InetAddress.getByName(theIp);
                    // Only scanned hosts are pinged, with a 100 ms timeout.
                    reachable = inet.isReachable(100);
                }

                if (reachable)
                {
                    HttpURLConnection http = (HttpURLConnection) new URL(info.url).openConnection();
                    // Connect timeout of 500 ms and read timeout of 5000 ms.
                    http.setConnectTimeout(500);
                    http.setReadTimeout(5000);
                    if (!mCancel)
                    {
                        InputStream stream = http.getInputStream();
                        BufferedReader reader = new BufferedReader( new InputStreamReader( stream ) );
                        // Only the first line is inspected, so the marker, name, MAC address and
                        // login URL must all appear on it.
                        String line = reader.readLine();
                        reader.close();
                        if (line != null)
                        {
                            if (line.contains("ViSTATION"))
                            {
                                info.result = Result.IsViStation;
                                info.name = getViStationName(line);
                                info.mac = getViStationMacAddress(line);
                                info.loginPhp = getViStationLoginPhp(line);
                            }
                            else
                            {
                                info.result = Result.NoViSTATION;
                            }
                        }
                    }
                    http.disconnect();
                }
            }
            catch (Exception exception)
            {
                // Any caught failure leaves info at NotAvailable, and it is still delivered below.
                mDebug.PrintException(exception);
            }

            // The callback runs on the main thread, including after a caught failure.
            handler.post(() -> //UI Thread work here
            {
                callback.done(info);
            });
        } );
        executor.shutdown();
    }

    private String getViStationName(String s)
    {
        String result = "";
        final String match = "<!-- ";
        // The name ends at "#MAC#" or, if that tag is absent, at " -->"; for "<!-- Hall#MAC#" the
        // result is "Hall".
        int pos0 = s.indexOf(match) + match.length();
        int pos1 = s.indexOf("#MAC#");
        if (pos1 < 0) pos1 = s.indexOf(" -->");

        if (pos0 >= 0 && pos1 >= 0 && pos0 < pos1)
        {
            result = s.substring(pos0, pos1);
        }
        return result;
    }

    private String getViStationMacAddress(String s)
    {
        final String match = "#MAC#";
        // Example: "#MAC#00:11#END_MAC#" gives "00:11"; the placeholder is kept when the tags are
        // missing or out of order.
        int pos0 = s.indexOf(match) + match.length();
        int pos1 = s.indexOf("#END_MAC#");
        String result = "--:--:--:--";
        if (pos0 >= 0 && pos1 >= 0 && pos0 < pos1)
        {
            result = s.substring(pos0, pos1);
        }
        return result;
    }

    // Search and return contents inside URL="   "
    private String getViStationLoginPhp(String s)
    {
        final String match = "URL=";
        // When "URL=" is absent, reading starts at the end of the string and the result is empty.
        int pos0 = s.indexOf(match) < 0 ? s.length() : s.indexOf(match) + match.length();
        StringBuilder result = new StringBuilder();

        for (int i=pos0; i < s.length(); i++)
        {
            char chr = s.charAt(i);
            // Reading stops at a space or double quote; "URL=./login.html\"" yields
            // "./login.html", which becomes "/login.php".
            if (chr == ' ' || chr == '\"') break;
            result.append(chr);
        }
        String url = result.toString();
        // ".html" is replaced before ".htm", so it is not turned into ".phpl".
        url = url.replace(".html", ".php");
        url = url.replace(".htm", ".php");
        url = url.replace("./", "/");
        return url;
    }

    private String getIPAddress(Context context)
    {
        String wifiIp = "";
        if (context != null)
        {
            try
            {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null)
                {
                    int ipAddress = wm.getConnectionInfo().getIpAddress();
                    // WifiManager returns the IPv4 address with the first octet in the lowest
                    // byte, so little-endian order puts the bytes in address order; on error or
                    // with a null context the result stays empty.
                    byte[] ipByteArray = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipAddress).array();
                    wifiIp = InetAddress.getByAddress(ipByteArray).getHostAddress();
                }
            }
            catch (Exception exception)
            {
                mDebug.PrintException(exception);
            }
        }

        return wifiIp;
    }
}
