package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.storage.User;
import COM.cymelia.dae.storage.WithTransaction;

class ApplicationOptionsServletClosure5 extends WithTransaction
{
    private final String username;
    private final ApplicationOptionsServlet servlet;
    ApplicationOptionsServletClosure5(ApplicationOptionsServlet servlet, String username) {
        this.servlet = servlet;
        this.username = username;
    }
	public Object Body() {
		return(User.lookupUser(username).getPrettyName());
	}
}
