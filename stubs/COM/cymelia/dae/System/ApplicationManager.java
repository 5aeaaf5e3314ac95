// Stand-in for the DAE host: the manager of an application.
package COM.cymelia.dae.System;

public interface ApplicationManager extends Manager {
}
