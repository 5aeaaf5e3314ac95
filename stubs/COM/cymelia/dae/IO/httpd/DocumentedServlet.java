// Stand-in for the DAE host: a servlet that names its help page.
package COM.cymelia.dae.IO.httpd;

public interface DocumentedServlet {
	String getHelpURL();
}
