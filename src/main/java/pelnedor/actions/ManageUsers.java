/*
 * Lets a logged-in user list, create, delete and update rows of the USERS table, then always
 * renders the user table and a creation form. The session's profile level gates the changes: below
 * 3 the access-denied flag is set and no change branch runs, but the page is still built. Create
 * and delete build SQL text with quote doubling, while update passes its values as bound
 * parameters.
 */
package pelnedor.actions;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import pelnedor.Action;
import pelnedor.HttpSocketAnswer;
import pelnedor.HttpSocketRequest;
import pelnedor.HttpSocketSessionManager;
import pelnedor.db.DbManager;

/**
 * Used to manage users
 * 
 * This action needs a session
 * 
 * Users with a profile level below 3 are denied access
 * 
 *
 */
public class ManageUsers extends Action {

	@Override
	public boolean manageAction(HttpSocketRequest request, HttpSocketAnswer answer) {

		String action = request.getParameterValue("action");

		// Check if user is allowed to manage users
		int userProfileLevel = HttpSocketSessionManager.getInstance().getSession(request.getSessionId()).getProfileLevel();
		// The page is still rendered after this flag is set, so each change branch below checks
		// the level again on its own.
		if(userProfileLevel < 3) {

			setAccessDenied(true);

		}

		if(userProfileLevel >= 3 && action != null && action.equalsIgnoreCase("create")) {

			String login = URLDecoder.decode(request.getParameterValue("login"));
			String pass = URLDecoder.decode(request.getParameterValue("pass"));
			String level = URLDecoder.decode(request.getParameterValue("level"));
			String comment = URLDecoder.decode(request.getParameterValue("comment"));
			
			
			// Text values are placed inside quotes with single quotes doubled, so O'Neil becomes
			// 'O''Neil'. The level is written unquoted after everything except digits and '-' is
			// stripped, so "4; x" becomes 4.
			String requete = "insert into USERS (USER_ID, PASS, LEVEL, COMMENT) VALUES ( '" + escapeSql(login) + "', '" + escapeSql(pass) + "', " + level.replaceAll("[^0-9-]", "") + ", '" + escapeSql(comment) + "')";
			DbManager.getInstance().executeUPDATE(requete);

		}

		if(userProfileLevel >= 3 && action != null && action.equalsIgnoreCase("delete")) {

			String login = URLDecoder.decode(request.getParameterValue("login"));
			
			// Deletes every row whose USER_ID equals the decoded login, using the same quote
			// doubling as create.
			String requete = "delete from USERS where USER_ID = '" + escapeSql(login) + "'";
			DbManager.getInstance().executeUPDATE(requete);

		}
		
		if(userProfileLevel >= 3 && action != null && action.equalsIgnoreCase("update")) {

			String login = URLDecoder.decode(request.getParameterValue("login"));
			String pass = URLDecoder.decode(request.getParameterValue("pass"));
			String level = URLDecoder.decode(request.getParameterValue("level"));
			String comment = URLDecoder.decode(request.getParameterValue("comment"));

			// The four values bind to the placeholders in order (pass, level, comment, login), so
			// the argument order must match the order of the question marks.
			DbManager.getInstance().executeUPDATE("update USERS set PASS = ?, LEVEL = ?, COMMENT = ? where USER_ID = ?", pass, level, comment, login);

		}

		buildPage(action);


		return true;

	}

	// Doubles single quotes so that a value cannot leave its SQL string literal
	private String escapeSql(String value) {
		return value.replace("'", "''");
	}

