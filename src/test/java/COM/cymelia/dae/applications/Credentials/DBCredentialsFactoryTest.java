/*
 * Exercises the credentials factory directly, in this process rather than over HTTP. Each test
 * installs a fresh Application, signs a user in by setting the UserName and User job parameters,
 * and asks CredentialsFactory for the DocuShare repository's factory for a given user. The labels
 * helper flattens an element iterator into labels with their shared flag, so order and sharing are
 * compared as one string. After each test the application is uninstalled and the signed-in user is
 * cleared.
 */
package COM.cymelia.dae.applications.Credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import COM.cymelia.dae.System.JobParameters;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.repository.CredentialsNotFoundException;
import COM.cymelia.dae.storage.User;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/** The rules of the credentials factory that Application.install registers, as the host uses it. */
public class DBCredentialsFactoryTest {
	private static final String REPOSITORY = "COM.cymelia.dae.modules.DocuShare.DocuShareRepository";
	/**
	 * JUnit 4 makes a new test instance for each test method, so each test installs and uninstalls
	 * its own Application.
	 */
	private final Application application = new Application();

	@BeforeClass
	public static void users() {
		// The users are only constructed here; the tests reach them afterwards by name through
		// User.lookupUser.
		new User("carol", "Carol C");
		new User("dave", "Dave D");
	}

	@Before
	public void install() {
		application.install();
	}

	@After
	public void unInstall() {
		application.unInstall();
		// Passing null clears both job parameters, so the next test does not run as this test's
		// user.
		signIn(null);
	}

	/**
	 * The factory checks the requested user against these parameters; when carol is signed in,
	 * asking for dave's factory throws.
	 */
	static void signIn(String name) {
		JobParameters.current().setParameter("UserName", name);
		JobParameters.current().setParameter("User", User.lookupUser(name));
	}

	static Map login(String name, String password) {
		Map m = new HashMap();
		m.put("LOGIN_NAME", name);
		m.put("PASSWORD", password);
		return m;
	}

	private static CredentialsFactory factory(String user) {
		return CredentialsFactory.getCredentialsFactory(REPOSITORY, user);
	}

	private static String labels(Iterator it) {
		StringBuffer sb = new StringBuffer();
		while (it.hasNext()) {
			Element e = (Element) it.next();
			// The shared attribute is appended right after the label: DOM getAttribute gives ""
			// for a missing attribute, so own credentials print as "mine" and admin's shared ones
			// as "everyonetrue".
			sb.append(e.getAttribute("label")).append(e.getAttribute("shared")).append(' ');
		}
		// trim drops the last space, and an empty iterator gives "".
		return sb.toString().trim();
	}

	@Test
	public void addingUnderTheSameKeyReplacesAndDeleteRemoves() {
		signIn("carol");
		factory("carol").add("k1", "work", login("carol", "one"));
		// Adding again under key k1 replaces the earlier entry, so a single label, "office",
		// remains with password "two".
		factory("carol").add("k1", "office", login("carol", "two"));
		assertEquals("office", labels(factory("carol").editableCredentialsElementIterator()));
		assertEquals("two", factory("carol").getCredentials("k1").get("PASSWORD"));
		Credential stored = (Credential) Credential.getCredentials(User.lookupUser("carol"), REPOSITORY).get(0);
		assertTrue(stored.getInfo().contains("value=\"two\""));
		// getInfo gives the parameters as XML holding value="two", while getRawInfo, the stored
		// form, must not contain the password text.
		assertFalse("stored in the clear", stored.getRawInfo().contains("two"));

		factory("carol").delete("k1");
		assertEquals("", labels(factory("carol").editableCredentialsElementIterator()));
	}

	@Test
	public void usableCredentialsAreTheUsersOwnThenAdminsShared() {
		signIn("admin");
		factory("admin").add("shared1", "everyone", login("guest", "g"));
		signIn("carol");
		factory("carol").add("own1", "mine", login("carol", "c"));

		assertEquals("mine everyonetrue", labels(factory("carol").usableCredentialsElementIterator()));
		assertEquals("mine", labels(factory("carol").editableCredentialsElementIterator()));
		// Carol can read admin's shared key through her own factory even though it is absent from
		// her editable list.
		assertEquals("g", factory("carol").getCredentials("shared1").get("PASSWORD"));
	}

	@Test
	public void onlyAdminReachesAnotherUsersCredentials() {
		signIn("dave");
		factory("dave").add("d1", "dave's", login("dave", "d"));
		signIn("carol");
		try {
			// The refusal comes from getting the factory itself, before any of its methods is
			// called.
			factory("dave");
			fail("carol got dave's credentials");
		} catch (RuntimeException e) {
			assertEquals("Only admin can get/change another user's credentials", e.getMessage());
		}
		signIn("admin");
		assertEquals("dave's", labels(factory("dave").editableCredentialsElementIterator()));
	}

	@Test
	public void aDeletedKeyIsNotFound() {
		signIn("carol");
		factory("carol").add("gone", "old", login("carol", "c"));
		factory("carol").delete("gone");
		try {
			factory("carol").getCredentials("gone");
			fail("deleted credentials found");
		} catch (CredentialsNotFoundException e) {
			assertEquals("The credentials of user carol with key gone do not exist any more.", e.getMessage());
		}
	}

	@Test
	public void upgradeKeepsTheKeyOfEqualCredentialsAndNumbersTheLabelOfOthers() {
		signIn("carol");
		String key = factory("carol").upgradeCredentials("server:8080", login("carol", "c"));
		// Upgrading with equal parameters under the same label returns the existing key instead of
		// storing a copy.
		assertEquals(key, factory("carol").upgradeCredentials("server:8080", login("carol", "c")));

		String other = factory("carol").upgradeCredentials("server:8080", login("carol", "new"));
		assertNotEquals(key, other);
		// Different parameters under a taken label are stored under a new key with the label
		// numbered: "server:8080" then "server:8080#1".
		assertEquals("server:8080 server:8080#1", labels(factory("carol").editableCredentialsElementIterator()));
		assertEquals("new", factory("carol").getCredentials(other).get("PASSWORD"));
	}
}
