// Stand-in for the DAE host: the base of a manager's XML operations.
package COM.cymelia.dae.services.Programmatic;

import COM.cymelia.dae.System.ProgrammaticManager;

public abstract class BasicProgrammaticManager implements ProgrammaticManager {
}
