/*
 * Renders a two-column HTML table with each key of ServerProperties and its value, below the
 * shared menu.
 */
package pelnedor.actions;

import java.util.Enumeration;

import pelnedor.Action;
import pelnedor.HttpSocketAnswer;
import pelnedor.HttpSocketRequest;
import pelnedor.ServerProperties;

/**
 * Used to display the value of properties
 * 
 *
 */
public class Showproperties extends Action {

	@Override
	public boolean manageAction(HttpSocketRequest request, HttpSocketAnswer answer) {

		buildPage();

		return true;

	}

	private void buildPage() {

		writeOutPut("<h1>Liste des properties</h1>");

		writeOutPut(Menu.buildMenu());

		writeOutPut("<p><table border=1><tr>");
		writeOutPut("<td>Key</td>");
		writeOutPut("<td>Value</td>");

		@SuppressWarnings("rawtypes")
		Enumeration enume = ServerProperties.getInstance().keys();
		while(enume.hasMoreElements()) {
			// Each key is cast to String and its value is read again through getProperty.
			String key = (String) enume.nextElement();
			String value = ServerProperties.getInstance().getProperty(key);
			writeOutPut("<tr>");

			// Two non-breaking spaces follow each cell's text to pad it from the border.
			writeOutPut("<td>"+ key + "&nbsp;&nbsp;"+"</td><td>"+ value+ "&nbsp;&nbsp;"+"</td>");

			writeOutPut("</tr>");
		}

		writeOutPut("</table></p>");

		writeOutPut("<br/>");

	}

}
