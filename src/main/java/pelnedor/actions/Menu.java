/*
 * Returns one HTML paragraph of four button links, each asking action.pw for a page by name: home,
 * users, logs and properties.
 */
package pelnedor.actions;

/**
 * The menu that every page writes
 * 
 *
 */
public class Menu {

	public static String buildMenu() {
		String menu = "<p>";
		menu += "<a href=\".\\action.pw?page=Accueil\" class=\"button\">Home</a> ";
		menu += "<a href=\".\\action.pw?page=ManageUsers\" class=\"button\">Manage users</a> ";
		menu += "<a href=\".\\action.pw?page=Showlogs\" class=\"button\">Logs/Monitoring</a> ";
		menu += "<a href=\".\\action.pw?page=Showproperties\" class=\"button\">Properties</a>";
		menu += "</p>";
		return menu;
	}

}
