// Stand-in for the DAE host: a repository failure: its message is for the user, its log message for the log.
package COM.cymelia.dae.repository;

public class RepositoryException extends RuntimeException {
	private final String logMessage;

	public RepositoryException(String message) {
		this(message, (String) null);
	}

	public RepositoryException(String message, String logMessage) {
		super(message);
		this.logMessage = logMessage;
	}

	public RepositoryException(String message, Throwable cause) {
		this(message, null, cause);
	}

	public RepositoryException(String message, String logMessage, Throwable cause) {
		super(message, cause);
		this.logMessage = logMessage;
	}

	public String toString() {
		return super.toString() + (logMessage == null ? "" : " (" + logMessage + ")");
	}
}
