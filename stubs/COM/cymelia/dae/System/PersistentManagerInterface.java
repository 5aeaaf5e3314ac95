// Stand-in for the DAE host: the registry of installed managers.
package COM.cymelia.dae.System;

import java.util.Enumeration;
import java.util.Vector;

public class PersistentManagerInterface {
	private static final Vector installed = new Vector();

	final Manager manager;

	private PersistentManagerInterface(Manager manager) {
		this.manager = manager;
	}

	static void register(Manager manager) {
		unRegister(manager);
		installed.add(new PersistentManagerInterface(manager));
	}

	static void unRegister(Manager manager) {
		installed.removeIf(pm -> ((PersistentManagerInterface) pm).manager == manager);
	}

	/** The installed managers that are instances of the named class or interface. */
	public static Enumeration findPersistentManagers(String className) {
		Vector found = new Vector();
		try {
			Class managerClass = Class.forName(className);
			for (Object pm : new Vector(installed)) {
				if (managerClass.isInstance(((PersistentManagerInterface) pm).manager)) {
					found.add(pm);
				}
			}
		} catch (ClassNotFoundException e) {
			// no manager of an unknown class is installed
		}
		return found.elements();
	}
}
