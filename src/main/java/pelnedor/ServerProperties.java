/*
 * Loads server.properties from the working directory on first use and shares that one instance, so
 * a setProperty call changes the value for every later reader.
 */
package pelnedor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The server's settings, read once from the settings file in the working directory
 */
public class ServerProperties extends Properties {

    public static final String FILE_NAME = "server.properties";

    private static ServerProperties _instance;

    private ServerProperties() {
        try (InputStream in = new FileInputStream(FILE_NAME)) {
            load(in);
        } catch (IOException e) {
            // A missing or unreadable file makes getInstance throw and leaves _instance null, so a
            // later call tries to read the file again.
            throw new UncheckedIOException("Cannot read " + FILE_NAME, e);
        }
    }

    public static synchronized ServerProperties getInstance() {
        if (_instance == null) {
            _instance = new ServerProperties();
        }
        return _instance;
    }
}
