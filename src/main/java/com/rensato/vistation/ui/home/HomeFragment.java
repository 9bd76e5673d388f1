/*
 * Shows a device's web interface inside a WebView and decides where the page comes from. It can be
 * a welcome asset, a local address that is checked first, or a cloud login and start sequence used
 * as fallback or forced by development settings. runUrl starts each attempt, and the callbacks
 * from the local checker, the cloud API and the auto-login helper all end in loadUrl on the
 * WebView. onPageFinished then adapts each loaded page by URL substring: it fills fields, injects
 * texts, toggles the activity's navigation bar and reads project data back into the stored
 * preferences. Page scripts call back through a bridge named Android, and a timestamp shared by
 * onPause and onResume decides whether returning restarts the whole sequence.
 */
package com.rensato.vistation.ui.home;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.rensato.vistation.Debug;
import com.rensato.vistation.MainActivity;
import com.rensato.vistation.R;
import com.rensato.vistation.communication.cloud.CloudVistation;
import com.rensato.vistation.communication.cloud.ViConnectApi;
import com.rensato.vistation.communication.local.AutoLogin;
import com.rensato.vistation.communication.local.VerifyIsVistation;
import com.rensato.vistation.preferences.Preferences;
import com.rensato.vistation.preferences.ViStationData;
import com.rensato.vistation.ui.layout.Layout;

import java.util.Objects;

