/*
 * Builds the server's home page, or, when the request's action parameter is "stop" in any letter
 * case, logs a manual stop and writes a short stopping page instead. manageAction returns false
 * only for that stop request and true for every other request.
 */
package pelnedor.actions;

import pelnedor.Action;
import pelnedor.HttpSocketAnswer;
import pelnedor.HttpSocketRequest;
import pelnedor.PelneDorLogger;

/**
 * Action showing the main page of the server
 * 
 *
 */
public class Accueil extends Action {

	@Override
	public boolean manageAction(HttpSocketRequest request, HttpSocketAnswer answer) {

		String action = request.getParameterValue("action");

		// Calling equalsIgnoreCase on the literal means a missing action parameter (null) falls
		// through to the normal page rather than failing.
		if("stop".equalsIgnoreCase(action)) {
			PelneDorLogger.getInstance().log(this.getClass(), 100, "Manual Stop requested");
			buildPageStop();
			return false;
		} else {

			buildPage();
		}
		return true;

	}

	private void buildPage() {

		writeOutPut("<h1>JavaHttp Server</h1>");
		writeOutPut(Menu.buildMenu());

		writeOutPut("<br/>");
		writeOutPut("<br/>");

		writeOutPut("<p><img class=\"fit-picture\"  src=\"./html/img/server.png\" alt=\"PelneDor\"></p>");

		writeOutPut("<br/>");
		writeOutPut("<p><a href=\".\\action.pw?page=Accueil&action=stop\" class=\"button\">FULL STOP !!</a></p>");
		writeOutPut("<br/>");
		writeOutPut("<br/>");
		writeOutPut("<br/>");
	}

	private void buildPageStop() {

		writeOutPut("<h1>Stopping server</h1>");

	}
}
