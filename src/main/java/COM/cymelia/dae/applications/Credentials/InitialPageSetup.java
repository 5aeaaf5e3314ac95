/*
 * Prepares the first options page inside a transaction. It stores the localized title and heading
 * in the shared table, then fills the caller's repositories map with the repository of each
 * RepositoryManager found. Each key is the repository's class name, the same name RepositoryByName
 * compares against.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.System.Manager;
import COM.cymelia.dae.System.PersistentManagerInterface;
import COM.cymelia.dae.System.WithManager;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.RFC1866;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.repository.RepositoryManager;
import COM.cymelia.dae.storage.User;
import COM.cymelia.dae.storage.WithTransaction;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

class InitialPageSetup extends WithTransaction
{
    private final String username;
    private final boolean editingSharedCredentials;
    private final Hashtable ht;
    /**
     * The caller supplies this map, and it is filled in place. Entries already present stay unless
     * a repository of the same class replaces them.
     */
    final HashMap repositories;
    InitialPageSetup(String username,
        boolean editingSharedCredentials, Hashtable ht, HashMap repositories) {
        this.username = username;
        this.editingSharedCredentials = editingSharedCredentials;
        this.ht = ht;
        this.repositories = repositories;
    }
	public Object Body() {
		User user = User.lookupUser(username);
		String title = I18N.formatMessage(ApplicationOptionsServlet.getMessage(editingSharedCredentials,
			"InitialTitle"), I18N.getLocale(), RFC1866.encodeLiteral(username));
		String heading = I18N.formatMessage(ApplicationOptionsServlet.getMessage(editingSharedCredentials,
			"InitialHeading"), I18N.getLocale(), RFC1866.encodeLiteral(username),
			RFC1866.encodeLiteral(user.getPrettyName()));
		ht.put("TITLE", title);
		ht.put("HEADING", heading);

		// collect the repository of every RepositoryManager,
		// keyed by the repository's class name
		Enumeration e = PersistentManagerInterface.findPersistentManagers(
			RepositoryManager.class.getName());
		while(e.hasMoreElements()) {
			PersistentManagerInterface pm = (PersistentManagerInterface)e.nextElement();
			// Each manager is entered separately. Two repositories of the same class share a key,
			// so the one found later replaces the earlier one.
			new WithManager(pm, true) {
				public Object Body(Manager m) {
					Repository repository = ((RepositoryManager)m).getRepository();
					repositories.put(repository.getClass().getName(), repository);
					return(null);
				}
			}.executeInWrapper();
		}
		return(null);
	}
}
