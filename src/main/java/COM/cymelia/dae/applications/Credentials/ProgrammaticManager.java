/*
 * Bundles the six credentials operations under one programmatic manager. The constructor creates
 * an OperationsManager tied to this manager and has each listed operation register with it.
 * Callers then reach the operations through getOperationsManager.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.services.Programmatic.BasicProgrammaticManager;
import COM.cymelia.dae.services.Programmatic.Operation;
import COM.cymelia.dae.services.Programmatic.OperationsManager;

/** Provides programmatic access to the credentials operations.<P>
*/

public class ProgrammaticManager
	  extends BasicProgrammaticManager {

  private static boolean debug = false;

  public static boolean getDebug ()  {
     return debug;
  }

  public static void setDebug (boolean t)  {
     debug = t;
  }

  private OperationsManager opm;
  /**
   * Field initializers run after super() and before the rest of the constructor body, so this
   * array is filled when the registration loop runs.
   */
  private Operation operations[] =
  {

      new Add(),
      new ListEditable(),
      new ListUsable(),
      new GetEditable(),
      new Put(),
      new Delete()
  };

  public ProgrammaticManager() {
    super();
    opm = new OperationsManager(this);

    for (int i = 0; i < operations.length; i++) {
      // In List, GetEditable and Put, register stores opm and adds the operation to it.
      operations[i].register(opm);
    }
  }

  public OperationsManager getOperationsManager() {
    return opm;
  }
  static {
    Debug.addDebuggableClass(ProgrammaticManager.class);
  }
}
// end of COM.cymelia.dae.applications.Credentials.ProgrammaticManager.java
