/*
 * Writes the HTML page confirming that a credential set was deleted. The page has a heading for
 * the user, a localized message naming the deleted label, and a continue button. escapeHtml
 * escapes user-supplied text before it is placed in the page body.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.IO.httpd.TableDataUtilities;
import COM.cymelia.dae.IO.httpd.WithHTTPResponse;
import COM.cymelia.dae.Utilities.I18N;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

class CredentialsDeletedPage extends WithHTTPResponse
{
    private final boolean editingSharedCredentials;
    private final String username;
    private final String userPrettyName;
    private final String label;
    CredentialsDeletedPage(HttpServletResponse response,
        boolean editingSharedCredentials, String username, String userPrettyName, String label) {
        super(response);
        this.editingSharedCredentials = editingSharedCredentials;
        this.username = username;
        this.userPrettyName = userPrettyName;
        this.label = label;
    }
	public Object Body() throws Exception {
		// The title gets the raw username, while the heading and message use escaped values.
		String title = I18N.formatMessage(ApplicationOptionsServlet.getMessage(
			editingSharedCredentials, "InitialTitle"), I18N.getLocale(), username);
		String heading = I18N.formatMessage(ApplicationOptionsServlet.getMessage(
			editingSharedCredentials, "InitialHeading"), I18N.getLocale(), escapeHtml(username),
			escapeHtml(userPrettyName));
		PrintWriter output = beginSHTMLResponse(title);
		output.print("<h1>");
		output.print(heading);
		output.println("</h1>");
		output.println(I18N.formatMessage(ApplicationOptionsServlet.getMessage(editingSharedCredentials,
			"CredentialsDeleted"), I18N.getLocale(), escapeHtml(label)));
		TableDataUtilities.outputContinueButton(output);
		return null;
	}

	/**
	 * Replaces the five HTML-sensitive characters with entities and copies everything else, and
	 * returns null for null. For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return s;
		}
		// The input length is only the starting capacity; the buffer grows as entities lengthen
		// the output.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
