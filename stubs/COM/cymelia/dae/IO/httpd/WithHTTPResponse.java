// Stand-in for the DAE host: writes an HTML response page around the Body.
package COM.cymelia.dae.IO.httpd;

import COM.cymelia.dae.Utilities.ExceptionWrapper;
import COM.cymelia.dae.Utilities.RFC1866;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public abstract class WithHTTPResponse {
	private final HttpServletResponse response;
	private PrintWriter output;

	public WithHTTPResponse(HttpServletResponse response) {
		this.response = response;
	}

	public abstract Object Body() throws Exception;

	/** Begins the page; the title is text, which the page encodes. */
	public PrintWriter beginSHTMLResponse(String title) throws Exception {
		response.setContentType("text/html; charset=UTF-8");
		output = response.getWriter();
		output.println("<html><head><title>" + RFC1866.encodeLiteral(title) + "</title></head><body>");
		return output;
	}

	public Object executeResponse() {
		try {
			Object value = Body();
			if (output != null) {
				output.println("</body></html>");
				output.flush();
			}
			return value;
		} catch (Exception e) {
			ExceptionWrapper.hurl(e);
			return null;
		}
	}
}
