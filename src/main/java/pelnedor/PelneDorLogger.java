package pelnedor;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends each message as one line to log/ + server.log.file, the file that Showlogs reads.
 * A message is written when its level is at least the level in force.
 */
public class PelneDorLogger {

    /**
     * A higher number is more severe. Logging starts at INFOS, so FINEST and DEBUG messages are
     * dropped until setLogLevel lowers the level.
     */
    public final int FINEST = 1;
    public final int DEBUG = 5;
    public final int INFOS = 10;
    public final int SEVERE = 50;

    private static PelneDorLogger _instance;

    private final SimpleDateFormat _dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private final File _file;
    private int _logLevel = INFOS;

    private PelneDorLogger() {
        // The path is relative to the working directory. server.log.file must already be set when
        // the first getInstance runs, because it is read only once.
        _file = new File("." + File.separator + "log", ServerProperties.getInstance().getProperty(Constants.SERVER_LOG_FILE));
        _file.getParentFile().mkdirs();
    }

    public static synchronized PelneDorLogger getInstance() {
        if (_instance == null) {
            _instance = new PelneDorLogger();
        }
        return _instance;
    }

    /**
     * This is synchronized so lines from different handler threads never interleave. The file is
     * reopened in append mode for every line.
     */
    public synchronized void log(Class source, int level, String message) {
        if (level < _logLevel) {
            return;
        }
        String line = _dateFormat.format(new Date()) + " [" + level + "] " + source.getName() + " " + message;
        System.out.println(line);
        try (PrintWriter out = new PrintWriter(new FileWriter(_file, true))) {
            out.println(line);
        } catch (IOException e) {
            // A failed write goes only to stderr; the console line has already been printed.
            System.err.println("Log file cannot be written " + e);
        }
    }

    public void setLogLevel(int logLevel) {
        _logLevel = logLevel;
    }

    // The level in force; Showlogs passes the number of lines it shows, which does not change it
    public int getLogLevel(int logSize) {
        return _logLevel;
    }
}
