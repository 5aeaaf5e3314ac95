// Stand-in for the DAE host: a handle that carries its own credentials.
package COM.cymelia.dae.repository;

public interface Credentials {
	RepositoryParameter[] getRepositoryParameters();
}
