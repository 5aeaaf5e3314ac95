// Stand-in for the DAE host: a handle on a repository member.
package COM.cymelia.dae.repository;

public interface Handle {
	RepositoryMember download();
}