	/**
	 * The ampersand is replaced first so that the entities added by the later replacements are not
	 * escaped a second time. A null value is returned as null.
	 */
	private String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Writes the heading and menu, then every USERS row read through SELECT *, then a form that
	 * posts back to this page with action=create.
	 */
	private void buildPage(String action) {

		writeOutPut("<h1>Manage users</h1>");
		
		writeOutPut(Menu.buildMenu());
		
		// Read USERS table in order to display all the users
		ArrayList<String[]> usersList = DbManager.getInstance().executeSELECT("SELECT * FROM USERS");
		String[] user = null;

		writeOutPut("<br/>");
		writeOutPut("<p>");
		writeOutPut("<table border=1>");
		writeOutPut("<tr>");
		writeOutPut("<th width=\"10%\">");
		writeOutPut("USER_ID ");
		writeOutPut("</th><th width=\"15%\">");
		writeOutPut("LAST_CON ");
		writeOutPut("</th><th width=\"15%\">");
		writeOutPut("END_DATE ");
		writeOutPut("</th><th width=\"20%\">");
		writeOutPut("PASS ");
		writeOutPut("</th><th width=\"10%\">");
		writeOutPut("LEVEL ");
		writeOutPut("</th><th width=\"20%\">");
		writeOutPut("COMMENT ");
		writeOutPut("</th><th width=\"10%\">");
		writeOutPut("ACTION ");
		writeOutPut("</th>");
		writeOutPut("</tr>");

		for(int i = 0; i < usersList.size(); i++) {
			user = usersList.get(i);
			
			writeOutPut("<tr>");
			
			String login = user[0];
			writeOutPut("<td>");
			writeOutPut(escapeHtml(login));
			writeOutPut("</td>");

			// Columns from index 1 onward are written in the order SELECT * returns them, so the
			// header cells above must follow the same column order.
			for(int j = 1 ; j < user.length ; j++) {
				writeOutPut("<td>");
				// Column 3 is PASS: the password is not shown
				writeOutPut(j == 3 ? "********" : escapeHtml(user[j]));
				writeOutPut("</td>");
			}
			
			writeOutPut("<td>");
			// The login is URL-encoded for the query string and then HTML-escaped for the
			// attribute. For example, "a b&c" becomes "a+b%26c", which escapeHtml leaves
			// unchanged.
			writeOutPut("<a href=\".\\action.pw?page=ManageUsers&action=delete&login="+ escapeHtml(login == null ? null : URLEncoder.encode(login)) +"\" class=\"button\">Delete profile</a>");
			writeOutPut("</td>");
			writeOutPut("</tr>");

		}

		writeOutPut("</table>");
		writeOutPut("</p>");
		
		// FORM for user creation action
		writeOutPut("<form>");
		// These hidden fields send the form back to ManageUsers with action=create. The form has
		// no action or method, so the browser submits it to the current URL by GET.
		writeOutPut("<input type=\"hidden\" name=\"page\" id=\"ManageUsers\" value=\"ManageUsers\" />");
		writeOutPut("<input type=\"hidden\" name=\"action\" id=\"action\" value=\"create\" />");
		writeOutPut("<table>");
		writeOutPut("<tr>");
		writeOutPut("<td>");
		writeOutPut("<label for=\"login\">Login:</label>");
		writeOutPut("</td>");
		writeOutPut("<td>");
		writeOutPut("<input type=\"text\" size=\"120\" name=\"login\" id=\"login\" value=\"\"/>");
		writeOutPut("</td>");
		writeOutPut("</tr>");
		writeOutPut("<tr>");
		writeOutPut("<td>");
		writeOutPut("<label for=\"pass\">Password:</label>");
		writeOutPut("</td>");
		writeOutPut("<td>");
		writeOutPut("<input type=\"text\" size=\"120\" name=\"pass\" id=\"pass\" value=\"\"/>");
		writeOutPut("</td>");
		writeOutPut("</tr>");
		writeOutPut("<tr>");
		writeOutPut("<td>");
		writeOutPut("<label for=\"level\">Level:</label>");
		writeOutPut("</td>");
		writeOutPut("<td>");
		writeOutPut("<input type=\"text\" size=\"120\" name=\"level\" id=\"level\" value=\"\"/>");
		writeOutPut("</td>");
		writeOutPut("</tr>");
		writeOutPut("<tr>");
		writeOutPut("<td>");
		writeOutPut("<label for=\"comment\">Comment:</label>");
		writeOutPut("</td>");
		writeOutPut("<td>");
		writeOutPut("<input type=\"text\" size=\"120\" name=\"comment\" id=\"comment\" value=\"\"/>");
		writeOutPut("</td>");
		writeOutPut("</tr>");
		writeOutPut("</table>");

		writeOutPut("<input type=\"submit\" value=\"Next\"/>");
		writeOutPut("</form>");

		writeOutPut("<br/>");
		writeOutPut("<br/>");
		writeOutPut("<br/>");

	}

	private void buildPageStop() {
		writeOutPut("<h1>Stopping server</h1>");
	}

}
