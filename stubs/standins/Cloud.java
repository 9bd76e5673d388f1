// Stand-in for the cloud service that runs a virtual twin of a station for remote access: written
// from CloudVistation's calls, not the service's own software. It accepts the one-time tokens
// that the sign-in stand-in issued, starts the twin of the phone's station, and logs the user in
// with the credentials that the app encrypts with the cloud's secret.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cloud {
    /** The addresses that the hosts file (src/test/hosts) gives the cloud's and the sign-in service's names. */
    public static final String CLOUD_ADDRESS = "127.0.0.4";
    public static final String SIGN_IN_ADDRESS = "127.0.0.3";

    /** How many times the cloud answers "loading" before a station's twin runs. */
    public int loadingAnswers = 2;

    private final SignIn mSignIn;
    private final Map<String, Station> mStations = new ConcurrentHashMap<>();  // device id -> station
    private final Map<String, Object[]> mStarts = new ConcurrentHashMap<>();   // token -> {station, answers left}
    private final Map<String, Object[]> mSessions = new ConcurrentHashMap<>(); // token -> {station, secret}
    private final HttpsServer mServer;

    public Cloud(String host, int port, SignIn signIn) throws IOException {
        mSignIn = signIn;
        mServer = Https.start(host, port, this::handle);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The station gets a cloud account: the phones that it registers reach it through the cloud. */
    public void connect(Station station) {
        station.onRegistered = (deviceId, userCode) -> {
            mStations.put(deviceId, station);
            mSignIn.register(deviceId, userCode);
        };
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = Station.parseQuery(exchange.getRequestURI().getRawQuery());
        if (!exchange.getRequestURI().getPath().endsWith("/enter.php")) {
            Https.answer(exchange, 404, "not found");
        } else if (query.containsKey("app_login_start")) {
            Https.answer(exchange, 200, start(query.get("app_login_start")));
        } else if (query.containsKey("app_login_enter")) {
            Object[] session = mSessions.remove(query.get("app_login_enter"));
            String user = session == null ? null : login((Station) session[0], (String) session[1], query.get("user"));
            Https.answer(exchange, user == null ? 403 : 200, user == null ? "login refused" : "<html><body>logged in: " + user + "</body></html>");
        } else {
            Https.answer(exchange, 400, "bad request");
        }
    }

    private String start(String token) {
        Object[] start = mStarts.get(token);
        if (start == null) {
            Station station = mStations.get(String.valueOf(mSignIn.redeem(token)));
            if (station == null) return "{\"status\":\"unknown\"}";
            if (!station.remoteAccess) return "{\"status\":\"no_remote_access\"}";
            start = new Object[] {station, loadingAnswers};
            mStarts.put(token, start);
        }
        int answersLeft = (Integer) start[1];
        if (answersLeft > 0) {
            start[1] = answersLeft - 1;
            return "{\"status\":\"loading\"}";
        }
        mStarts.remove(token);
        String secret = Station.randomText(32);
        mSessions.put(token, new Object[] {start[0], secret});
        return "{\"status\":\"valid\",\"secret\":\"" + secret + "\"}";
    }

    /** The user that the parameter holds, if the station knows that user and password. */
    private static String login(Station station, String secret, String parameter) {
        if (parameter == null || parameter.length() <= 16) return null;
        String json = Station.decrypt(secret, parameter.substring(0, 16), parameter.substring(16));
        if (json == null) return null;
        String user = Https.field(json, "user");
        return station.knows(user, Https.field(json, "password")) ? user : null;
    }

    /** Runs on its own with a station: Cloud HOST PORT NAME MAC USER:PASSWORD... */
    public static void main(String[] args) throws IOException {
        Station station = Station.fromArguments(args);
        Cloud cloud = new Cloud(CLOUD_ADDRESS, 443, new SignIn(SIGN_IN_ADDRESS, 443));
        cloud.connect(station);
        System.out.println("station " + station.name + " answers at " + station.url() + ", the cloud and the sign-in service on port 443");
    }
}
