// Stand-in for the DAE host: a property given twice to an upload.
package COM.cymelia.dae.repository;

public class DuplicatePropertyException extends RepositoryException {
	public DuplicatePropertyException(String message) {
		super(message);
	}
}
