// Stand-in for the DAE host: a handle whose credentials can be upgraded for a user.
package COM.cymelia.dae.repository;

public interface CredentialsUpgradeable {
	Handle upgradeCredentials(String userName);
}