import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * The one WebView that all loads and scripts go through. WebView calls belong on the UI
     * thread, which is why results from other threads are posted before they touch it.
     */
    private WebView mWebView;

    private MainActivity mMainActivity;
    private VerifyIsVistation mVerifyIsVistation = null;

    /**
     * Resource ids of the error page's title and message, or -1 while none has been chosen.
     * showPageNotFound sets them before loading, and onPageFinished resolves them when that page
     * finishes.
     */
    private int mErrorTitleResourceId = -1;
    private int mErrorMessageResourceId = -1;

    /**
     * Decides whether a local start goes through the auto-login helper. Each navigation page sets
     * it again, and a finished URL containing logout=true clears it, so a reload after logging out
     * loads the URL directly.
     */
    private boolean mDoAutoLogin = true;
    private final AutoLogin mAutoLogin = new AutoLogin();

    /**
     * Sends the stored data to obtain the login token used by the cloud path.
     */
    private final ViConnectApi mViconnectApi = new ViConnectApi();
    /**
     * Asks the cloud to start the device and reports progress through the callbacks used in
     * waitForVistationLoaded.
     */
    private final CloudVistation mVirtualVistation = new CloudVistation();

    /**
     * Records whether the last login URL was reached locally; onPageFinished initializes
     * auto-login on navigation pages only when this is true.
     */
    private boolean mLocalNetwork = true;
    private final Debug mDebug = new Debug("HOME");

    /**
     * Wall-clock milliseconds of the last create, pause or resume; -1 before the first stamp.
     */
    private long mTimestamp = -1;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stamped here so the first onResume measures from creation, although getUrl is still null
        // then and that resume reloads anyway.
        setTimestamp();

        mDebug.Print("");
        mDebug.Print("+++++ [onCreateView]");

        View root = inflater.inflate(R.layout.home, container, false);
        // The cast assumes the host is MainActivity; the navigation bar and the menu selection go
        // through this reference.
        this.mMainActivity = (MainActivity) getActivity();
        this.mWebView = root.findViewById(R.id.home___webview);

        // Settings, the script bridge and the page client must be in place before onResume loads
        // any URL.
        initWebView();

        return root;
    }

    @Override
    public void onResume() {
        // This call also restamps mTimestamp. Example: paused at 10000 and resumed at 14500 gives
        // 4500.
        long elapsedTime = getElapsedMillis();

        mDebug.Print("");
        mDebug.Print("+++++ [onResume] elapsedTime: " + elapsedTime);

        // A WebView that never loaded, or a pause longer than 3000 ms, restarts the full sequence;
        // with 4500 from above it restarts. A pause of 2000 ms only resumes the WebView with its
        // current page.
        if (mWebView.getUrl() == null || elapsedTime > 3000) {
            mDebug.Print("-> runUrl()");
            runUrl();
        } else {
            mDebug.Print("-> resumeWebView()");
            mWebView.onResume();
        }

        super.onResume();
    }

    @Override
    public void onPause() {
        // Stamped so the next onResume can measure how long the fragment stayed paused.
        setTimestamp();

        mDebug.Print("");
        mDebug.Print("+++++ [onPause]");


        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().acceptCookie();
        // flush writes the cookies held in memory to persistent storage, so the web session is
        // kept on disk while paused.
        CookieManager.getInstance().flush();

        // The field is only set once runUrl has started a local check; the latest check is
        // cancelled here.
        if (mVerifyIsVistation != null) {
            mVerifyIsVistation.Cancel();
        }

        // Halts any load in progress; the page itself stays and is reused if onResume follows
        // within 3000 ms.
        mWebView.stopLoading();

        super.onPause();
    }


    private void setTimestamp() {
        mTimestamp = System.currentTimeMillis();
    }
    /**
     * Returns the time since the last stamp and restamps in the same step, so a second call right
     * after yields about zero. Example: stamp 1000, now 4500 returns 3500 and stores 4500.
     */
    private long getElapsedMillis() {
        long timestamp = mTimestamp;
        mTimestamp = System.currentTimeMillis();
        return mTimestamp - timestamp;
    }


    /**
     * Called from onPageFinished, which runs on the UI thread, so the activity's bar can be
     * changed directly.
     */
    private void showNavigationFooter(boolean show) {
        mMainActivity.showNavigationBar(show);
    }



    // ---------- WEBVIEW ---------- //

    private void initWebView() {
        mDebug.Print( "initWebView");

        WebSettings webSettings = mWebView.getSettings();

        CookieManager.getInstance().setAcceptCookie(true);
        // Scripts are needed for the field filling, the project queries and the Android bridge
        // below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSafeBrowsingEnabled(false);


        /*
        Allow HTTP request on HTTPS-only page.
        */
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Exposes the annotated WebAppInterface methods to page scripts as the global object
        // Android. Those calls arrive on a background thread, not the UI thread.
        mWebView.addJavascriptInterface(new WebAppInterface(), "Android");

        // Each finished load is dispatched by a substring of its URL. The branches are tested in
        // order and the first match wins, so a URL containing both login.htm and start.htm is
        // handled as a login page.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                try {
                    mDebug.Print( "onPageFinished -> loading page " + url);

                    if (url.contains("login.htm")) {
                        // username & password

                        ViStationData vistationData = Preferences.CurrentVistation.get();

                        // values are quoted as JS string literals
                        String javascriptCode = "document.getElementById('name').value = " + JSONObject.quote(vistationData.login.user);
                        mWebView.evaluateJavascript(javascriptCode, null);

                        javascriptCode = "document.getElementById('password').value = " + JSONObject.quote(vistationData.login.password);
                        mWebView.evaluateJavascript(javascriptCode, null);


                        // Runs after both fields are filled, telling the login page's script that
                        // it runs inside the Android app.
                        mWebView.evaluateJavascript("initRunningFromAPP('android')", null);

                        // *** refresh project name and image

                        new Handler().postDelayed( () -> {
                            // Runs 200 ms after the page finished. evaluateJavascript hands its
                            // callback the JSON encoding of the result, so text arrives wrapped in
                            // quotes and a missing value arrives as the string null.
                            String script = "document.getElementById('ID_PROJECT_NAME').innerHTML";
                            mWebView.evaluateJavascript(script, value -> loginPage_updateProjectName(value));

                            // The result is expected to be an object with name, imgSrc and
                            // imgBase64 keys; see loginPage_updateProjectInfo.
                            script = "appGetProjectImage()";
                            mWebView.evaluateJavascript(script, value -> loginPage_updateProjectInfo(value));
                        }, 200);

                        // *** show navigation menu

                        showNavigationFooter(true);

                    } else if (url.contains("welcome.htm")) {
                        mDebug.Print( "Welcome page");

                        // welcome page text

                        String javascriptCode = "document.getElementById('id_title').innerHTML  = '" + getResources().getString(R.string.welcome_page___title) + "'";
                        // The resource texts are embedded between single quotes as they are and
                        // set with innerHTML, so any markup they contain is rendered.
                        String javascriptCode2 = "document.getElementById('id_text').innerHTML  = '" + getResources().getString(R.string.welcome_page___text) + "'";
                        String javascriptCode3 = "document.getElementById('id_landing_page').innerHTML  = '" + getResources().getString(R.string.welcome_page___link_text) + "'";
                        String javascriptCode4 = "document.getElementById('id_text_setup').innerHTML  = '" + getResources().getString(R.string.welcome_page___edit_button_text) + "'";

                        mDebug.Print( javascriptCode);
                        mDebug.Print( javascriptCode2);
                        mDebug.Print( javascriptCode3);
                        mDebug.Print( javascriptCode4);

                        mWebView.evaluateJavascript(javascriptCode, null);
                        mWebView.evaluateJavascript(javascriptCode2, null);
                        mWebView.evaluateJavascript(javascriptCode3, null);
                        mWebView.evaluateJavascript(javascriptCode4, null);

                        // The welcome, error, loading and offline pages keep the navigation bar;
                        // only pages outside these branches hide it.
                        showNavigationFooter(true);

                    } else if (url.contains("page_not_found")) {
                        // page not found

                        ViStationData vistationData = Preferences.CurrentVistation.get();
                        // The stored project name is set with textContent and shown literally,
                        // while the error texts below go through innerHTML.
                        String javascriptCode = "document.getElementById('id_title').textContent = " + JSONObject.quote(vistationData.info.projectName);
                        // Resolves the ids stored by showPageNotFound. With the initial -1 the
                        // lookup throws, and the outer catch ends this branch before any script
                        // runs.
                        String javascriptCode2 = "document.getElementById('id_error_title').innerHTML = '" + getResources().getString(mErrorTitleResourceId) + "'";
                        // #BR# markers in the message resource become line breaks in the rendered
                        // HTML.
                        String javascriptCode3 = "document.getElementById('id_error_message').innerHTML = '" + getResources().getString(mErrorMessageResourceId).replace("#BR#", "<br/>") + "'";
                        String javascriptCode4 = "document.getElementById('id_button_reload').value = '" + getResources().getString(R.string.home_webpage_button_reload) + "'";
                        String javascriptCode5 = "document.getElementById('id_button_open_settings').value = '" + getResources().getString(R.string.home_webpage_button_settings) + "'";

                        mWebView.evaluateJavascript(javascriptCode, null);
                        mWebView.evaluateJavascript(javascriptCode2, null);
                        mWebView.evaluateJavascript(javascriptCode3, null);
                        mWebView.evaluateJavascript(javascriptCode4, null);
                        mWebView.evaluateJavascript(javascriptCode5, null);

                        // show navigation menu
                        showNavigationFooter(true);

                    } else if (url.contains("page_loading")) {
                        // page loading

                        String javascriptCode = "document.getElementById('id_title').innerHTML = '" + getResources().getString(R.string.home_webpage_navigation_bar_title) + "'";
                        // Shown while the cloud login and start polling run; showCloudLoadingPage
                        // loads this asset.
                        String javascriptCode1 = "document.getElementById('id_loading_title').innerHTML = '" + getResources().getString(R.string.home_webpage_loading_title) + "'";

                        mWebView.evaluateJavascript(javascriptCode, null);
                        mWebView.evaluateJavascript(javascriptCode1, null);

                        // show navigation menu
                        showNavigationFooter(true);

                    } else if (url.contains("vistation_offline.htm")) {
                        // vistation offline page


                        String javascriptCode = "document.getElementById('id_button_reload').value = '" + getResources().getString(R.string.home_webpage_button_reload) + "'";
                        mWebView.evaluateJavascript(javascriptCode, null);

                        // After its reload button label is set, the offline page's script is told
                        // that it runs inside the Android app.
                        mWebView.evaluateJavascript("initRunningInApp('android')", null);

                        // show navigation menu
                        showNavigationFooter(true);

                    } else {
                        // any other page

                        // hide navigation menu
                        showNavigationFooter(false);


                        // Navigation pages switch auto-login back on, so a later local reload logs
                        // in automatically again.
                        if (url.contains("start.htm") || url.contains("start_admin.htm")) {
                            // ViStation navigation page

                            mDoAutoLogin = true;

                            // Delayed 50 ms after the load finished; the page's own
                            // appAddChangeVistationButton function adds the button.
                            new Handler().postDelayed( () -> {
                                // add "change vistation" button on navigation page

                                String script = "appAddChangeVistationButton('android', true)";
                                mWebView.evaluateJavascript(script, null);
                            }, 50);

                            // do autologin
                            if (mLocalNetwork) {
                                // Only for a local connection, after 200 ms; cloud sessions never
                                // initialize the helper here.
                                new Handler().postDelayed(mAutoLogin::initialize, 200);
                            }
                        } else if (url.contains("logout=true")) {
                            // user logged out, no autologin
                            mDoAutoLogin = false;
                        }
                    }
                } catch (Exception e) {
                    // prevent crash on wrong webpage.
                }
            }
        });

    }



    // ---------- COMMUNICATION - LOCAL ---------- //

    private void runVistationLoginUrl(boolean vistationOnLocalNetwork, String url) {
        mDebug.Print( "run vistation login, url: " + url);

        // Stored before loading so that onPageFinished knows, once the start page finishes,
        // whether to initialize auto-login.
        mLocalNetwork = vistationOnLocalNetwork;
        // Auto-login applies only to local addresses and only when no logout page has finished
        // since the last navigation page. The helper hands back the URL to load, and posting onto
        // the WebView moves that load to the UI thread.
        if (vistationOnLocalNetwork && mDoAutoLogin) {
            mAutoLogin.run(url, loadUrl -> mWebView.post( () -> {
                mDebug.Print( "run url: " + loadUrl);
                mWebView.loadUrl(loadUrl);
            }));

        } else {
            // without autologin
            mWebView.loadUrl(url);
        }
    }

    /**
     * Handles the result of the local address check started in runUrl; each outcome either loads
     * the local page or falls back to the cloud path.
     */
    private final VerifyIsVistation.ICheckUrl localNetworkVerifyVistationUrl = info -> {
        switch (info.result) {
            // Both failures try remote access, and only when none is configured is the local error
            // page shown.
            case NotAvailable:
            case NoViSTATION:
                // local URL not reachable or is not a ViSTATION Web-Page.
                // try to run the Web-Page through the remote access.
                if (!runRemoteAccessUrl()) {
                    showPageNotFound(R.string.page_not_found___local_error_title, R.string.page_not_found___local_error);
                }
                break;

            case IsViStation:
                // local URL is a ViSTATION Web-Page, start page.

                // update network information if it differs from the stored one
                ViStationData vistationData = Preferences.CurrentVistation.get();

                // Objects.equals treats two nulls as equal, so an unset stored value matches an
                // unset reported one.
                boolean sameMac = Objects.equals(info.mac, vistationData.network.mac);
                boolean sameName = Objects.equals(info.name, vistationData.network.name);
                // Example: the same MAC with a new name stores only the name and keeps the project
                // data. A different MAC means another device, so project, token and login key are
                // cleared too.
                if (!sameMac || !sameName) {

                    vistationData.network.name = info.name;
                    vistationData.network.mac = info.mac;

                    // another vistation has another MAC address. delete project data.
                    if (!sameMac) {
                        vistationData.info.projectUUID = "";
                        vistationData.info.projectName = "";
                        vistationData.remoteAccess.token = "";
                        vistationData.login.loginKey = "";
                    }

                    // Saved only when the name or MAC changed.
                    Preferences.Save();
                }

                // GO -> run url
                runVistationLoginUrl(true, info.url);
                break;

            // Any other result leaves the WebView as it is.
            default:
                break;
        }
    };


    // ---------- COMMUNICATION - CLOUD ---------- //

    private void runUrl() {
        // Entry point of every load: from onResume, from the reload and settings buttons through
        // the bridge, and from the cloud script calls.
        ViStationData vistationData = Preferences.CurrentVistation.get();

        // The welcome asset takes precedence over any connection attempt when the stored data asks
        // for it.
        if (vistationData.showWelcomePage()) {
            // show welcome screen
            showWelcome();

        } else {
            // Cloud-only mode needs both development flags. Otherwise the local address is checked
            // first and the cloud serves only as its fallback.
            if (!(Preferences.Development.getShowMenu() && Preferences.Development.getAlwaysUseCloud())) {
                // check the local vistation
                mDebug.Print("run local vistation");
                // A new checker is made for each attempt and kept in the field so onPause can
                // cancel it.
                mVerifyIsVistation = new VerifyIsVistation();
                mVerifyIsVistation.CheckUrl(vistationData.network.url, localNetworkVerifyVistationUrl);

            } else {
                // only cloud
                if (!runRemoteAccessUrl()) {
                    showPageNotFound(R.string.page_not_found___dev_remote_access_not_configured_title, R.string.page_not_found___dev_remote_access_not_configured);
                }
            }
        }
    }

    /**
     * Returns false without touching the WebView when remote access isn't configured, so the
     * caller can choose the error page. True means the loading page and the cloud login are under
     * way.
     */
    private boolean runRemoteAccessUrl() {
        ViStationData vistationData = Preferences.CurrentVistation.get();

        if (vistationData.remoteAccess.isConfigured()) {
            // When a token is available show the page loading screen.
            showCloudLoadingPage();

            // send token to the Cloud
            mDebug.Print("runRemoteAccessUrl -> send token");
            // The token from the login reply starts the start polling at counter 0.
            mViconnectApi.postLogin(vistationData, loginToken -> waitForVistationLoaded(0, loginToken));

        } else {
            // no token
            mDebug.Print("runRemoteAccessUrl -> no token");
            return false;
        }

        return true;
    }

    /**
     * Polls the cloud start request until it returns a start URL. Counters 0 through 10 allow at
     * most 11 requests, each retry 300 ms after a loading reply, before the cloud error page is
     * shown.
     */
    private void waitForVistationLoaded(int counter, String loginToken) {
        // Example: the eleventh loading reply schedules counter 11, which stops here.
        if (counter > 10) {
            // max. retry counter reached
            mDebug.Print("runRemoteAccessUrl -> max retry -> abort");
            showCloudErrorPage();
            return;
        }

        // The shared auto-login helper goes with the request. Replies that touch the WebView move
        // to the main looper first.
        mVirtualVistation.postStartVistation(loginToken, mAutoLogin, new CloudVistation.ICloudVistationLogin() {

            @Override
            public void loading() {
                // vistation not started
                mDebug.Print("runRemoteAccessUrl -> retry");

                // The retry is scheduled on the main looper, so each further request starts from
                // the UI thread whatever thread replied.
                new Handler(Looper.getMainLooper()).postDelayed( () -> {
                    mDebug.Print("runRemoteAccessUrl -> try again");
                    waitForVistationLoaded(counter + 1, loginToken);

                }, 300);
            }

            @Override
            public void loadUrl(String vistationStartPageUrl) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    mDebug.Print("runRemoteAccessUrl -> load");
                    // darkMode is appended with &, so the start URL is expected to carry a query
                    // already. false marks the session as remote, which skips auto-login both here
                    // and when the start page finishes.
                    runVistationLoginUrl(false, vistationStartPageUrl + "&darkMode=" + Preferences.Settings.getDarkMode());
                });
            }

            @Override
            public void error() {
                mDebug.Print("runRemoteAccessUrl -> error");
                showCloudErrorPage();
            }

            @Override
            public void vistationHasNoRemoteAccess() {
                showVistationHasNoRemoteAccessPage();
            }

            @Override
            public void phoneNotAuthorized() {
                showPhoneNotAuthorizedPage();
            }
        });
    }

    private void showCloudLoadingPage() {
        // Posted to the main looper so the load runs on the UI thread whatever thread
        // runRemoteAccessUrl runs on. The darkMode parameter, added to every asset page, lets the
        // asset pick its theme.
        new Handler(Looper.getMainLooper()).post( () -> mWebView.loadUrl("file:///android_asset/page_loading.htm?darkMode=" + Preferences.Settings.getDarkMode()));
    }

    private void showCloudErrorPage() {
        // Used both when the retry limit is reached and on an error reply.
        new Handler(Looper.getMainLooper()).post( () -> showPageNotFound(R.string.page_not_found___cloud_error_title, R.string.page_not_found___cloud_on_error));
    }

    private void showVistationHasNoRemoteAccessPage() {
        new Handler(Looper.getMainLooper()).post( () -> showPageNotFound(R.string.page_not_found___vistation_has_no_remote_access_title, R.string.page_not_found___vistation_has_no_remote_access));
    }

    private void showPhoneNotAuthorizedPage() {
        new Handler(Looper.getMainLooper()).post( () -> showPageNotFound(R.string.page_not_found___phone_not_authorized_title, R.string.page_not_found___phone_not_authorized));
    }



    // ---------- WEB PAGE ---------- //

    private void loginPage_updateProjectName(String innerHTML) {
        mDebug.Print( "loginPage_updateProjectName, innerHTML: " + innerHTML);

        // The string null is what evaluateJavascript passes when the element or its value is
        // missing.
        if (!innerHTML.equals("null")) {
            String projectName = "";
            ViStationData vistationData = Preferences.CurrentVistation.get();

            // Example: plain text arrives as "Demo" in quotes and the else branch strips them. The
            // value "<span>\"Demo\"</span>" splits on backslash-quote into "<span>, Demo and
            // </span>", and the second piece, Demo, is kept.
            if (innerHTML.contains("\\")) {
                String[] strings = innerHTML.split("\\\\\"");
                if (strings.length > 1) {
                    projectName = strings[1];
                }
            } else {
                projectName = innerHTML.replace("\"", "");
            }

            mDebug.Print( "loginPage_updateProjectName, name: " + projectName);

            // Empty results and unchanged names skip the save.
            if (!projectName.isEmpty() && !projectName.equals(vistationData.info.projectName))  {
                vistationData.info.projectName = projectName;
                Preferences.Save();
            }
        }
    }

    /**
     * A missing key or a reply that is not an object throws a JSON exception, which is logged with
     * the raw string and leaves the stored data unchanged.
     */
    private void loginPage_updateProjectInfo(String jsonString) {
        try {
            if (!jsonString.equals("null")) {
                JSONObject jsonObject = new JSONObject(jsonString);

                String projectName = jsonObject.getString("name");
                String projectImgSrc = jsonObject.getString("imgSrc");
                String projectImgBase64 = jsonObject.getString("imgBase64");

                mDebug.Print( "loginPage_updateProjectInfo, name: " + projectName );
                mDebug.Print( "loginPage_updateProjectInfo, imgSrc: " + projectImgSrc );
                mDebug.Print( "loginPage_updateProjectInfo, imgBase64: " + projectImgBase64 );

                ViStationData vistationData = Preferences.CurrentVistation.get();

                // The base64 image is only replaced when the name or the image source changed, so
                // a new image under the same source is not stored.
                if (!vistationData.info.projectName.equals(projectName) || !vistationData.info.projectImgSrc.equals(projectImgSrc)) {
                    mDebug.Print( "loginPage_updateProjectInfo, save vistation info, name: " + projectName + ", img: " + projectImgSrc);

                    vistationData.info.projectName = projectName;
                    vistationData.info.projectImgSrc = projectImgSrc;
                    vistationData.info.projectImgBase64 = projectImgBase64;
                    Preferences.Save();
                }
            }
        } catch (Exception e) {
            mDebug.PrintException(e);
            mDebug.Print("exception, jsonString: " + jsonString);
        }
    }

    /**
     * Must run on the UI thread. The ids are stored before the load so that the page_not_found
     * branch of onPageFinished can read them.
     */
    private void showPageNotFound(int errorTitle, int errorMessage) {
        mErrorTitleResourceId = errorTitle;
        mErrorMessageResourceId = errorMessage;
        mWebView.loadUrl("file:///android_asset/page_not_found.htm?darkMode=" + Preferences.Settings.getDarkMode());
    }

    private void showWelcome() {
        // Loading this asset triggers the welcome branch of onPageFinished, which fills in its
        // texts.
        mWebView.loadUrl("file:///android_asset/welcome.htm?darkMode=" +  Preferences.Settings.getDarkMode());
    }



    // ---------- WEBVIEW JS -> ANDROID ---------- //

    public class WebAppInterface {
        @JavascriptInterface
        public void reloadPage() {
            // Bridge methods run on a background thread, so the UI work is moved with
            // runOnUiThread. The null check skips the reload when the fragment was detached during
            // the 500 ms.
            new Handler().postDelayed( () -> {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(() -> runUrl());
                }
            }, 500);
        }

        @JavascriptInterface
        public void openSettings() {
            // The view is captured before the 100 ms delay, and the menu item is selected before
            // navigating so the menu matches the screen shown.
            View view = getView();
            new Handler().postDelayed( () -> {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(() -> {
                        mMainActivity.setSelectedNavigationItem(R.id.nav_select_vistation);
                        Layout.navigateTo(view, R.id.nav_settings_edit_vistation);
                    });
                }
            }, 100);
        }

        @JavascriptInterface
        public void openLandingPage() {
            // The context is taken now and used after 100 ms to open the landing page address held
            // in resources.
            if(getView() != null) {
                Context context = getView().getContext();
                if (context != null) {
                    new Handler().postDelayed( () -> {
                        Activity activity = getActivity();
                        if(activity != null) {
                            activity.runOnUiThread( () -> Layout.openWebsite(context, context.getResources().getString(R.string.url___landing_page)));
                        }
                    }, 100);
                }
            }
        }

        @JavascriptInterface
        public void changeVistation() {
            // There is no delay here; the view and the activity are checked once, and the
            // navigation runs on the UI thread.
            View view = getView();
            if(view != null) {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread( () -> Layout.navigateTo(view, R.id.nav_select_vistation));
                }
            }
        }




        @JavascriptInterface
        public void cloudVistationLogin() {
            // Both cloud calls restart the whole sequence through runUrl, posted onto the
            // WebView's thread because bridge calls arrive off it.
            mWebView.post(() -> runUrl());
        }

        @JavascriptInterface
        public void cloudReloadPage() {
            mWebView.post(() -> runUrl());
        }
    }



}
