// Stand-in for the DAE host: the base of a repository module; install registers it with the host.
package COM.cymelia.dae.repository;

import COM.cymelia.dae.System.SimpleApplication;
import COM.cymelia.dae.System.TransportSecurity;
import COM.cymelia.dae.System.Transportable;

public abstract class AbstractRepositoryManager extends SimpleApplication implements RepositoryManager, Transportable {
	protected boolean defaultPreferredRepository;

	/** The URL of a documentation file kept in the package of the class. */
	public static String documentationURL(Class c, String fileName) {
		return "/" + c.getPackage().getName().replace('.', '/') + "/" + fileName;
	}
}
