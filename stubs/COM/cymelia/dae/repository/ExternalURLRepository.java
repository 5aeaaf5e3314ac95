// Stand-in for the DAE host: a repository whose members are named by external URLs.
package COM.cymelia.dae.repository;

public interface ExternalURLRepository {
}
