/*
 * Builds the title and heading for the edit-credentials page inside a transaction and stores them
 * in the shared table under TITLE and HEADING. It returns the repository looked up by name for the
 * caller.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.RFC1866;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.storage.User;
import COM.cymelia.dae.storage.WithTransaction;

import java.util.Hashtable;

class EditPageSetup extends WithTransaction
{
    private final String username;
    private final String repositoryName;
    private final boolean editingSharedCredentials;
    private final Hashtable ht;
    private final ApplicationOptionsServlet servlet;
    EditPageSetup(ApplicationOptionsServlet servlet, String username, String repositoryName,
        boolean editingSharedCredentials, Hashtable ht) {
        this.servlet = servlet;
        this.username = username;
        this.repositoryName = repositoryName;
        this.editingSharedCredentials = editingSharedCredentials;
        this.ht = ht;
    }
	public Object Body() {
		// The user is looked up once and used by both messages, so username must name an existing
		// user.
		User user = User.lookupUser(username);
		Repository r = servlet.getRepositoryFromName(repositoryName);
		// Unlike the add page, the title carries the encoded pretty name rather than the user
		// name. The repository display name is inserted unencoded.
		String title = I18N.formatMessage(ApplicationOptionsServlet.getMessage(
			editingSharedCredentials, "EditTitle"),
			I18N.getLocale(), r.getDisplayName(), RFC1866.encodeLiteral(user.getPrettyName()));
		String heading = I18N.formatMessage(ApplicationOptionsServlet.getMessage(
			editingSharedCredentials, "EditHeading"),
			I18N.getLocale(), r.getDisplayName(), RFC1866.encodeLiteral(username),
			RFC1866.encodeLiteral(user.getPrettyName()));
		ht.put("TITLE", title);
		ht.put("HEADING", heading);
		return(r);
	}
}
