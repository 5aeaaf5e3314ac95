// Stand-in for the DAE host: an object whose fields the host transports between processes.
package COM.cymelia.dae.System;

import java.lang.reflect.Field;

public interface Transportable {
	Object getTransportValue(TransportSecurity capability, Field field) throws IllegalAccessException;

	void setTransportValue(TransportSecurity capability, Field field, Object value) throws IllegalAccessException;
}
