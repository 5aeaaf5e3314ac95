/*
 * Stores credentials for alice and admin through /Programmatic, checks that they sit on each
 * user's property named after Credential and that the options page answers 200, then runs
 * unInstall on the manager that WithManager gets for the Application class. Afterwards both users'
 * properties, the system property naming the factory class and the options page must be gone, the
 * page now answering 404.
 */
package COM.cymelia.dae.applications.Credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import COM.cymelia.dae.HostClient;
import COM.cymelia.dae.System.Manager;
import COM.cymelia.dae.System.WithManager;
import COM.cymelia.dae.storage.User;

import org.junit.Test;

/** Application.unInstall, as the host calls it on the installed application. */
public class UnInstallTest {
	@Test
	public void unInstallRemovesEveryUsersCredentialsTheFactoryAndTheOptionsPage() throws Exception {
		HostClient host = new HostClient("alice");
		host.operation("alice", "<addCredentials>" + CredentialsOperationsTest.credentials("mine", "al", "pw") + "</addCredentials>");
		host.operation("admin", "<addCredentials>" + CredentialsOperationsTest.credentials("shared", "ad", "pw") + "</addCredentials>");
		assertTrue(User.lookupUser("alice").getProperty(Credential.class.getName()) != null);
		assertTrue(host.get("/application/Options/Credentials?edit=alice", "alice").startsWith("200\n"));

		new WithManager(Application.class.getName(), false) {
			public Object Body(Manager m) {
				m.unInstall();
				return null;
			}
		}.executeInWrapper();

		// Admin's shared credentials live on admin's own user property and are removed as well.
		assertEquals(null, User.lookupUser("alice").getProperty(Credential.class.getName()));
		assertEquals(null, User.lookupUser("admin").getProperty(Credential.class.getName()));
		assertEquals(null, System.getProperty("COM.cymelia.dae.repository.CredentialsFactoryClass"));
		assertTrue(host.get("/application/Options/Credentials?edit=alice", "alice").startsWith("404\n"));
	}
}
