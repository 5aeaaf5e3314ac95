/*
 * Checks one repository manager: Body returns that manager's repository when its class name equals
 * repositoryName, and null otherwise. Finding a repository among several managers therefore takes
 * one run per manager until a result is non-null. repositoryName must be non-null.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.System.Manager;
import COM.cymelia.dae.System.PersistentManagerInterface;
import COM.cymelia.dae.System.WithManager;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.repository.RepositoryManager;

class RepositoryByName extends WithManager
{
    private final String repositoryName;
    RepositoryByName(PersistentManagerInterface pm, boolean flag,
        String repositoryName) {
        super(pm, flag);
        this.repositoryName = repositoryName;
    }
	public Object Body(Manager m) {
		Repository r = ((RepositoryManager)m).getRepository();
		if (repositoryName.equals(r.getClass().getName())) {
			return r;
		}

		return null;
	}
}
