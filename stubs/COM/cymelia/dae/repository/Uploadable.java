// Stand-in for the DAE host: a repository module that documents can be uploaded to.
package COM.cymelia.dae.repository;

public interface Uploadable {
	String getUploadPrecis();
}
