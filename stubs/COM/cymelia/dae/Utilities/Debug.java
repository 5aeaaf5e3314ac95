// Stand-in for the DAE host: the classes whose debugging the host can switch.
package COM.cymelia.dae.Utilities;

import java.util.Vector;

public class Debug {
	private static final Vector debuggableClasses = new Vector();

	public static void addDebuggableClass(Class c) {
		debuggableClasses.add(c);
	}
}
