// Stand-in for the DAE host: a failed login to a repository.
package COM.cymelia.dae.repository;

public class RepositoryAuthenticationException extends RepositoryException {
	public RepositoryAuthenticationException(String message, String logMessage) {
		super(message, logMessage);
	}

	public RepositoryAuthenticationException(String message, String logMessage, boolean wipeCredentials) {
		super(message, logMessage);
	}
}
