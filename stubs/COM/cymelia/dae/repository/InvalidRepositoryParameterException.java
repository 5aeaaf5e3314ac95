// Stand-in for the DAE host: a repository parameter that is missing or wrong.
package COM.cymelia.dae.repository;

public class InvalidRepositoryParameterException extends RepositoryException {
	public InvalidRepositoryParameterException(String message) {
		super(message);
	}

	public InvalidRepositoryParameterException(String message, String logMessage) {
		super(message, logMessage);
	}

	public InvalidRepositoryParameterException(String message, Throwable cause) {
		super(message, cause);
	}
}
