// Stand-in for the DAE host: a manager offering XML operations.
package COM.cymelia.dae.System;

public interface ProgrammaticManagerFactory {
	ProgrammaticManager createProgrammaticManager();
}
