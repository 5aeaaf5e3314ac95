// Stand-in for the DAE host: a member (file or collection) of a repository.
package COM.cymelia.dae.repository;

public interface RepositoryMember {
	RepositoryMemberProperty getTitle();

	String getLabelName();

	String getLocation();

	String getOwnerName();

	String getCreationDate();

	String getContentType();

	int getContentLength();
}
