// Stand-in for the DAE host: access to the stored entities.
package COM.cymelia.dae.storage;

import java.util.Collections;
import java.util.Iterator;

public class FlowPortEntityProxy {
	/** The stored entities of a class; the host stores users. */
	public static Iterator getObjects(Class c) {
		return c == User.class ? User.allUsers() : Collections.emptyIterator();
	}

	/** The entity as the current transaction sees it: memory has one view. */
	public static Object getEntityInContext(Object entity) {
		return entity;
	}
}
