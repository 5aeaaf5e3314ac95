// Stand-in for the DAE host: a repository collection.
package COM.cymelia.dae.repository;

import java.io.InputStream;
import java.util.Enumeration;

public interface RepositoryCollection extends RepositoryMember {
	Handle uploadDataMember(String filename, RepositoryMemberProperty title, RepositoryMemberProperty description,
		RepositoryMemberProperty[] props, InputStream content, String contentType) throws RepositoryException;

	Enumeration getMembers() throws RepositoryException;
}
