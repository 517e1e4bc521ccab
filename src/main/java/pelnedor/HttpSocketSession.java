package pelnedor;

/**
 * A signed-in user: the id its cookie carries, its name and its profile level
 */
public class HttpSocketSession {

    private final String _sessionId;
    private final String _username;
    private final int _profileLevel;

    /**
     * Every field is final and set once here, so handler threads can share one instance without
     * locking.
     */
    public HttpSocketSession(String sessionId, String username, int profileLevel) {
        _sessionId = sessionId;
        _username = username;
        _profileLevel = profileLevel;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public String getUsername() {
        return _username;
    }

    public int getProfileLevel() {
        return _profileLevel;
    }
}
