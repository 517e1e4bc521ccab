/*
 * Serves one client connection on its own thread: it parses the request, authenticates it, then
 * serves a static file or runs an Action. Users log in with user and password parameters or, when
 * enabled, automatically from the local network or loopback; a request without a valid session
 * gets the login page with its cookie cleared. The two action paths look up the Action class named
 * by the page parameter, run it, and may follow one redirect it records on the answer. Failures
 * set an error flag that the finally block turns into a 500 page before everything is closed.
 */
package pelnedor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.TreeMap;

public class Handler extends Thread implements Constants {

    /**
     * Static files and redirected pages without an Action are served from WEB_ROOT; the login,
     * error, 404 and denial pages come from HTML_ROOT.
     */
    static final File WEB_ROOT = new File(".");
    static final File HTML_ROOT = new File("./html");

    /**
     * Compared with contains, not as a prefix, against the client address in both the auto-login
     * and the authorization tests.
     */
    private String _localNetwork = ServerProperties.getInstance().getProperty(Constants.LOCAL_NETWORK);// Exple : 192.168.1.

    private final Socket _connect;
    
    /**
     * Keys are page names as normalized by getClassNameAction; a new instance is made for each
     * request, so every request gets its own Action state.
     */
    private final TreeMap<String, Class> _actionsClass;

    public Handler(Socket connect, TreeMap<String, Class> actionsClass) {
        this._connect = connect;
        _actionsClass = actionsClass;
    }

