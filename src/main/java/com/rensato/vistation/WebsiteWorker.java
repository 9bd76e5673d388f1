/*
 * Checks whether web hosts answer as a ViSTATION: either one given url or, with no argument, every
 * address 0 to 254 of the phone's Wi-Fi /24 subnet. doInBackground runs the loop on a background
 * thread, pinging each scanned host, then reading the first response line and parsing a name and
 * MAC from it. One Info object is reused and passed to the delegate as a Scanning message per host
 * and once as Complete. Cancel sets a volatile flag that stops the loop and suppresses further
 * messages.
 */
package com.rensato.vistation;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WebsiteWorker extends AsyncTask<String, Void, Void> {
     /**
      * Held weakly so the task does not keep the Activity alive; if it has been collected,
      * getIPAddress receives null and returns an empty string.
      */
     private final WeakReference<Activity> mActivity;
     private final IWebsiteWorker mDelegate;
     private volatile Boolean mCancel = false;
     private Boolean mScan = false;
     /**
      * Mutated in place for every host and handed to the delegate each time, so a delegate that
      * keeps the reference sees later hosts' values.
      */
     private IWebsiteWorker.Info mInfo;

     public WebsiteWorker(Activity activity, IWebsiteWorker delegate) {
          mActivity = new WeakReference<>(activity);
          mDelegate = delegate;
     }

     public void Cancel() {
          mCancel = true;
     }

     // Checks the given url, or scans all hosts of the local /24 subnet when no url is given
     @Override
     protected Void doInBackground(String... url) {
          try {
               Log.v("WORKER", "++++++++++ doInBackground");
               // Clears any earlier Cancel, so a Cancel issued before the task starts has no
               // effect.
               mCancel = false;
               mInfo = new IWebsiteWorker.Info();
               String url_base = "";
               String ip_base = "";
               if (url.length > 0) {
                    mInfo.url = url[0];
               } else {
                    mScan = true;
                    String ip = getIPAddress(mActivity.get());
                    Log.w("websiteWorker", "ip-address: " + ip);
                    url_base = "http://" + ip.substring(0, ip.lastIndexOf(".") + 1);
                    ip_base = ip.substring(0, ip.lastIndexOf(".") + 1);
                    mInfo.url = url_base + "0";
               }
               int host = 0;
               do {
                    try {
                         mInfo.name = "----";
                         mInfo.result = IWebsiteWorker.Result.NotAvailable;

                         Log.v("WORKER", "---------- doInBackground - check url: " + mInfo.url);
                         boolean isReachable = true;
                         if (mScan) {
                              InetAddress byName = InetAddress.getByName(ip_base + host);
                              // Only scans ping first, with a 100 ms timeout, so silent addresses
                              // skip the HTTP request; a single url is always fetched.
                              isReachable = byName.isReachable(100);

                              if (!isReachable) {
                                   Log.v("WORKER", "doInBackground - ping url: not reachable ");
                              } else {
                                   Log.v("WORKER", "doInBackground - ping url: REACHABLE");
                              }
                         } else {
                              Log.v("WORKER", "skip ping");
                         }

                         if (isReachable) {
                              HttpURLConnection urlConnection = (HttpURLConnection) (new URL(mInfo.url).openConnection());
                              urlConnection.setConnectTimeout(500);
                              urlConnection.setReadTimeout(5000);
                              // Cancel is checked after the connection object is made but before
                              // getInputStream sends the request.
                              if (!mCancel) {
                                   InputStream in = urlConnection.getInputStream();
                                   BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                   String line;
                                   // Only the first line decides: it marks a ViSTATION if it
                                   // contains that word, otherwise NoViSTATION; an empty body
                                   // leaves NotAvailable.
                                   if ((line = reader.readLine()) != null) {
                                        if (line.contains("ViSTATION")) {
                                             Log.v("WORKER", "vistation info-line: " + line);
                                             mInfo.result = IWebsiteWorker.Result.IsViStation;
                                             mInfo.name = getViStationName(line);
                                             mInfo.mac = getViStationMacAddress(line);
                                        } else {
                                             mInfo.result = IWebsiteWorker.Result.NoViSTATION;
                                        }
                                   }
                                   reader.close();
                              }
                              urlConnection.disconnect();
                         }
                    } catch (Exception exception) {
                         Log.v("WORKER", "doInBackground - check url: " + exception);
                    }

                    if (mScan && !mCancel) {
                         Log.v("WORKER", "doInBackground - scanning: " + mInfo.url + ", result: " + mInfo.result);
                         // Sent from the background thread with the host number, 0 to 254, as the
                         // progress value.
                         mDelegate.messageStatus(IWebsiteWorker.Status.Scanning, host, mInfo);
                         host++;
                         // After host 254 is reported the loop ends, so 255 Scanning messages
                         // precede Complete.
                         if (host >= 255) {
                              mScan = false;
                         }
                         mInfo.url = url_base + host;
                    }
               } while (mScan && !mCancel);
          } catch (Exception e) {
               Log.v("WORKER", "**************************** doInBackground EXCEPTION " + e);
          }

          return null;
     }

     @Override
     protected void onPostExecute(Void result) {
          // Runs on the UI thread; for a single url this message carries the only result, and
          // after a Cancel nothing is sent.
          if (!mCancel) {
               mDelegate.messageStatus(IWebsiteWorker.Status.Complete, 255, mInfo);
          }
     }

     /**
      * For <!-- Lab1#MAC#00:11#END_MAC# --> the name runs from after the comment opener up to
      * #MAC#, giving Lab1; without #MAC# it ends at the closing -->.
      */
     private String getViStationName(String infoLine) {
          int start = infoLine.indexOf("<!-- ") + 5;
          int end = infoLine.indexOf("#MAC#");
          if (end < 0) {
               end = infoLine.indexOf(" -->");
          }
          if (start >= 0 && end >= 0 && start < end) {
               return infoLine.substring(start, end);
          }
          return "";
     }

     /**
      * For the same line the text between #MAC# and #END_MAC# gives 00:11; otherwise the
      * placeholder dashes are returned.
      */
     private String getViStationMacAddress(String infoLine) {
          int start = infoLine.indexOf("#MAC#") + 5;
          int end = infoLine.indexOf("#END_MAC#");
          if (start >= 0 && end >= 0 && start < end) {
               return infoLine.substring(start, end);
          }
          return "--:--:--:--";
     }

     private static String getIPAddress(Context context) {
          try {
               InetAddress inetAddress;
               if (context != null) {
                    WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                         WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                         int ipAddress = wifiInfo.getIpAddress();

                         // The low-order byte of the Wi-Fi int becomes the first address byte, so
                         // the dotted string reads in that order.
                         inetAddress = InetAddress.getByAddress(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(ipAddress).array());

                         return inetAddress.getHostAddress();
                    } else {
                         Log.w("websiteWorker", "********** getIpAddress: wifiManager == null !!!!!!!!!!!!!!!");
                    }
               } else {
                    Log.w("websiteWorker", "********** getIpAddress: context == null !!!!!!!!!!!!!!!");
               }
          } catch (Exception e) {
               Log.w("websiteWorker", "********** getIpAddress: EXCEPTION " + e);
          }

          return "";
     }

}
