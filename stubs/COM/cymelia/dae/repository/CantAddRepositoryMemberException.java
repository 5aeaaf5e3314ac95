// Stand-in for the DAE host: a member that could not be added to a repository.
package COM.cymelia.dae.repository;

public class CantAddRepositoryMemberException extends RepositoryException {
	public CantAddRepositoryMemberException(String message, String logMessage) {
		super(message, logMessage);
	}

	public CantAddRepositoryMemberException(String message, Throwable cause) {
		super(message, cause);
	}

	public CantAddRepositoryMemberException(String message, String logMessage, boolean wipeCredentials) {
		super(message, logMessage);
	}
}
