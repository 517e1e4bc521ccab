/*
 * Builds a table from page key to Action class by listing the class files in the package named by
 * server.app, then binds server.port and starts a new Handler for each accepted socket, all
 * sharing that table. The start line written to the log carries the port and the database's
 * version.
 */
package pelnedor;

import java.io.File;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.util.TreeMap;

import pelnedor.db.DbManager;

/**
 * The start: registers the actions, then hands every accepted connection to a new Handler
 */
public class PelneDorServer implements Constants {

    public static void main(String[] args) throws Exception {
        ServerProperties properties = ServerProperties.getInstance();
        PelneDorLogger logger = PelneDorLogger.getInstance();

        // Each Action class of the actions package, keyed as Handler looks a page up
        String actionsPackage = properties.getProperty(SERVER_APP);
        // The package must be a folder on the class path, since a resource URI inside a jar cannot
        // become a File.
        File actionsFolder = new File(PelneDorServer.class.getClassLoader().getResource(actionsPackage.replace('.', '/')).toURI());
        // This Handler has no socket and no table; it is built only to compute the keys.
        Handler keys = new Handler(null, null);
        TreeMap<String, Class> actionsClass = new TreeMap<String, Class>();
        for (String fileName : actionsFolder.list()) {
            if (fileName.endsWith(".class")) {
                String name = fileName.substring(0, fileName.length() - ".class".length());
                Class actionClass = Class.forName(actionsPackage + "." + name);
                // Interfaces also count as abstract, so only concrete implementations are kept,
                // and Class.forName runs each class's static initialization.
                if (Action.class.isAssignableFrom(actionClass) && !Modifier.isAbstract(actionClass.getModifiers())) {
                    actionsClass.put(keys.getClassNameAction(name), actionClass);
                }
            }
        }

        int port = Integer.parseInt(properties.getProperty(SERVER_PORT));
        ServerSocket serverSocket = new ServerSocket(port);
        logger.log(PelneDorServer.class, logger.INFOS, "Server started on port " + port + ", version " + DbManager.getInstance().getServerVersion());
        while (true) {
            // The loop accepts forever, so main ends only through an exception, and each
            // connection gets its own Handler.
            new Handler(serverSocket.accept(), actionsClass).start();
        }
    }
}
