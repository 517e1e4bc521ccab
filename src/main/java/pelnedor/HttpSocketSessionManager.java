package pelnedor;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import pelnedor.db.DbManager;

/**
 * Opens the sessions, from a pair checked against USERS or from the local network,
 * and tells whether a session was used within server.session.duration minutes
 */
public class HttpSocketSessionManager implements Constants {

    private static HttpSocketSessionManager _instance;

    /**
     * Both maps are keyed by the same id, and newSession fills both. Nothing in this class removes
     * an entry from either map.
     */
    private final Map<String, HttpSocketSession> _sessions = new ConcurrentHashMap<String, HttpSocketSession>();
    private final Map<String, Long> _lastUse = new ConcurrentHashMap<String, Long>();

    public static synchronized HttpSocketSessionManager getInstance() {
        if (_instance == null) {
            _instance = new HttpSocketSessionManager();
        }
        return _instance;
    }

    // user and password arrive URL-encoded, as the request carried them
    public String authenticate(String user, String password, HttpSocketRequest request) {
        // Only the first row is used. A null or empty result opens no session and returns null.
        ArrayList<String[]> users = DbManager.getInstance().executeSELECT(
                "SELECT USER_ID, LEVEL FROM USERS WHERE USER_ID = ? AND PASS = ?",
                URLDecoder.decode(user), URLDecoder.decode(password));
        if (users == null || users.isEmpty()) {
            return null;
        }
        String login = users.get(0)[0];
        DbManager.getInstance().executeUPDATE("UPDATE USERS SET LAST_CON = CURRENT_DATE WHERE USER_ID = ?", login);
        // LEVEL comes back as text, and parseInt throws if it is not a whole number.
        String sessionId = newSession(login, Integer.parseInt(users.get(0)[1]));
        request.setSessionId(sessionId);
        return sessionId;
    }

    // The local network is trusted: its clients get the highest profile level
    public String forceAuthenticate(String distantIP, String localNetwork) {
        return newSession(distantIP, 3);
    }

    private String newSession(String username, int profileLevel) {
        // A random UUID of 36 characters becomes the cookie value.
        String sessionId = UUID.randomUUID().toString();
        _sessions.put(sessionId, new HttpSocketSession(sessionId, username, profileLevel));
        _lastUse.put(sessionId, System.currentTimeMillis());
        return sessionId;
    }

    public HttpSocketSession getSession(String sessionId) {
        return sessionId == null ? null : _sessions.get(sessionId);
    }

    // Each request that it admits counts as use
    public boolean isAuthenticated(String sessionId) {
        Long lastUse = sessionId == null ? null : _lastUse.get(sessionId);
        // The setting is in minutes and may be fractional: 0.03 gives 1800 ms. It is read on every
        // call, so a change applies to the next request.
        double duration = Double.parseDouble(ServerProperties.getInstance().getProperty(SESSION_DURATION)) * 60000;
        // An unknown id fails here, and so does an id idle longer than the duration. A stale id
        // keeps its entries in both maps.
        if (lastUse == null || System.currentTimeMillis() - lastUse > duration) {
            return false;
        }
        // Each admitted check restarts the idle time.
        _lastUse.put(sessionId, System.currentTimeMillis());
        return true;
    }
}
