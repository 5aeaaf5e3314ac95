// Stand-in for the DAE host: a repository of documents.
package COM.cymelia.dae.repository;

public interface Repository {
	Handle getMember(RepositoryParameter[] parameters) throws RepositoryException;

	String getDisplayName();

	String getCollectionParametersForDownloadXML();

	String getCollectionParametersForUploadXML();

	String describeRepository();

	void verifyDataMemberParameters(RepositoryParameter[] parameters) throws InvalidRepositoryParameterException;

	void verifyUploadDataMemberParameters(RepositoryParameter[] parameters) throws InvalidRepositoryParameterException;
}
