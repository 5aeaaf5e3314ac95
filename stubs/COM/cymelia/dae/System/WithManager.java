// Stand-in for the DAE host: runs its Body with an installed manager.
package COM.cymelia.dae.System;

import java.util.Enumeration;

public abstract class WithManager {
	private final Manager manager;

	public WithManager(PersistentManagerInterface pm, boolean readOnly) {
		manager = pm.manager;
	}

	/** Uses the first installed manager of the named class. */
	public WithManager(String managerClassName, boolean readOnly) {
		Enumeration e = PersistentManagerInterface.findPersistentManagers(managerClassName);
		manager = e.hasMoreElements() ? ((PersistentManagerInterface) e.nextElement()).manager : null;
	}

	public abstract Object Body(Manager m);

	public Object executeInWrapper() {
		return Body(manager);
	}
}
