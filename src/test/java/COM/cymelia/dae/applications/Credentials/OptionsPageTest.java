/*
 * Drives the Credentials options page over HTTP the way a browser would. GET requests render the
 * list, add and edit pages, and form-encoded POSTs to the page carry an action of add or edit with
 * save, cancel or deleteConfirmed. The key helper finds a credential's key by scraping the edit
 * link that carries its label from the user's list page. The stored helper reads the saved values
 * straight from CredentialsFactory after signing the user in on the test's own job parameters. The
 * user dev<1> checks that names and labels are escaped in the HTML.
 */
package COM.cymelia.dae.applications.Credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import COM.cymelia.dae.HostClient;
import COM.cymelia.dae.System.JobParameters;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.storage.User;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Credentials options page, served by the host at /application/Options/Credentials. */
public class OptionsPageTest {
	static final String R = "COM.cymelia.dae.modules.DocuShare.DocuShareRepository";
	static final String PAGE = "/application/Options/Credentials";
	static HostClient host;

	@BeforeClass
	public static void start() throws Exception {
		// dev<1> has markup characters and no display name, so its heading shows the name twice,
		// escaped each time.
		host = new HostClient("alice:Alice Anders", "dev<1>");
	}

	private static String form(String user, String fields) throws Exception {
		// Each form lists its authentication fields by repeating AUTHENTICATIONFIELD for
		// LOGIN_NAME, PASSWORD and DOMAIN. Nothing here is URL-encoded, so callers pass values
		// that are already form-encoded.
		return host.post(PAGE + "/", user, "application/x-www-form-urlencoded", "repository=" + R + "&user=" + user
			+ "&AUTHENTICATIONFIELD=LOGIN_NAME&AUTHENTICATIONFIELD=PASSWORD&AUTHENTICATIONFIELD=DOMAIN&" + fields);
	}

	private static String save(String user, String label, String password) throws Exception {
		// Saves new credentials with login name al and an empty DOMAIN, as the add page's Save
		// button does.
		return form(user, "action=add&NEW_CREDENTIALS_LABEL=" + label + "&LOGIN_NAME=al&PASSWORD=" + password + "&DOMAIN=&save=Save");
	}

	// the key of the edit link with the label on the user's options page
	private static String key(String user, String label) throws Exception {
		// User and label go into the pattern unquoted, so only names without regex characters are
		// looked up. A missing link gives null, which the delete test relies on.
		Matcher m = Pattern.compile("key=([0-9a-f]+)&user=" + user + "\">" + label + "<").matcher(host.get(PAGE + "?edit=" + user, user));
		return m.find() ? m.group(1) : null;
	}

	private static Map stored(String user, String key) {
		JobParameters.current().setParameter("UserName", user);
		JobParameters.current().setParameter("User", User.lookupUser(user));
		// Signing in first is needed because the factory checks the requested user against the
		// signed-in one.
		return CredentialsFactory.getCredentialsFactory(R, user).getCredentials(key);
	}

	@Test
	public void theInitialPageListsTheRepositoryAndTheUsersCredentials() throws Exception {
		save("alice", "listed", "pw");
		String page = host.get(PAGE + "?edit=alice", "alice");
		assertTrue(page, page.startsWith("200\n"));
		assertTrue(page, page.contains("<h1>Credentials of alice (Alice Anders)</h1>"));
		// The repository row is headed by its short name, DocuShare, and its first item links to
		// the add page with the repository, action=add and the user.
		assertTrue(page, page.contains("<b>DocuShare: </b></th><td><ul><li><a href=\"" + PAGE + "/AddCredential.html?repository=" + R
			+ "&action=add&user=alice\"><i>Add new credentials</i></a></li>"));
		assertTrue(page, key("alice", "listed") != null);
	}

	@Test
	public void aUserNameAndALabelWithMarkupCharactersAreShownAsText() throws Exception {
		// The form-encoded label arrives as R&D <main>, and the list must show it with &, < and >
		// escaped.
		save("alice", "R%26D+%3Cmain%3E", "pw");
		String page = host.get(PAGE + "?edit=alice", "alice");
		assertTrue(page, page.contains("&user=alice\">R&amp;D &lt;main&gt;</a>"));

		String dev = host.get(PAGE + "?edit=dev%3C1%3E", "dev<1>");
		assertTrue(dev, dev.contains("<h1>Credentials of dev&lt;1&gt; (dev&lt;1&gt;)</h1>") && dev.contains("&action=add&user=dev&lt;1&gt;\">"));
		String add = host.get(PAGE + "/AddCredential.html?repository=" + R + "&action=add&user=dev%3C1%3E", "dev<1>");
		// Neither the list page nor the add page for dev<1> may contain the raw name.
		assertFalse(dev + add, (dev + add).contains("<1>"));
	}

