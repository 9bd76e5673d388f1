// Stand-in for a station, the building-automation device that the app talks to: a small HTTP
// server written from the app's calls (VerifyIsVistation, AutoLogin, EditVistationFragment,
// DialogRegisterRemoteAccess), not the device's own software.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Station {
    /** The key that the app encrypts the user with when it asks for a login key. */
    static final String AUTO_LOGIN_KEY = "YOUR_AES_KEY_16B";
    static final int CODE_LENGTH = 6;

    public final String name;
    public final String mac;
    public String projectName = "Office building";
    public String projectUUID = UUID.randomUUID().toString();
    public String projectImage = "project.png";
    public String projectImageBase64 = Base64.getEncoder().encodeToString(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
    /** true: an older firmware, which knows none of the app's POST commands and answers "error" to each. */
    public boolean olderFirmware = false;
    /** false: the station refuses to start a registration for remote access. */
    public boolean remoteAccess = true;
    /** Told the device id and user code of each phone that registers for remote access. */
    public BiConsumer<String, String> onRegistered = (deviceId, userCode) -> { };
    /** The code that the station shows while a phone registers, or null. */
    public volatile String shownCode;
    /** The name of the phone that last asked to register. */
    public volatile String phoneName;

    private final Map<String, String> mUsers;
    private final Map<String, String> mLoginKeys = new ConcurrentHashMap<>();
    private final Set<String> mSalts = ConcurrentHashMap.newKeySet();
    private final Map<String, String[]> mRegistrations = new ConcurrentHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();
    private final HttpServer mServer;

    /** users: user name to password. */
    public Station(String host, int port, String name, String mac, Map<String, String> users) throws IOException {
        this.name = name;
        this.mac = mac;
        mUsers = users;
        mServer = HttpServer.create(new InetSocketAddress(host, port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String url() {
        return "http://" + mServer.getAddress().getHostString() + ":" + mServer.getAddress().getPort() + "/";
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String response;
        if (exchange.getRequestMethod().equals("GET")) {
            String user = query.containsKey("auto_login") ? autoLoginUser(query.get("auto_login")) : null;
            String page = user != null ? "./start.htm" : "./login.htm";
            response = "<!-- " + name + "#MAC#" + mac + "#END_MAC# --><meta name=\"generator\" content=\"ViSTATION\">"
                    + "<meta http-equiv=\"refresh\" content=\"0; URL=" + page + "\">\n<html><body>"
                    + (user != null ? "logged in: " + user : "login") + "</body></html>\n";
        } else {
            response = command(query);
        }
        byte[] body = response.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String command(Map<String, String> query) {
        if (olderFirmware) return "error";
        if (query.containsKey("get_salt")) {
            String salt = randomText(16);
            mSalts.add(salt);
            return salt + "#" + projectUUID;
        }
        if (query.containsKey("init_auto_login")) {
            String value = query.get("init_auto_login");
            if (value.length() <= 16 || !mSalts.remove(value.substring(0, 16))) return "error";
            String salt = value.substring(0, 16);
            String user = decrypt(AUTO_LOGIN_KEY, salt, value.substring(16));
            if (user == null || !mUsers.containsKey(user)) return "error";
            String loginKey = randomText(32);
            mLoginKeys.put(user, loginKey);
            return encrypt(AUTO_LOGIN_KEY, salt, loginKey);
        }
        if (query.containsKey("get_project_info")) {
            return "{\"name\":" + quote(projectName) + ",\"image\":" + quote(projectImage) + ",\"base64\":" + quote(projectImageBase64) + "}";
        }
        if (query.containsKey("init_register_app")) {
            if (!remoteAccess) return "error";
            String token = randomText(24);
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < CODE_LENGTH; i++) code.append(RANDOM.nextInt(10));
            mRegistrations.put(token, new String[] {code.toString(), null, null});
            shownCode = code.toString();
            phoneName = query.get("name");
            System.out.println("station " + name + " shows the registration code " + shownCode + " for " + phoneName);
            return "{\"token\":" + quote(token) + "}";
        }
        String[] registration = mRegistrations.get(String.valueOf(query.get("token")));
        if (registration == null) return "error";
        if (query.containsKey("enter_registration_code")) {
            if (!registration[0].equals(query.get("code"))) return "error";
            registration[1] = "device-" + randomText(12);
            registration[2] = randomText(10);
            onRegistered.accept(registration[1], registration[2]);
            return "ok";
        }
        if (query.containsKey("get_registration_login_data")) {
            if (registration[1] == null) return "{\"available\":false}";
            mRegistrations.remove(query.get("token"));
            shownCode = null;
            return "{\"available\":true,\"deviceId\":" + quote(registration[1]) + ",\"userCode\":" + quote(registration[2]) + "}";
        }
        if (query.containsKey("stop_register_app")) {
            mRegistrations.remove(query.get("token"));
            shownCode = null;
            return "ok";
        }
        return "error";
    }

    /** Whether the user is one of the station's, with this password. */
    public boolean knows(String user, String password) {
        return user != null && password != null && password.equals(mUsers.get(user));
    }

    /** The user whose login key opens the auto_login parameter and whose password it holds. */
    private String autoLoginUser(String value) {
        if (value.length() <= 16) return null;
        String salt = value.substring(0, 16);
        for (Map.Entry<String, String> key : mLoginKeys.entrySet()) {
            String json = decrypt(key.getValue(), salt, value.substring(16));
            if (json != null && key.getKey().equals(Https.field(json, "user")) && knows(key.getKey(), Https.field(json, "password"))) {
                return key.getKey();
            }
        }
        return null;
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(key, URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static String randomText(int length) {
        String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(letters.charAt(RANDOM.nextInt(letters.length())));
        return text.toString();
    }

    /** AES-CBC with PKCS5 padding, Base64 text; the key is cut to 32, 24 or 16 bytes, the IV padded to 16. */
    static String encrypt(String key, String iv, String text) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    static String decrypt(String key, String iv, String base64) {
        try {
            return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        int size = keyBytes.length >= 32 ? 32 : keyBytes.length >= 24 ? 24 : 16;
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(keyBytes, size), "AES"),
                new IvParameterSpec(Arrays.copyOf(iv.getBytes(StandardCharsets.UTF_8), 16)));
        return cipher;
    }

    /** Runs on its own: Station HOST PORT NAME MAC USER:PASSWORD... */
    public static void main(String[] args) throws IOException {
        Station station = fromArguments(args);
        System.out.println("station " + station.name + " answers at " + station.url());
    }

    /** The station that arguments HOST PORT NAME MAC USER:PASSWORD... describe. */
    static Station fromArguments(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (int i = 4; i < args.length; i++) users.put(args[i].split(":", 2)[0], args[i].split(":", 2)[1]);
        return new Station(args[0], Integer.parseInt(args[1]), args[2], args[3], users);
    }
}
