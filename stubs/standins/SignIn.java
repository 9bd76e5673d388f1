// Stand-in for the sign-in service that the app calls through ViConnectApi: written from those
// calls, not the service's own software. It knows the phones that stations registered, gives
// them access tokens that expire, and issues the one-time tokens that the cloud accepts.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SignIn {
    /** How long an access token is good for. */
    public long tokenLifetimeMillis = 15 * 60 * 1000;

    private final Map<String, String> mUserCodes = new ConcurrentHashMap<>();     // device id -> user code
    private final Map<String, String> mConfirmed = new ConcurrentHashMap<>();     // user code -> device id
    private final Map<String, String> mTokens = new ConcurrentHashMap<>();        // token -> device id
    private final Map<String, Long> mExpiry = new ConcurrentHashMap<>();          // token -> end of life
    private final Map<String, String> mRefreshTokens = new ConcurrentHashMap<>(); // refresh token -> token
    private final Map<String, String> mOneTimeTokens = new ConcurrentHashMap<>(); // one-time token -> device id
    private final HttpsServer mServer;

    public SignIn(String host, int port) throws IOException {
        mServer = Https.start(host, port, this::handle);
    }

    public void stop() {
        mServer.stop(0);
    }

    /** A station registered the phone with this device id and user code. */
    public void register(String deviceId, String userCode) {
        mUserCodes.put(deviceId, userCode);
    }

    /** The phone loses its access: its registration and tokens are gone. */
    public void revoke(String deviceId) {
        mUserCodes.remove(deviceId);
        mConfirmed.values().remove(deviceId);
        mTokens.values().remove(deviceId);
    }

    /** Time passes: every access token given so far has expired. */
    public void expireTokens() {
        mExpiry.replaceAll((token, end) -> 0L);
    }

    /** The device whose one-time token this is; the token is used up. */
    String redeem(String oneTimeToken) {
        return oneTimeToken == null ? null : mOneTimeTokens.remove(oneTimeToken);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = Https.body(exchange);
        if (path.endsWith("/auth/confirm")) {
            String deviceId = Https.field(body, "deviceId");
            String userCode = Https.field(body, "userCode");
            if (deviceId == null || userCode == null || !userCode.equals(mUserCodes.get(deviceId))) {
                Https.answer(exchange, 401, "unknown device");
                return;
            }
            mConfirmed.put(userCode, deviceId);
            Https.answer(exchange, 200, "{}");
        } else if (path.endsWith("/auth/login")) {
            String deviceId = mConfirmed.remove(body.trim().replaceAll("^\"|\"$", ""));
            if (deviceId == null) Https.answer(exchange, 401, "unknown user code");
            else Https.answer(exchange, 200, newTokens(deviceId));
        } else if (path.endsWith("/auth/refresh-token")) {
            String token = mRefreshTokens.remove(String.valueOf(Https.field(body, "refreshToken")));
            String deviceId = token == null ? null : mTokens.remove(token);
            if (deviceId == null || !token.equals(Https.field(body, "token"))) Https.answer(exchange, 401, "unknown refresh token");
            else Https.answer(exchange, 200, newTokens(deviceId));
        } else if (path.endsWith("/auth/phoneLogin/getToken")) {
            String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            String token = authorization.replaceFirst("^Bearer ", "");
            String deviceId = mTokens.get(token);
            if (deviceId == null || mExpiry.getOrDefault(token, 0L) < System.currentTimeMillis()) {
                Https.answer(exchange, 401, "token expired");
                return;
            }
            String oneTimeToken = Station.randomText(32);
            mOneTimeTokens.put(oneTimeToken, deviceId);
            Https.answer(exchange, 200, oneTimeToken);
        } else {
            Https.answer(exchange, 404, "not found");
        }
    }

    private String newTokens(String deviceId) {
        String token = Station.randomText(40);
        String refreshToken = Station.randomText(40);
        mTokens.put(token, deviceId);
        mExpiry.put(token, System.currentTimeMillis() + tokenLifetimeMillis);
        mRefreshTokens.put(refreshToken, token);
        return "{\"token\":\"" + token + "\",\"refreshToken\":\"" + refreshToken + "\"}";
    }
}