	@Test
	public void theAddPageShowsTheAuthenticationFieldsAndSavingStoresThem() throws Exception {
		String page = host.get(PAGE + "/AddCredential.html?repository=" + R + "&action=add&user=alice", "alice");
		assertTrue(page, page.contains("<input type=\"text\" name=\"NEW_CREDENTIALS_LABEL\">"));
		assertTrue(page, page.contains("<input type=\"password\" name=\"PASSWORD\">"
			+ "<input type=\"hidden\" name=\"AUTHENTICATIONFIELD\" value=\"PASSWORD\">"));

		assertTrue(save("alice", "added", "pw1").contains("The credentials added have been saved."));
		assertEquals("pw1", stored("alice", key("alice", "added")).get("PASSWORD"));
	}

	@Test
	public void editingWithTheElidedOrAnEmptyPasswordKeepsTheStoredOne() throws Exception {
		save("alice", "edited", "kept");
		String key = key("alice", "edited");
		String page = host.get(PAGE + "/EditCredential.html?repository=" + R + "&action=edit&key=" + key + "&user=alice", "alice");
		// The edit page shows eight asterisks in place of the stored password and the login name
		// as it is stored.
		assertTrue(page, page.contains("<input type=\"password\" name=\"PASSWORD\" value=\"********\">"));
		assertTrue(page, page.contains("name=\"LOGIN_NAME\" value=\"al\">"));

		form("alice", "action=edit&key=" + key + "&NEW_CREDENTIALS_LABEL=edited2&LOGIN_NAME=al2&PASSWORD=********&DOMAIN=&save=Save");
		// Sending back the eight asterisks keeps "kept", and so does an empty password, while the
		// login name still changes to al3; only a new value such as "changed" replaces the
		// password.
		assertEquals("kept", stored("alice", key).get("PASSWORD"));
		form("alice", "action=edit&key=" + key + "&NEW_CREDENTIALS_LABEL=edited3&LOGIN_NAME=al3&PASSWORD=&DOMAIN=&save=Save");
		assertEquals("kept", stored("alice", key).get("PASSWORD"));
		assertEquals("al3", stored("alice", key).get("LOGIN_NAME"));
		form("alice", "action=edit&key=" + key + "&NEW_CREDENTIALS_LABEL=edited4&LOGIN_NAME=al3&PASSWORD=changed&DOMAIN=&save=Save");
		assertEquals("changed", stored("alice", key).get("PASSWORD"));
	}

	@Test
	public void deleteConfirmedRemovesThemAndCancelReturnsToTheList() throws Exception {
		save("alice", "doomed", "pw");
		String key = key("alice", "doomed");
		String cancelled = form("alice", "action=edit&key=" + key + "&NEW_CREDENTIALS_LABEL=doomed&cancel=Cancel");
		// Cancel answers with the list page, which still contains the key.
		assertTrue(cancelled, cancelled.contains("<h1>Credentials of alice (Alice Anders)</h1>") && cancelled.contains(key));

		String deleted = form("alice", "action=edit&key=" + key + "&NEW_CREDENTIALS_LABEL=doomed&deleteConfirmed=true");
		assertTrue(deleted, deleted.contains("The credentials doomed have been deleted."));
		// After deleteConfirmed=true the edit link is gone, so key gives null.
		assertEquals(null, key("alice", "doomed"));
	}

	@Test
	public void adminsPagesKeepSharedCredentials() throws Exception {
		// Credentials that admin saves are shared: the message says so, and alice then sees them
		// in listUsableCredentials marked shared="true".
		assertTrue(save("admin", "common", "pw").contains("The shared credentials common have been saved."));
		String page = host.get(PAGE + "?edit=admin", "admin");
		assertTrue(page, page.contains("<i>Add new shared credentials</i>"));
		String usable = host.operation("alice", "<listUsableCredentials/>");
		assertTrue(usable, usable.contains("label=\"common\" repository=\"" + R + "\" shared=\"true\""));
	}
}
