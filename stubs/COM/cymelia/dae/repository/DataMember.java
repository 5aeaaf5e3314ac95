// Stand-in for the DAE host: a repository member with content.
package COM.cymelia.dae.repository;

import java.io.IOException;
import java.io.InputStream;

public interface DataMember extends RepositoryMember {
	String getFileName();

	InputStream getContentStream() throws RepositoryException, IOException;
}
