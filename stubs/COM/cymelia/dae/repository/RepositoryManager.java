// Stand-in for the DAE host: the manager of a repository module.
package COM.cymelia.dae.repository;

import COM.cymelia.dae.System.Manager;

public interface RepositoryManager extends Manager {
	Repository getRepository();
}
