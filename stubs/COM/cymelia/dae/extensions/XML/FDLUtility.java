// Stand-in for the DAE host: marks an operation's result as failed.
package COM.cymelia.dae.extensions.XML;

import org.w3c.dom.Element;

public class FDLUtility {
	/** Sets status="failed" on result and appends a report child carrying the message. */
	public static void markFailed(Element result, String message) {
		result.setAttribute("status", "failed");
		XmlHelper.makeSimpleElement(result, "report", message, "status", "failed");
	}
}
