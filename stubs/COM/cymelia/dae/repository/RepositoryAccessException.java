// Stand-in for the DAE host: a failed access to a repository.
package COM.cymelia.dae.repository;

public class RepositoryAccessException extends RepositoryException {
	public RepositoryAccessException(String message) {
		super(message);
	}

	public RepositoryAccessException(String message, String logMessage) {
		super(message, logMessage);
	}

	public RepositoryAccessException(String message, String logMessage, Throwable cause) {
		super(message, logMessage, cause);
	}
}
