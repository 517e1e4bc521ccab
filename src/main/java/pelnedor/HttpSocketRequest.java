/*
 * Parses one HTTP request from a client socket in the constructor. The request line gives the
 * method and the lowercased path, the headers give the body length and the SESSID cookie, and the
 * body and query string become parameters. Any exception while parsing is logged and swallowed, so
 * Handler can receive a request whose fields are still null. Handler later changes the session id
 * and parameters on it for local auto-login and redirects.
 */
package pelnedor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class HttpSocketRequest implements Constants {

    private String _sessionId;
    private String _method;
    private String _fileName;
    /**
     * Same layout as in HttpSocketAnswer; body parameters are added before query-string ones, so
     * for a repeated key they come first in the list.
     */
    private HashMap<String, Object> _parameters;
    private String charParam = "?";
    private String _distantIP;

    public void close() {
    }

    /**
     * Create HttpSocketRequest from the INPUTSTREAM
     *
     * @param socket
     * @throws java.io.IOException
     */
    public HttpSocketRequest(Socket socket) throws IOException {

        BufferedReader in = null;
        String fileRequested = null;
        String getParamList = null;
        _distantIP = ((InetSocketAddress) socket.getRemoteSocketAddress()).getAddress().toString().replace("/", "");

        PelneDorLogger.getInstance().log(this.getClass(), PelneDorLogger.getInstance().FINEST, "Get request from " + _distantIP);
        PelneDorLogger.getInstance().log(this.getClass(), PelneDorLogger.getInstance().FINEST, "Start request Builder");

        try {
            _parameters = new HashMap<String, Object>();
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String line = in.readLine();
            if (line != null && line.length() > 0) {
                StringTokenizer parse = new StringTokenizer(line);
                // Uppercased so Handler's tests against GET, HEAD and POST ignore case.
                _method = parse.nextToken().toUpperCase(); // we get HTTP method of the client
                fileRequested = parse.nextToken();// we get file requested
                StringTokenizer fileName = new StringTokenizer(fileRequested, charParam);
                // Lowercased, so /Action.pw matches /action.pw and files are looked up by
                // lowercase names.
                _fileName = fileName.nextToken().toLowerCase();
                if (fileName.hasMoreTokens()) {
                    getParamList = fileName.nextToken();
                }
            } else {
                // Not a supported method, so Handler answers it with 501.
                _method = "EMPTY";
            }

            int postDataI = -1;
            // Headers end at the first blank line, where the body begins.
            while ((line = in.readLine()) != null && line.length() != 0) {
                String header = line.toLowerCase(); // header names have no case
                if (header.contains("content-length:")) {
                    // 16 is the length of "content-length:" plus one space; the position is found
                    // in the lowercased copy and the value cut from the original line.
                    postDataI = Integer.parseInt(line.substring(header.indexOf("content-length:") + 16, line.length()));
                }

                if (header.contains("cookie:")) {
                    // 8 skips "cookie:" and a space; the id is the text after SESSID= up to the
                    // next semicolon, so "Cookie: a=1; SESSID=abc; b=2" gives abc. A Cookie header
                    // without SESSID= sets the id to null.
                    _sessionId = line.contains(SESSION_ID + "=") ? line.substring(header.indexOf("cookie:") + 8, line.length()) : null;
                    if (_sessionId != null) {
                        _sessionId = _sessionId.substring(_sessionId.indexOf(SESSION_ID) + SESSION_ID.length() + 1);
                        if (_sessionId.indexOf(";") > 0) {
                            _sessionId = _sessionId.substring(0, _sessionId.indexOf(";"));
                        }
                    }
                }
            }

            String postData = "";
            if (postDataI > 0) {
                char[] charArray = new char[postDataI];
                int read;
                // Content-Length counts bytes: read until they have all come
                while (postDataI > 0 && (read = in.read(charArray, 0, postDataI)) > 0) {
                    String chunk = new String(charArray, 0, read);
                    postData += chunk;
                    // Counting re-encoded bytes rather than chars keeps the total in step with
                    // Content-Length; with a UTF-8 default charset, é lowers the count by 2.
                    postDataI -= chunk.getBytes().length;
                }
                // Pairs are split on & and stored as sent, with no URL decoding.
                StringTokenizer params = new StringTokenizer(postData, "&");
                while (params.hasMoreTokens()) {
                    addParameter(params.nextToken());
                }
            }

            if (getParamList != null && getParamList.length() > 0) {
                StringTokenizer params = new StringTokenizer(getParamList, "&");
                while (params.hasMoreTokens()) {
                    addParameter(params.nextToken());
                }
            }
            PelneDorLogger.getInstance().log(this.getClass(), PelneDorLogger.getInstance().FINEST, "End request Builder for " + _sessionId);

        } catch (Exception e) {
            PelneDorLogger.getInstance().log(this.getClass(), PelneDorLogger.getInstance().SEVERE, "Error in building request " + e.getMessage());
        }
    }

    //method with pair K=V
    protected void setParameter(String param) {
        String key = param;
        String value = key.substring(key.indexOf("=") + 1, key.length());
        key = key.substring(0, key.indexOf("="));
        _parameters.put(key, value);
    }

    //Add parameter in the list of params
    protected void addParameter(String param) {
        // A bare name such as "flag" is stored with an empty value, as if "flag=" had been sent.
        String key = param.contains("=") ? param : param + "=";
        String value = key.substring(key.indexOf("=") + 1, key.length());
        key = key.substring(0, key.indexOf("="));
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

    // return method type
    protected String getMethod() {
        return _method;
    }

    // return session id
    public String getSessionId() {
        return _sessionId;
    }

    // set session id
    protected void setSessionId(String sessionId) {
        _sessionId = sessionId;
    }

    //return file requested
    protected String getFileName() {
        return _fileName;
    }

    //get value
    public String getParameterValue(String name) {
        // Handler relies on the null returned for an absent key to detect a missing user, password
        // or page.
        if (_parameters.get(name) instanceof ArrayList) {
            return (String) ((ArrayList) _parameters.get(name)).get(0);
        } else {
            return (String) _parameters.get(name);
        }
    }

    public ArrayList<String> getParameterValueList(String name) {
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
        Iterator<String> iter = _parameters.keySet().iterator();
        while (iter.hasNext()) {
            list.add(iter.next());
        }
        return list;
    }

    public String getDistantIP() {
        return _distantIP;
    }
}