    @Override
    public void run() {
        PelneDorLogger _logger = PelneDorLogger.getInstance();
        String fileName = "";
        String method = "", sessionId = "", user = "", password = "";
        boolean error = false;
        String errorMessage = "";
        HttpSocketRequest request = null;
        HttpSocketAnswer answer = null;
        try {
            request = new HttpSocketRequest(_connect);
            answer = new HttpSocketAnswer(_connect);

            method = request.getMethod();
            sessionId = request.getSessionId();
            fileName = request.getFileName();

//verify what is the method : 
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                _logger.log(this.getClass(), _logger.INFOS, "501 Not Implemented : " + method + " method.");
                File file = new File(HTML_ROOT, ServerProperties.getInstance().getProperty(Constants.METHOD_NOT_SUPPORTED));
                answer.writeError(file, "501 Not Implemented");
            } else {

//get the possible user and password if any : 
                user = request.getParameterValue("user");
                password = request.getParameterValue("password");

//do the session authentication with the user and password from param if there is:
                if (user != null && password != null) {
                    // When both parameters are present, the id returned here replaces the one read
                    // from the cookie, before the local-network test below.
                    sessionId = HttpSocketSessionManager.getInstance().authenticate(user, password, request);
                    _logger.log(this.getClass(), _logger.INFOS, "Connection for: " + user + "-" + request.getDistantIP());
                }
//authentication from local if wanted : 
                if ((request.getDistantIP().contains(_localNetwork)
                        || request.getDistantIP().contains("127.0.0.")) && sessionId == null
                        && ServerProperties.getInstance().getProperty(Constants.AUTHORIZED_LOCAL).equals("true")) {

                    _logger.log(this.getClass(), _logger.FINEST, "Authenticate for " + request.getDistantIP());
                    sessionId = HttpSocketSessionManager.getInstance().forceAuthenticate(request.getDistantIP(), _localNetwork);
                    // Stored on the request as well, so an Action that reads getSessionId sees the
                    // forced session.
                    request.setSessionId(sessionId);
                    _logger.log(this.getClass(), _logger.FINEST, "Session ID " + sessionId);
                    _logger.log(this.getClass(), _logger.INFOS, "Authorized from local network " + errorMessage);
                }

                // Null for an unknown id; the next test sends such requests to the login page.
                HttpSocketSession session = HttpSocketSessionManager.getInstance().getSession(sessionId);

                // The login page is served when there is no id, the path ends in a slash (so "/"
                // always lands there), no session exists, or the session is not authenticated and
                // the client is outside the local network and loopback.
                if ((sessionId == null || fileName.endsWith("/"))
                        || session == null
                        || !(HttpSocketSessionManager.getInstance().
                                isAuthenticated(sessionId)
                                || request.getDistantIP().contains(_localNetwork)
                                || request.getDistantIP().contains("127.0.0."))) {
                    _logger.log(this.getClass(), _logger.FINEST, "Redirect to authent page sessionID" + sessionId);
                    _logger.log(this.getClass(), _logger.FINEST, "Redirect to authent page sessionID" + HttpSocketSessionManager.getInstance().isAuthenticated(sessionId));
                    _logger.log(this.getClass(), _logger.FINEST, "Redirect to authent page sessionID" + fileName);
                    fileName = ServerProperties.getInstance().getProperty(Constants.DEFAULT_FILE);
                    //Write the file login page with session delete:
                    answer.writeFilePage(HTML_ROOT, fileName, SESSION_ID + "=; Expires=Tue, 1 Jan 2019 00:00:00 GMT;");
                } else {
                    _logger.log(this.getClass(), _logger.DEBUG, "Action " + fileName);
                    if (fileName.equals(ACTION_FILENAME) || fileName.equals(API_FILENAME)) {
                        Action action = null;
                        String page = request.getParameterValue("page");
                        _logger.log(this.getClass(), _logger.FINEST, "Page " + page);
                        // A missing or empty page parameter goes to the else below and ends as a
                        // 500 page.
                        if (page != null && page.length() > 0) {
                            try {
                                // A page name with no registered class makes get return null, so
                                // newInstance throws; the catch rethrows it to the outer catch,
                                // which leads to the 500 page.
                                action = (Action) _actionsClass.get(this.getClassNameAction(page)).newInstance();
                        } catch (Exception e) {
                                error = true;
                                errorMessage = "Retrieve Action Error [" + page + "]" + e.getMessage();
                                throw new Exception(errorMessage);
                            }

                            // Only a true result without denial may follow a redirect or send the
                            // Action's output.
                            if (action.manageAction(request, answer) && !action.getAccessDenied()) {
                                //si redirect, on edit la page contenu plus haut dans action !!! et les val prevus aussi bien sur.
                                if (answer.getRedirectUrl() != null && answer.getRedirectUrl().length() != 0) {
                                    // One redirect hop only: the target page names a second
                                    // Action, and the answer's parameters are copied into the
                                    // request so that Action sees them like client parameters.
                                    page = answer.getRedirectUrl();
                                    if (this.getClassNameAction(page) != null) {
                                        action = (Action) _actionsClass.get(this.getClassNameAction(page)).newInstance();
                                    }
                                    ArrayList<String> keyParameters = answer.getParameterList();
                                    // getParameterList returns an empty list when nothing was set,
                                    // so the loop then does nothing. setParameter replaces the
                                    // value, so an answer key holding [1, 2] leaves only 2 in the
                                    // request.
                                    for (int i = 0; keyParameters != null && i < keyParameters.size(); i++) {
                                        ArrayList<String> values = answer.getParameterValueList(keyParameters.get(i));
                                        for (int j = 0; j < values.size(); j++) {
                                            request.setParameter(keyParameters.get(i) + "=" + values.get(j));
                                        }
                                    }
                                    // Looked up again by id because the first Action may have
                                    // removed the session; a null result sends the login page with
                                    // the cookie cleared.
                                    session = HttpSocketSessionManager.getInstance().getSession(session.getSessionId());
                                    if (session == null) {
                                        fileName = ServerProperties.getInstance().getProperty(Constants.DEFAULT_FILE);
                                        answer.writeFilePage(HTML_ROOT, fileName, SESSION_ID + "=; Expires=Tue, 1 Jan 2019 00:00:00 GMT;");
                                    } else {
                                        if (fileName.equals(API_FILENAME)) {
                                            action.manageAction(request, answer);
                                            answer.writePage(action.getApiFeedback(), sessionId);
                                        } else {
                                            if (action != null) {
                                                action.manageAction(request, answer);
                                                answer.writePage(action.getPage(session), sessionId);
                                            } else {
                                                answer.writeFilePage(WEB_ROOT, fileName, sessionId);
                                            }
                                        }
                                    }
                                } else if (fileName.equals(API_FILENAME)) {
                                    answer.writePage(action.getApiFeedback(), sessionId);
                                } else {
                                    answer.writePage(action.getPage(session), sessionId);
                                }
                            } else {
                                // A denied Action gets the 403 page whatever manageAction
                                // returned.
                                if (action.getAccessDenied()) {
                                    File file = new File(HTML_ROOT, ServerProperties.getInstance().getProperty(Constants.DENIED));
                                    _logger.log(this.getClass(), _logger.SEVERE, "Access Denied for [" + user + "]");
                                    answer.writeError(file, "403 Forbidden");
                                } else {
                                    answer.writePage(action.getPage(session), sessionId);
                                    System.exit(0);
                                }
                            }
                        } else {
                            // The error flag, not an exception, carries this case to the 500 page
                            // in finally.
                            error = true;
                            errorMessage = "Error on requested action : " + fileName;
                        }
                    } else {
                        // A path resolving outside WEB_ROOT, or a missing file, raises
                        // FileNotFoundException, which the catch below answers with the 404 page.
                        answer.writeFilePage(WEB_ROOT, fileName, sessionId);
                }
            }
        }
        } catch (FileNotFoundException fnfe) {
            try {
                // If even the 404 page cannot be read, the error flag leads to the 500 handling in
                // finally.
                answer.fileNotFound(fileName, ServerProperties.getInstance().getProperty(Constants.FILE_NOT_FOUND));
            } catch (IOException ex) {
                error = true;
                errorMessage = ex.toString();
            }
        } catch (Exception e) {
            error = true;
            errorMessage = e.toString();
        } finally {
            try {
                if (error) {
                    File file = new File(HTML_ROOT, ServerProperties.getInstance().getProperty(Constants.ERROR));
                    // Messages containing "connection abort" are only logged at INFOS level, with
                    // no error page written.
                    if (!errorMessage.contains("connection abort")) {
                        _logger.log(this.getClass(), _logger.SEVERE, "ERROR " + errorMessage);
                        answer.writeError(file, "500 Internal Server Error");
                } else {
                        _logger.log(this.getClass(), _logger.INFOS, errorMessage);
                    }
                }
                // If the request or answer was never built these calls throw, and the catch below
                // still closes the socket.
                request.close();
                answer.close();
                _connect.close(); // we close socket connection
            } catch (Exception e) {
                _logger.log(this.getClass(), _logger.INFOS, "Error closing stream : " + e.getMessage());
                try {
                    _connect.close(); // the socket is closed even when the error page could not be sent
                } catch (IOException ioe) {
                }
            }
        }

    }

    /**
     * Turns a page name into a map key: "user_list-v2" becomes "USERLISTV2".
     */
    public String getClassNameAction(String actionName) {
        String ret = actionName.toUpperCase();
        ret = ret.replace("_", "");
        ret = ret.replace("-", "");
        return ret.toUpperCase();
    }
}
