// Stand-in for the DAE host: a repository module that documents can be downloaded from.
package COM.cymelia.dae.repository;

public interface Downloadable {
}
