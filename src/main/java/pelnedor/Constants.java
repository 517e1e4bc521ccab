/*
 * Shared constants: property keys read through ServerProperties, the session cookie name, the two
 * paths that dispatch to Action classes, and one date format used across the project. Classes pick
 * them up by implementing the interface.
 */
package pelnedor;

import java.text.SimpleDateFormat;

public interface Constants {

    //Date format for whole project
    public static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    //Properties keys
    public final static String SERVER_TITLE = "server.title";
    /**
     * A cookie name, not a property key: the request parser looks for SESSID= in the Cookie
     * header, and every answer writes it back in Set-Cookie.
     */
    public final static String SESSION_ID = "SESSID";
    public final static String AUTHORIZED_LOCAL = "authorized.local";
    public final static String LOCAL_NETWORK = "server.local.network";
    public final static String SEPARATOR = "server.separator";
    public final static String SESSION_DURATION = "server.session.duration";
    public final static String DEFAULT_FILE = "server.default.file";
    public final static String FILE_NOT_FOUND = "server.not_found.file";
    public final static String METHOD_NOT_SUPPORTED = "server.not_supported.file";
    public final static String ERROR = "server.error.file";
    public static final String DENIED = "server.denied.file";
    public static final String SERVER_APP = "application.package.actions";
    public static final String SERVER_LOG_FILE = "server.log.file";
    public static final String SERVER_PORT = "server.port";

    /**
     * A request whose lowercased path equals one of these two runs an Action, and any other path
     * is served as a file; the api path returns the bare action body instead of a full page.
     */
    public final static String ACTION_FILENAME = "/action.pw";
    public final static String API_FILENAME = "/api.pw";
    public final static String MAIN_LOGGER = "main.logger";

    public final static String DB_SRC = "server.db.src";
    public final static String DB_NAME = "server.db.name";
    public final static String DB_LOGIN = "server.db.login";
    public final static String DB_PASS = "server.db.pass";
    public final static String DB_DRIVER = "server.db.driver";

}
