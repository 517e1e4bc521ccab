/*
 * Renders a monitoring page showing system and process CPU load, JVM memory in megabytes, a form
 * for the log level and a filter, and the newest lines of the server log file, newest first. A
 * logLevel request updates the logger level and the filter before the page is built. The filter is
 * a case-insensitive substring, and "*" shows every line.
 */
package pelnedor.actions;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;

import pelnedor.Action;
import pelnedor.Constants;
import pelnedor.HttpSocketAnswer;
import pelnedor.HttpSocketRequest;
import pelnedor.PelneDorLogger;
import pelnedor.ServerProperties;

/**
 * Used to display the server logs and monitoring information
 * 
 *
 */
public class Showlogs extends Action implements Constants {

	@Override
	public boolean manageAction(HttpSocketRequest request, HttpSocketAnswer answer) {

		String action = request.getParameterValue("action");

		// "*" is the default, and isLogDisplayed treats it as matching every line.
		String filter = "*";
		if("logLevel".equalsIgnoreCase(action)) {

			// Integer.parseInt throws NumberFormatException when logValue is missing or not a
			// whole number.
			int value = Integer.parseInt(request.getParameterValue("logValue"));
			PelneDorLogger.getInstance().setLogLevel(value);

			filter = URLDecoder.decode(request.getParameterValue("filter"));

		}

		// At most the last 1000 lines of the file are considered.
		buildPage(1000, filter);

		return true;

	}

	@SuppressWarnings("resource")
	private void buildPage(int logSize, String filter) {

		// This format shows up to two decimals, so 12.3456 prints as 12.35 and 12.0 prints as 12.
		DecimalFormat df = new DecimalFormat("0.##");

		writeOutPut("<h1>Server Logs/Monitoring</h1>");

		writeOutPut(Menu.buildMenu());

		writeOutPut("<p>CPU Usage: " + df.format(getCPU()) + "%</p>");
		writeOutPut("<p>CPU Usage (HTTP Server): " + df.format(getCPUProcess()) + "%</p>");
		long[] memory = getMemoryMb();
		writeOutPut("<p>Free memory in JVM (Mb): " + memory[0] + "</p>");
		writeOutPut("<p>Max memory in JVM (Mb): " + memory[1] + "</p>");
		writeOutPut("<p>Total memory in JVM (Mb): " + memory[2] + "</p>");

		writeOutPut("<form action=\"action.pw\" method=\"post\">");
		writeOutPut("<input type=\"hidden\" name=\"page\" id=\"page\" value=\"Showlogs\" />");
		writeOutPut("<input type=\"hidden\" name=\"action\" id=\"action\" value=\"logLevel\" />");

		writeOutPut("<br/>");
		writeOutPut("<table border=\"0\">");
		writeOutPut("<tr><td>");
		writeOutPut("<label for=\"logValue\">Log Level:</label>");
		writeOutPut("</td><td>");
		writeOutPut("<input type=\"text\" size=\"90\" name=\"logValue\" id=\"logValue\" value=\"" + PelneDorLogger.getInstance().getLogLevel(logSize) + "\"/>");
		writeOutPut("</td></tr>");
		writeOutPut("<tr><td>");
		writeOutPut("<label for=\"filter\">Filer :</label>");
		writeOutPut("</td><td>");
		writeOutPut("<input type=\"text\" size=\"90\" name=\"filter\" id=\"filter\" value=\"" + escapeHtml(filter) + "\" />");
		writeOutPut("</td></tr>");

		writeOutPut("</table>");

		writeOutPut("<input type=\"submit\" value=\"Apply\"/>");

		writeOutPut("</form>");

		writeOutPut("<p><table border=1>");
		writeOutPut("<tr><td>log</td></tr>");

		// The file is resolved as ./log/<SERVER_LOG_FILE> relative to the process working
		// directory.
		String path =  "." + File.separator + "log"+ File.separator + ServerProperties.getInstance().getProperty(SERVER_LOG_FILE);

		BufferedReader br = null;
		try {

			br = new BufferedReader(new FileReader(new File(path)));
			String line;
			ArrayList<String> lines = new ArrayList<String>();
			// Lecture de chaque ligne du fichier
			line = br.readLine();
			while (line != null) {
				// Mise en place du contenu dans le tableau de stockage
				lines.add(line);
				line = br.readLine();
			}

			// Ecriture du contenu du tableau sur la sortie
			for (int i = lines.size()-1 ; i >= 0 && i>( lines.size()-logSize) ; i--) {
				if(lines.get(i) != null && lines.get(i).length()>0 && isLogDisplayed(lines.get(i), filter)) {
					writeOutPut("<tr><td>" + escapeHtml(lines.get(i)) + "</td></tr>");
				}
			}
		} catch (IOException ex) {
			// When reading fails, the error is logged and the table is still closed below, so the
			// page stays well formed.
			PelneDorLogger.getInstance().log(this.getClass(), PelneDorLogger.getInstance().SEVERE, "Log file cannot be read " + ex);
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
					// ignored
				}

		}
		writeOutPut("</table></p>");

		writeOutPut("<br/>");

	}

	private String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/**
	 * Both sides are upper-cased, so the filter "sev" matches a line containing "SEVERE". Only the
	 * exact string "*" bypasses the substring test.
	 */
	private boolean isLogDisplayed(String log, String filter) {
		if(filter.equals("*")) {
			return true;
		}
		if(log.toUpperCase().contains(filter.toUpperCase())) {
			return true;
		}
		return false;
	}

	private Double getCPU() {
		OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
		// getSystemCpuLoad returns a fraction from 0 to 1, or a negative value when the load is
		// unavailable, so the result is a percentage or negative.
		return osBean.getSystemCpuLoad() * 100;
	}

	private Double getCPUProcess() {
		OperatingSystemMXBean osBean = ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
		return osBean.getProcessCpuLoad() * 100;
	}

	private long[] getMemoryMb() {
		Runtime runtime = Runtime.getRuntime();
		long[] memory = new long[3];
		// Integer division by 1024 twice truncates, so 1,572,864 bytes gives 1. The index order is
		// free, max, total, as buildPage reads it.
		memory[0] = runtime.freeMemory()/1024/1024;
		memory[1] = runtime.maxMemory()/1024/1024;
		memory[2] = runtime.totalMemory()/1024/1024;
		return memory;
	}

}
