// Stand-in for the DAE host: rethrows an exception, wrapping a checked one.
package COM.cymelia.dae.Utilities;

public class ExceptionWrapper {
	public static void hurl(Throwable t) {
		hurl(t, t.getMessage());
	}

	public static void hurl(Throwable t, String message) {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		throw new RuntimeException(message, t);
	}
}
