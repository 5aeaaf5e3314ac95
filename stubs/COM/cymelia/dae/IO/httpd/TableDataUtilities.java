// Stand-in for the DAE host: the continue button that ends a result page.
package COM.cymelia.dae.IO.httpd;

import java.io.PrintWriter;

public class TableDataUtilities {
	public static void outputContinueButton(PrintWriter output) {
		output.println("<form><input type=\"button\" value=\"Continue\" onclick=\"history.go(-2)\"></form>");
	}
}
