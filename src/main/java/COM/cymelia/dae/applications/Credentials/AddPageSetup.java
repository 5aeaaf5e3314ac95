/*
 * Builds the title and heading for the add-credentials page inside a transaction and writes them
 * into the shared table under TITLE and HEADING. It returns the repository found for
 * repositoryName so the caller can use it.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.RFC1866;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.storage.User;
import COM.cymelia.dae.storage.WithTransaction;

import java.util.Hashtable;

class AddPageSetup extends WithTransaction
{
    private final String repositoryName;
    private final boolean editingSharedCredentials;
    private final String username;
    private final Hashtable ht;
    private final ApplicationOptionsServlet servlet;
    AddPageSetup(ApplicationOptionsServlet servlet, String repositoryName,
        boolean editingSharedCredentials, String username, Hashtable ht) {
        this.servlet = servlet;
        this.repositoryName = repositoryName;
        this.editingSharedCredentials = editingSharedCredentials;
        this.username = username;
        this.ht = ht;
    }
	public Object Body() {
		Repository repositoryForThisCredential = servlet.getRepositoryFromName(repositoryName);
		// editingSharedCredentials chooses the message keys. The user name is RFC1866-encoded
		// before substitution, while the repository display name is inserted as returned.
		String title = I18N.formatMessage(ApplicationOptionsServlet.getMessage(
			editingSharedCredentials, "AddTitle"), 
			I18N.getLocale(), repositoryForThisCredential.getDisplayName(), RFC1866.encodeLiteral(username));
		String heading = I18N.formatMessage(ApplicationOptionsServlet.getMessage(
			editingSharedCredentials, "AddHeading"), 
			I18N.getLocale(), repositoryForThisCredential.getDisplayName(), RFC1866.encodeLiteral(username),
			RFC1866.encodeLiteral(User.lookupUser(username).getPrettyName()));
		ht.put("TITLE", title);
		ht.put("HEADING", heading);
		return(repositoryForThisCredential);
	}
}
