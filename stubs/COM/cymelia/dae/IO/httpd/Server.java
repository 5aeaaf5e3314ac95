// Stand-in for the DAE host: the servlets installed in the host's web server, by URL.
package COM.cymelia.dae.IO.httpd;

import java.util.Hashtable;

public class Server {
	private static final Hashtable servlets = new Hashtable();

	public static void installServlet(String url, String servletClassName) {
		try {
			servlets.put(url, Class.forName(servletClassName).getConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("Cannot install servlet " + servletClassName, e);
		}
	}

	public static void unInstallServlet(String url) {
		servlets.remove(url);
	}

	/** Returns the servlet installed at the path or at the nearest URL above it, or null. */
	public static javax.servlet.http.HttpServlet servletFor(String path) {
		for (String url = path; url.length() > 0; url = url.substring(0, url.lastIndexOf('/'))) {
			javax.servlet.http.HttpServlet servlet = (javax.servlet.http.HttpServlet) servlets.get(url);
			if (servlet != null) {
				return servlet;
			}
		}
		return null;
	}
}
