package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.storage.User;
import COM.cymelia.dae.storage.WithTransaction;

class ApplicationOptionsServletClosure9 extends WithTransaction
{
    private final String username;
    private final ApplicationOptionsServlet servlet;
    ApplicationOptionsServletClosure9(ApplicationOptionsServlet servlet, String username) {
        this.servlet = servlet;
        this.username = username;
    }
	public Object Body() {
		return(User.lookupUser(username).getPrettyName());
	}
}
