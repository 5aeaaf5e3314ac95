// Stand-in for the DAE host: the capability that the host hands to transported objects.
package COM.cymelia.dae.System;

public class TransportSecurity {
	public static void validate(TransportSecurity capability) {
		if (capability == null) {
			throw new SecurityException("No transport capability");
		}
	}

	public static void validateConstructor(TransportSecurity capability) {
		validate(capability);
	}
}
