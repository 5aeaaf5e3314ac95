// Stand-in for the DAE host: the base of an application; install registers it with the host.
package COM.cymelia.dae.System;

import java.lang.reflect.Field;

public class SimpleApplication {
	public SimpleApplication() {
	}

	public SimpleApplication(TransportSecurity capability) {
		TransportSecurity.validateConstructor(capability);
	}

	public void install() {
		PersistentManagerInterface.register((Manager) this);
	}

	public void unInstall() {
		PersistentManagerInterface.unRegister((Manager) this);
	}

	/** The last part of the application's package name. */
	public String getUniqueServletPath() {
		String packageName = getClass().getPackage().getName();
		return packageName.substring(packageName.lastIndexOf('.') + 1);
	}

	public Object getTransportValue(TransportSecurity capability, Field field) throws IllegalAccessException {
		TransportSecurity.validate(capability);
		field.setAccessible(true);
		return field.get(this);
	}

	public void setTransportValue(TransportSecurity capability, Field field, Object value) throws IllegalAccessException {
		TransportSecurity.validate(capability);
		field.setAccessible(true);
		field.set(this, value);
	}
}
