/*
 * Writes HTTP responses to a client socket and carries the redirect and parameter state that an
 * Action hands back to Handler. Each write method prints the status line and headers through a
 * PrintWriter and flushes it, then writes the body bytes through a second buffered stream on the
 * same socket output. Files are read whole into memory, and writeFilePage serves them only when
 * their canonical path lies inside the given root.
 */
package pelnedor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class HttpSocketAnswer {

    /**
     * Both wrap the same socket output stream; headers stay ahead of the body only because _out is
     * flushed before _dataOut is written.
     */
    private PrintWriter _out;
    private BufferedOutputStream _dataOut;
    private String _redirectUrl;
    /**
     * Each value is a String or, once a key is added twice, an ArrayList of Strings; the map stays
     * null until the first set or add.
     */
    private HashMap<String, Object> _parameters;

    /**
     * Closes nothing; Handler closes the socket itself after calling this.
     */
    public void close() {
        
    }

    protected HttpSocketAnswer(Socket socket) throws IOException {
        _out = new PrintWriter(socket.getOutputStream());
        _dataOut = new BufferedOutputStream(socket.getOutputStream());
    }

    protected void writeError(File redirect, String status) throws IOException {
        // Content-length is the file length taken here, before reading, and the int cast bounds
        // the file size.
        int fileLength = (int) redirect.length();
        String contentMimeType = "text/html";

        byte[] fileData = readFileData(redirect, fileLength);

        // we send HTTP Headers with data to client
        _out.println("HTTP/1.1 " + status);
        _out.println("Server: Download Java HTTP Server from DEVTEAM : 1.0");
        _out.println("Date: " + new Date());
        _out.println("Content-type: " + contentMimeType);
        _out.println("Content-length: " + fileLength);
        _out.println(); // blank line between headers and content, very important !
        _out.flush(); // flush character output stream buffer
        
        _dataOut.write(fileData, 0, fileLength);
        _dataOut.flush();
    }

    protected void writeFilePage(File root, String dest, String sid) throws IOException {
        File file = new File(root, dest);
        // A path such as ../x that resolves outside root is reported as not found, so Handler
        // answers it with the 404 page.
        if (!isInsideRoot(root, file)) {
            throw new FileNotFoundException(dest);
        }
        int fileLength = (int) file.length();

        byte[] fileData = readFileData(file, fileLength);

        // we send HTTP Headers with data to client
        _out.println("HTTP/1.1 200 OK");
        _out.println("Server: Download Java HTTP Server from DEVTEAM : 1.0");
        _out.println("Set-Cookie: " + Constants.SESSION_ID + "=" + sid);
        _out.println("Date: " + new Date());
        _out.println("Content-type: " + getContentType(dest));
        _out.println("Content-length: " + fileLength);
        _out.println(); // blank line between headers and content, very important !
        _out.flush(); // flush character output stream buffer

        _dataOut.write(fileData, 0, fileLength);
        _dataOut.flush();
    }

    protected void writePage(String fileContent, String sid) throws IOException {
        // length in bytes, not characters
        int fileLength = fileContent.getBytes().length;
        byte[] fileData = fileContent.getBytes();

        // we send HTTP Headers with data to client
        _out.println("HTTP/1.1 200 OK");
        _out.println("Server: Download Java HTTP Server from DEVTEAM : 1.0");
        _out.println("Set-Cookie: " + Constants.SESSION_ID + "=" + sid);
        _out.println("Date: " + new Date());
        _out.println("Content-type: text/html");
        _out.println("Content-length: " + fileLength);
        _out.println(); // blank line between headers and content, very important !
        _out.flush(); // flush character output stream buffer

        _dataOut.write(fileData, 0, fileLength);
        _dataOut.flush();
    }

    private boolean isInsideRoot(File root, File file) throws IOException {
        String rootPath = root.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
        return filePath.equals(rootPath) || filePath.startsWith(prefix);
    }

    private byte[] readFileData(File file, int fileLength) throws IOException {
        FileInputStream fileIn = null;
        // Sized from the caller's length, so an empty file yields an empty body.
        byte[] fileData = new byte[fileLength];

        try {
            fileIn = new FileInputStream(file);
            fileIn.read(fileData);
        } finally {
            if (fileIn != null) {
                fileIn.close();
            }
        }

        return fileData;
    }

    private String getContentType(String fileRequested) {
        // Only .htm and .html are sent as HTML; every other name, .css included, is labelled
        // text/plain.
        if (fileRequested.endsWith(".htm") || fileRequested.endsWith(".html")) {
            return "text/html";
        } else {
            return "text/plain";
        }
    }

    protected void fileNotFound(String fileRequested, String fileNotFound) throws IOException {
        // fileNotFound names the 404 page in HTML_ROOT; fileRequested appears only in the log
        // line.
        File file = new File(Handler.HTML_ROOT, fileNotFound);
        int fileLength = (int) file.length();
        String content = "text/html";
        byte[] fileData = readFileData(file, fileLength);

        _out.println("HTTP/1.1 404 File Not Found");
        _out.println("Server: Java HTTP Server from SampleDev : 1.0");
        _out.println("Date: " + new Date());
        _out.println("Content-type: " + content);
        _out.println("Content-length: " + fileLength);
        _out.println(); // blank line between headers and content, very important !
        _out.flush(); // flush character output stream buffer

        _dataOut.write(fileData, 0, fileLength);
        _dataOut.flush();

        PelneDorLogger.getInstance().log(this.getClass(), PelneDorLogger.getInstance().INFOS, "File " + fileRequested + " not found");
    }

    public void redirect(String url) {
        // Only recorded here; Handler reads it after the Action runs and treats a non-empty value
        // as the page of a second Action.
        _redirectUrl = url;
    }

    public String getRedirectUrl() {
        return _redirectUrl;
    }

    //method with pair K=V
    public void setParameter(String param) {
        if (_parameters == null) {
            _parameters = new HashMap<String, Object>();
        }
        String key = param;
        // Splits at the first =, so "a=b=c" gives key a and value b=c; any earlier value of the
        // key is replaced.
        String value = key.substring(key.indexOf("=") + 1, key.length());
        key = key.substring(0, key.indexOf("="));
        _parameters.put(key, value);
    }

    //Add parameter in the list of params
    public void addParameter(String param) {
        if (_parameters == null) {
            _parameters = new HashMap<String, Object>();
        }
        String key = param;
        String value = key.substring(key.indexOf("=") + 1, key.length());
        key = key.substring(0, key.indexOf("="));
        // A second value turns the entry into a list: adding "k=1" then "k=2" stores [1, 2], and a
        // third value is appended to that list.
        if (_parameters.get(key) != null) {// It exists, add it on a list
            ArrayList<String> list = null;
            if (_parameters.get(key) instanceof ArrayList) {
                list = (ArrayList) _parameters.get(key);
            } else {
                list = new ArrayList<String>();
                list.add(_parameters.get(key).toString());
            }
            list.add(value);
            _parameters.put(key, list);
        } else { // explicitly new val
            _parameters.put(key, value);
        }
    }

    //get value
    public String getParameterValue(String name) {
        // A repeated key returns its first value, and an absent key returns null.
        if (_parameters.get(name) instanceof ArrayList) {
            return (String) ((ArrayList) _parameters.get(name)).get(0);
        } else {
            return (String) _parameters.get(name);
        }
    }

    public ArrayList<String> getParameterValueList(String name) {
        // A single String is wrapped in a new list, a stored list is returned itself, and an
        // absent key gives null.
        if (_parameters.get(name) instanceof String) {
            ArrayList<String> list = new ArrayList<String>();
            list.add((String) _parameters.get(name));
            return list;
        } else {
            return (ArrayList) _parameters.get(name);
        }
    }

    public ArrayList<String> getParameterList() {
        ArrayList<String> list = new ArrayList<String>();
        if (_parameters == null) {
            return list;
        }
        // Keys come back in HashMap order, not in the order they were set.
        Iterator<String> iter = _parameters.keySet().iterator();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        return list;
    }
}
