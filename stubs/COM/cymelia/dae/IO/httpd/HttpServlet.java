// Stand-in for the DAE host: the host's servlet base, serving page templates from the classpath.
package COM.cymelia.dae.IO.httpd;

import COM.cymelia.dae.Utilities.ExceptionWrapper;
import COM.cymelia.dae.Utilities.I18N;

import java.io.IOException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpServlet extends javax.servlet.http.HttpServlet {
	/**
	 * Writes the resource at resourcePath with every open KEY close field replaced by the
	 * value of KEY in values; a field whose key has no value is left as it is.
	 */
	protected void serveUp(HttpServletRequest req, String resourcePath, HttpServletResponse res, String contentType,
		char open, char close, Hashtable values, boolean flag) {
		String template = I18N.getLocalizedResourceAsString(resourcePath);
		StringBuffer page = new StringBuffer();
		int from = 0;
		int start;
		while ((start = template.indexOf(open, from)) >= 0) {
			int end = template.indexOf(close, start + 1);
			Object value = end < 0 ? null : values.get(template.substring(start + 1, end));
			if (value == null) {
				page.append(template, from, start + 1);
				from = start + 1;
			} else {
				page.append(template, from, start).append(value);
				from = end + 1;
			}
		}
		page.append(template.substring(from));
		try {
			res.setContentType(contentType + "; charset=UTF-8");
			res.getWriter().print(page);
		} catch (IOException e) {
			ExceptionWrapper.hurl(e);
		}
	}
}
