// Stand-in for the DAE host: the host's log, written to standard error.
package COM.cymelia.dae.Utilities;

import java.util.Date;

public class Log {
	public static void logDebugMessage(String message) {
		log("DEBUG", message);
	}

	public static void logProgress(String message) {
		log("INFO", message);
	}

	public static void logWarning(String message) {
		log("WARNING", message);
	}

	public static void logException(Throwable t, String message) {
		log("EXCEPTION", message + ": " + t);
	}

	public static Date logTraceTime(Date start, String message) {
		Date now = new Date();
		log("TIME", message + " " + (now.getTime() - start.getTime()) + " ms");
		return now;
	}

	private static void log(String level, String message) {
		System.err.println(level + " " + message);
	}
}
