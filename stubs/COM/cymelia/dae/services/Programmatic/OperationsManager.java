// Stand-in for the DAE host: a manager's XML operations, by name (case aside).
package COM.cymelia.dae.services.Programmatic;

import java.util.Hashtable;
import java.util.Locale;

public class OperationsManager {
	private final Hashtable operations = new Hashtable();

	public OperationsManager(BasicProgrammaticManager manager) {
	}

	public void addOperation(Operation operation) {
		operations.put(((BasicOperation) operation).name.toLowerCase(Locale.ROOT), operation);
	}

	public Operation getOperation(String name) {
		return (Operation) operations.get(name.toLowerCase(Locale.ROOT));
	}
}
