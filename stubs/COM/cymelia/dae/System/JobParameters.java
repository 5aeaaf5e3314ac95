// Stand-in for the DAE host: the parameters of the job (request) running on this thread.
package COM.cymelia.dae.System;

import java.util.Hashtable;

public class JobParameters {
	private static final ThreadLocal current = ThreadLocal.withInitial(JobParameters::new);

	private final Hashtable parameters = new Hashtable();

	public static JobParameters current() {
		return (JobParameters) current.get();
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	/** Sets the parameter; a null value removes it. */
	public void setParameter(String name, Object value) {
		if (value == null) {
			parameters.remove(name);
		} else {
			parameters.put(name, value);
		}
	}
}
