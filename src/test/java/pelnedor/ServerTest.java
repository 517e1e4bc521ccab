/*
 * Starts the real server once, in a daemon thread on a free port, after changing the shared
 * settings in memory so that the database and log go to a temporary folder and a test log file,
 * then drives it with raw socket requests. Every test shares that server and the ServerProperties
 * singleton, so a test that changes a setting resets it in finally. Sessions come from sign-in
 * requests whose Set-Cookie header is cut out of the answer. The stop test runs its own JVM, since
 * stopping ends the whole process.
 */
package pelnedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs, through the real start and sockets, with a database made in a temporary folder
 */
public class ServerTest {

    private static final String LOG_FILE = "pelnedor-test.log";
    private static int _port;

    /**
     * JUnit creates this one folder for the whole class, so every test shares the same database.
     */
    @TempDir
    static Path _folder;

    @BeforeAll
    static void start() throws Exception {
        // Removing an earlier run's log makes the file start with this run's lines, which the
        // start-line and first-line checks read.
        Files.deleteIfExists(Path.of("log", LOG_FILE));
        ServerProperties properties = ServerProperties.getInstance();
        _port = freePort();
        properties.setProperty("server.port", "" + _port);
        properties.setProperty("server.db.src", _folder + "/");
        // These settings must be changed before main runs, because the logger reads its file name
        // when it is first created and the server reads the port at start.
        properties.setProperty("server.log.file", LOG_FILE);
        // Connecting creates the database file at that path; the connection is closed at once.
        createDatabase(properties);
        // main never returns from its accept loop, so it gets its own thread, which is a daemon so
        // the JVM can still exit when the tests end.
        Thread server = new Thread(() -> {
            try {
                PelneDorServer.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.setDaemon(true);
        server.start();
        // Tests start only after a connection succeeds, that is after the server socket is bound.
        waitForPort(_port);
    }

    static void createDatabase(Properties properties) throws Exception {
        // The source must end with a slash because it is joined directly to the name: source
        // /tmp/a/ and name db give jdbc:h2:/tmp/a/db.
        DriverManager.getConnection("jdbc:h2:" + properties.getProperty("server.db.src") + properties.getProperty("server.db.name"),
                properties.getProperty("server.db.login"), properties.getProperty("server.db.pass")).close();
    }

    /**
     * Binding port 0 lets the system pick a free port, which is released when the socket closes so
     * the server can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void waitForPort(int port) throws Exception {
        // Up to 300 tries spaced 100 ms apart give the server about 30 seconds to start.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Server did not start on " + port);
    }

    // Sends one raw request from the given local address and reads the whole answer
    static String send(int port, String from, String request) throws Exception {
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress(InetAddress.getByName(from), 0));
            socket.connect(new InetSocketAddress("127.0.0.1", port));
            // Once this is set, a read that waits 20 seconds with no data throws instead of
            // blocking the test.
            socket.setSoTimeout(20000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            // readAllBytes returns only when the server closes the connection, so each call
            // carries exactly one request and one answer.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String get(String from, String path, String sessionId) throws Exception {
        // The header block ends with an empty line, and the cookie line is added only when a
        // session is given: get("/", "abc") sends GET / HTTP/1.1, Host: localhost, Cookie:
        // SESSID=abc, each ending in CRLF, then a bare CRLF.
        String cookie = sessionId == null ? "" : "Cookie: SESSID=" + sessionId + "\r\n";
        return send(_port, from, "GET " + path + " HTTP/1.1\r\nHost: localhost\r\n" + cookie + "\r\n");
    }

    static String get(String path, String sessionId) throws Exception {
        return get("127.0.0.1", path, sessionId);
    }

    static String sessionOf(String answer) {
        // The id is the text after the first SESSID cookie up to the next newline; with no such
        // header, indexOf gives -1 and start becomes 18, so the result is not an id.
        int start = answer.indexOf("Set-Cookie: SESSID=") + "Set-Cookie: SESSID=".length();
        return answer.substring(start, answer.indexOf("\n", start));
    }

    static String signIn(String from, String user, String password) throws Exception {
        // Signing in sends the pair as query parameters to the home page, with no cookie.
        return sessionOf(get(from, "/action.pw?page=Accueil&user=" + user + "&password=" + password, null));
    }

    static void assertSignInPage(String answer) {
        // The whole answer is the failure message, so a failing check shows what came back.
        assertTrue(answer.contains("<h1>Sign in</h1>"), answer);
    }

    @Test
    void startListensAndLogsTheVersion() throws Exception {
        String log = Files.readString(Path.of("log", LOG_FILE));
        assertTrue(log.contains("Server started on port " + _port + ", version "), log);
    }

    @Test
    void rootAndRequestsWithoutSessionGiveTheSignInPageAndClearTheCookie() throws Exception {
        String answer = get("/", null);
        assertSignInPage(answer);
        // With no session, the answer sets the cookie to an empty value with an expiry in the
        // past, which removes it from the client.
        assertTrue(answer.contains("Set-Cookie: SESSID=SESSID=; Expires=Tue, 1 Jan 2019"), answer);
        assertSignInPage(get("/action.pw?page=Showproperties", null));
        // An id the manager never issued is treated like no id.
        assertSignInPage(get("/action.pw?page=Showproperties", "unknown-session"));
    }

    @Test
    void signInWithAGoodPairOpensASessionAndAWrongPairDoesNot() throws Exception {
        String form = "page=Accueil&user=admin&password=admin";
        // Content-Length is the form's length, 38, which equals its byte count because the text is
        // ASCII.
        String answer = send(_port, "127.0.0.1", "POST /action.pw HTTP/1.1\r\nContent-Length: " + form.length() + "\r\n\r\n" + form);
        assertTrue(answer.contains("Connectd with: admin, With profile level: 3"), answer);
        assertTrue(get("/action.pw?page=Showproperties", sessionOf(answer)).contains("Liste des properties"));
        assertSignInPage(get("/action.pw?page=Accueil&user=admin&password=wrong", null));
    }

    @Test
    void localNetworkSignsInWithoutPasswordOnlyWhenAuthorized() throws Exception {
        ServerProperties properties = ServerProperties.getInstance();
        try {
            properties.setProperty("authorized.local", "true");
            // With the setting on, a request with no cookie gets a forced session named after the
            // client address, with level 3.
            assertTrue(get("/action.pw?page=Accueil", null).contains("Connectd with: 127.0.0.1, With profile level: 3"));
            // the forced session is the request's own: ManageUsers reads it on that same request
            assertTrue(get("/action.pw?page=ManageUsers", null).contains("<h1>Manage users</h1>"));
            properties.setProperty("authorized.local", "false");
            assertSignInPage(get("/action.pw?page=Accueil", null));
        } finally {
            // Reset even when an assertion fails, since the other tests run with the setting off.
            properties.setProperty("authorized.local", "false");
        }
    }

    @Test
    void aSessionUnusedTooLongFromOutsideTheLocalNetworkEnds() throws Exception {
        ServerProperties properties = ServerProperties.getInstance();
        String outside = "127.0.1.1";
        try {
            // 0.03 minutes times 60000 gives 1800 ms: each 1000 ms wait stays inside it and the
            // admitted request restarts the time, while the 2500 ms wait goes past it, so the last
            // request gets the sign-in page.
            properties.setProperty("server.session.duration", "0.03");
            String sessionId = signIn(outside, "admin", "admin");
            Thread.sleep(1000);
            assertTrue(get(outside, "/action.pw?page=Accueil", sessionId).contains("FULL STOP"), "each use restarts the time");
            Thread.sleep(1000);
            assertTrue(get(outside, "/action.pw?page=Accueil", sessionId).contains("FULL STOP"));
            Thread.sleep(2500);
            assertSignInPage(get(outside, "/action.pw?page=Accueil", sessionId));
        } finally {
            // Sets 30 minutes, the length the other tests need for their sessions.
            properties.setProperty("server.session.duration", "30");
        }
    }

    @Test
    void homePageHasTitleMenuPictureAndFullStop() throws Exception {
        // the path is matched without case
        String page = get("/Action.pw?page=Accueil", signIn("127.0.0.1", "admin", "admin"));
        assertTrue(page.contains("<title> " + ServerProperties.getInstance().getProperty("server.title") + "</title>"));
        for (String link : new String[] {"Accueil", "ManageUsers", "Showlogs", "Showproperties", "Accueil&action=stop"}) {
            assertTrue(page.contains("action.pw?page=" + link + "\""), link);
        }
        assertTrue(page.contains("src=\"./html/img/server.png\""));
    }

    @Test
    void manageUsersCreatesUpdatesAndDeletesForLevelThreeOnly() throws Exception {
        String admin = signIn("127.0.0.1", "admin", "admin");
        // In the query, + decodes to a space and %20 to a space, so the password is Secret 9 and
        // the comment Night Desk; the page must list the user without the password.
        String page = get("/action.pw?page=ManageUsers&action=create&login=Anna&pass=Secret+9&level=2&comment=Night%20Desk", admin);
        assertTrue(page.contains("<td>\nAnna\n</td>") && page.contains("Night Desk") && !page.contains("Secret 9"), "no password shown");
        // Signing in with the same encoded pair works because authenticate decodes both values
        // before comparing.
        assertTrue(get("/action.pw?page=Accueil&user=Anna&password=Secret+9", null).contains("Connectd with: Anna, With profile level: 2"));

        page = get("/action.pw?page=ManageUsers&action=update&login=Anna&pass=Other&level=3&comment=Day", admin);
        assertTrue(page.contains("********\n</td>\n<td>\n3\n</td>\n<td>\nDay\n"), page);
        // An empty level leaves the row as it was, so the password, level and comment all keep
        // their earlier values.
        String unchanged = get("/api.pw?page=ManageUsers&action=update&login=Anna&pass=X&level=&comment=Y", admin);
        assertTrue(unchanged.contains("********\n</td>\n<td>\n3\n</td>\n<td>\nDay\n"), "a bad level changes nothing");
        assertFalse(get("/api.pw?page=ManageUsers&action=create&login=Bob&pass=b&level=&comment=c", admin).contains("Bob"));

        String user = signIn("127.0.0.1", "user", "user");
        // The user account's level is below 3, so its changes are refused with the access denied
        // page.
        assertTrue(get("/action.pw?page=ManageUsers&action=delete&login=Anna", user).contains("<h1>Access denied</h1>"));
        assertTrue(get("/action.pw?page=ManageUsers&action=update&login=Anna&pass=a&level=1&comment=a", user).contains("<h1>Access denied</h1>"));
        assertTrue(get("/api.pw?page=ManageUsers", admin).contains("********\n</td>\n<td>\n3\n</td>\n<td>\nDay\n"));
        // The refused updates kept the password set by the admin's update.
        assertTrue(get("/action.pw?page=Accueil&user=Anna&password=Other", null).contains("Connectd with: Anna"), "only the good update set the password");

        assertFalse(get("/action.pw?page=ManageUsers&action=delete&login=Anna", admin).contains("Anna"));
    }

    @Test
    void logsShowMonitoringAndLinesNewestFirstAndTakeALevelAndFilter() throws Exception {
        PelneDorLogger logger = PelneDorLogger.getInstance();
        // SEVERE is 50, at or above the default level INFOS of 10, so both lines are written, the
        // newer one last.
        logger.log(getClass(), logger.SEVERE, "older marker line");
        logger.log(getClass(), logger.SEVERE, "newer marker line");
        String admin = signIn("127.0.0.1", "admin", "admin");
        String page = get("/action.pw?page=Showlogs", admin);
        assertTrue(page.contains("CPU Usage") && page.contains("Max memory in JVM (Mb): "));
        assertTrue(page.indexOf("newer marker line") < page.indexOf("older marker line") && page.contains("older marker line"));
        String firstLine = Files.readAllLines(Path.of("log", LOG_FILE)).get(0);
        // With no level or filter given, even the log's first line is listed as a table row.
        assertTrue(page.contains("<tr><td>" + firstLine + "</td></tr>"), "the log's first line is shown");
        try {
            // Level 50 and the filter Marker keep the marker lines, written in lowercase, and drop
            // the start line, so the filter ignores case.
            page = get("/action.pw?page=Showlogs&action=logLevel&logValue=50&filter=Marker", admin);
            assertTrue(page.contains("name=\"logValue\" id=\"logValue\" value=\"50\""), page);
            assertTrue(page.contains("newer marker line") && !page.contains(firstLine));
            int lines = Files.readAllLines(Path.of("log", LOG_FILE)).size();
            // INFOS is 10, below the level 50 now in force, so nothing is written and the line
            // count stays the same.
            logger.log(getClass(), logger.INFOS, "below the level in force");
            assertEquals(lines, Files.readAllLines(Path.of("log", LOG_FILE)).size());
        } finally {
            // Setting INFOS back keeps other tests' log lines from being dropped.
            logger.setLogLevel(logger.INFOS);
        }
    }

    @Test
    void propertiesListEveryKeyAndValueAndApiGivesTheBodyAlone() throws Exception {
        String admin = signIn("127.0.0.1", "admin", "admin");
        String page = get("/action.pw?page=Showproperties", admin);
        Properties file = new Properties();
        // The file is read separately only for its keys; each expected value comes from the
        // singleton, since start changed some values in memory.
        try (InputStream in = new FileInputStream(ServerProperties.FILE_NAME)) {
            file.load(in);
        }
        for (String key : file.stringPropertyNames()) {
            String value = ServerProperties.getInstance().getProperty(key);
            assertTrue(page.contains("<td>" + key + "&nbsp;&nbsp;</td><td>" + value + "&nbsp;&nbsp;</td>"), key);
        }
        String api = get("/api.pw?page=Showproperties", admin);
        // The api path gives the properties body without the html page around it and without the
        // signed-in line.
        assertTrue(api.contains("<h1>Liste des properties</h1>") && !api.contains("<html>") && !api.contains("Connectd with"), api);
    }

    @Test
    void filesAreServedInsideTheRootOnly() throws Exception {
        String admin = signIn("127.0.0.1", "admin", "admin");
        // The answer must contain the file's exact text, read from the same working directory.
        assertTrue(get("/html/style.css", admin).contains(Files.readString(Path.of("html", "style.css"))));
        assertSignInPage(get("/html/style.css", null));
        String missing = get("/html/missing.css", admin);
        assertTrue(missing.startsWith("HTTP/1.1 404") && missing.contains("<h1>404 - Not found</h1>"), missing);
        // Climbing above the root with many parent segments must give a 404 page and none of that
        // file's content.
        String outside = get("/../../../../../../../etc/passwd", admin);
        assertTrue(outside.startsWith("HTTP/1.1 404") && !outside.contains("root:"), outside);
    }

    @Test
    void otherMethodsAndUnknownPagesGiveTheirPages() throws Exception {
        // A method other than GET or POST gets the not-supported page.
        assertTrue(send(_port, "127.0.0.1", "PUT / HTTP/1.1\r\n\r\n").contains("<h1>501 - Not supported</h1>"));
        assertTrue(get("/action.pw?page=Nowhere", signIn("127.0.0.1", "admin", "admin")).contains("<h1>Error</h1>"));
    }

    @Test
    void fullStopAnswersThenEndsTheProcess(@TempDir Path folder) throws Exception {
        // A copy of the settings, with its own port and database folder, is written into the new
        // process's working directory, where ServerProperties reads its file.
        Properties properties = new Properties();
        properties.putAll(ServerProperties.getInstance());
        int port = freePort();
        properties.setProperty("server.port", "" + port);
        properties.setProperty("server.db.src", folder + "/");
        try (OutputStream out = new FileOutputStream(folder.resolve(ServerProperties.FILE_NAME).toFile())) {
            properties.store(out, null);
        }
        createDatabase(properties);
        // The child runs with this JVM's java binary and class path, and its output goes to
        // out.txt in the folder.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), PelneDorServer.class.getName())
                .directory(folder.toFile()).redirectErrorStream(true).redirectOutput(new File(folder.toFile(), "out.txt")).start();
        try {
            waitForPort(port);
            // The credentials travel in the same request as the stop, so no earlier sign-in is
            // needed.
            String answer = send(port, "127.0.0.1", "GET /action.pw?page=Accueil&action=stop&user=admin&password=admin HTTP/1.1\r\n\r\n");
            assertTrue(answer.contains("<h1>Stopping server</h1>"), answer);
            assertTrue(server.waitFor(20, TimeUnit.SECONDS));
            // Exit code 0 means the process ended through its own stop path.
            assertEquals(0, server.exitValue());
        } finally {
            // Killing it in finally keeps a server that failed to stop from outliving the test; a
            // process that has already ended is not affected.
            server.destroyForcibly();
        }
    }
}
