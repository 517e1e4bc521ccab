/*
 * Holds the output of a request handler and turns it into either a full HTML page or a bare API
 * reply. A subclass fills the body through setBody or writeOutPut inside manageAction, and may set
 * the auto-refresh and access-denied flags. Handler then reads getPage, which wraps the body in a
 * head, body tag and footer, or getApiFeedback, which returns the body as is.
 */
package pelnedor;

public abstract class Action implements Constants {

    /**
     * Starts empty so writeOutPut can append without a null check.
     */
    private String _body = "";
    private int _autoRefresh = 0;
    private boolean _accessDenied = false;

    public String getHtmlHeader(HttpSocketSession session) {
        String header = "";
        header += "\n<html>";
        header += "\n<head>";
        header += "\n<title> " + ServerProperties.getInstance().getProperty(Constants.SERVER_TITLE) + "</title>";
        // The refresh meta tag is written only for a positive interval; the default 0 or a
        // negative value leaves the page static.
        if (_autoRefresh > 0) {
            header += "\n<meta http-equiv=\"refresh\" content=\"" + _autoRefresh + "\">";
        }
        header += "\n<meta charset=\"UTF-8\">";
        header += "\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">";
        header += "\n<link href=\".\\html\\style.css\" rel=\"stylesheet\">";
        header += "\n</head>\n";

        return header;
    }

    public String getHtmlFooter(HttpSocketSession session) {
        String footer = "\n</html>\n";
        footer += "                        ";

        return footer;
    }

    public String getPage(HttpSocketSession session) {
        String body = this.getHtmlHeader(session);
        body += "<body>";
        body += _body;
        // Handler calls getPage only with a session it has just checked for null, so the user and
        // profile line follows the subclass body on every page.
        body += "Connectd with: " + session.getUsername() + ", With profile level: " + session.getProfileLevel();
        body += "\n</body>\n";
        body += this.getHtmlFooter(session);

        return body;
    }

    public String getApiFeedback() {
        return _body;
    }

    protected void setBody(String body) {
        _body = body;
    }

    protected void writeOutPut(String text) {
        // Each call adds a newline, so writeOutPut("a") then writeOutPut("b") leaves "a\nb\n" in
        // the body.
        _body += text + "\n";
    }

    protected void setAutoRefresh(int _autoRefresh) {
        this._autoRefresh = _autoRefresh;
    }

    protected boolean isAutoRefresh() {
        return _autoRefresh > 0;
    }

    protected void setAccessDenied(boolean accessDenied) {
        _accessDenied = accessDenied;
    }

    protected boolean getAccessDenied() {
        return _accessDenied;
    }

    /**
     * Handler picks its branch from the result and getAccessDenied: true with no denial sends the
     * page or follows the answer's redirect, and a denial sends the 403 page.
     */
    protected abstract boolean manageAction(HttpSocketRequest request, HttpSocketAnswer answer);

    protected String formatMessagesForWebPage(StringBuffer strb) {
        // For example "a\n\tb" becomes "a<br/>&#9;b"; no other characters are changed.
        String result = strb.toString().replace("\n", "<br/>");
        result = result.replace("\t", "&#9;");

        return result;
    }
}
