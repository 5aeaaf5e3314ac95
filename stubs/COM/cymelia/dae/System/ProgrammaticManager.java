// Stand-in for the DAE host: the XML operations of a manager.
package COM.cymelia.dae.System;

import COM.cymelia.dae.services.Programmatic.OperationsManager;

public interface ProgrammaticManager {
	OperationsManager getOperationsManager();
}
