// Stand-in for the DAE host: a named system parameter, also set as the Java system property.
package COM.cymelia.dae.System;

import java.util.Hashtable;

public class SystemParameter {
	private static final Hashtable parameters = new Hashtable();

	private final String name;

	private SystemParameter(String name) {
		this.name = name;
	}

	public static SystemParameter register(String name, String value, boolean userVisible, Object owner, boolean editable) {
		SystemParameter parameter = new SystemParameter(name);
		parameters.put(name, parameter);
		System.setProperty(name, value);
		return parameter;
	}

	public static SystemParameter getSystemParameter(String name) {
		return (SystemParameter) parameters.get(name);
	}

	public void destroy() {
		parameters.remove(name);
		System.clearProperty(name);
	}
}
