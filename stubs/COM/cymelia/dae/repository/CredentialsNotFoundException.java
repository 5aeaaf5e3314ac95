// Stand-in for the DAE host: credentials that are not stored.
package COM.cymelia.dae.repository;

public class CredentialsNotFoundException extends RuntimeException {
	public CredentialsNotFoundException(String message) {
		super(message);
	}
}
