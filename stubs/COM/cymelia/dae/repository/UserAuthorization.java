// Stand-in for the DAE host: what identifies the user whose credentials a repository uses.
package COM.cymelia.dae.repository;

public interface UserAuthorization {
}
