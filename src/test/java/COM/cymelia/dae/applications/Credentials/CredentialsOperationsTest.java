/*
 * Checks the credentials operations end to end by posting XML operation elements to the host's
 * /Programmatic route, as alice, bob or admin, through one HostClient started for the whole class.
 * The helpers build a credentials element, add credentials and pull the new key out of the answer,
 * or wrap a key in an operation element. All tests share the one host, so each test adds
 * credentials under its own label and looks only for those. Every answer is read as the status
 * code, a newline, then the XML body.
 */
package COM.cymelia.dae.applications.Credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import COM.cymelia.dae.HostClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** The six XML operations, posted to the host's /Programmatic route as signed-in users. */
public class CredentialsOperationsTest {
	/**
	 * Every credentials element names this repository class, and the answers echo it back in their
	 * repository attribute.
	 */
	static final String R = "COM.cymelia.dae.modules.DocuShare.DocuShareRepository";
	/**
	 * The host is never stopped in this class, so credentials added by one test are still stored
	 * when later tests run.
	 */
	static HostClient host;

	@BeforeClass
	public static void start() throws Exception {
		// Text after the colon is the user's display name, as the options page heading shows for
		// alice; bob is given none.
		host = new HostClient("alice:Alice Anders", "bob");
	}

	/**
	 * Values are concatenated without escaping, so callers pass only plain text without quotes or
	 * markup.
	 */
	static String credentials(String label, String login, String password) {
		return "<credentials label=\"" + label + "\" repository=\"" + R + "\">"
			+ "<parameter name=\"LOGIN_NAME\" value=\"" + login + "\"/>"
			+ "<parameter name=\"PASSWORD\" value=\"" + password + "\"/></credentials>";
	}

	static String add(String user, String label, String login, String password) throws Exception {
		String answer = host.operation(user, "<addCredentials>" + credentials(label, login, password) + "</addCredentials>");
		// The first key attribute made of hex digits in the answer is taken as the new key;
		// asserting with the answer as the message shows the whole reply when it has none.
		Matcher m = Pattern.compile("key=\"([0-9a-f]+)\"").matcher(answer);
		assertTrue(answer, m.find());
		return m.group(1);
	}

	/**
	 * Builds an element that names credentials only by key and repository, the form that the get,
	 * put-check and delete operations read.
	 */
	private static String keyed(String operation, String key) {
		return "<" + operation + "><credentials key=\"" + key + "\" repository=\"" + R + "\"/></" + operation + ">";
	}

	@Test
	public void addCredentialsAnswersTheNewKey() throws Exception {
		String answer = host.operation("alice", "<addCredentials>" + credentials("add", "al", "pw") + "</addCredentials>");
		// The whole answer must match: status 200, then one succeeded report holding a credentials
		// element whose key is exactly 32 hex digits; the trailing \s* allows whitespace after the
		// body.
		assertTrue(answer, answer.matches("(?s)200\n<addCredentials status=\"succeeded\"><report status=\"succeeded\">"
			+ "<credentials key=\"[0-9a-f]{32}\"/></report></addCredentials>\\s*"));
	}

	@Test
	public void listEditableCredentialsListsTheUsersOwn() throws Exception {
		String key = add("alice", "listed", "al", "pw");
		String answer = host.operation("alice", "<listEditableCredentials><credentials repository=\"" + R + "\"/></listEditableCredentials>");
		assertTrue(answer, answer.contains("<credentials key=\"" + key + "\" label=\"listed\" repository=\"" + R + "\"/>"));
		assertTrue(answer, answer.contains("status=\"succeeded\""));
	}

	@Test
	public void listUsableCredentialsGivesTheUsersOwnThenAdminsShared() throws Exception {
		String shared = add("admin", "for everyone", "guest", "g");
		String own = add("bob", "bob's", "bob", "b");
		String answer = host.operation("bob", "<listUsableCredentials/>");
		// The index of an own entry can never be 0, because every answer starts with the status
		// line, so ownAt > 0 also means it was found.
		int ownAt = answer.indexOf("key=\"" + own + "\" label=\"bob's\"");
		int sharedAt = answer.indexOf("key=\"" + shared + "\" label=\"for everyone\" repository=\"" + R + "\" shared=\"true\"");
		// sharedAt > ownAt pins the order: bob's own credentials come before the ones admin added,
		// and only admin's carry shared="true".
		assertTrue(answer, ownAt > 0 && sharedAt > ownAt);
	}

	@Test
	public void getEditableCredentialsLeavesOutThePassword() throws Exception {
		String key = add("alice", "got", "al", "secret");
		String answer = host.operation("alice", keyed("getEditableCredentials", key));
		// The label and login name come back, but PASSWORD is present with an empty value.
		assertTrue(answer, answer.contains("<credentials key=\"" + key + "\" label=\"got\">"
			+ "<parameter name=\"LOGIN_NAME\" value=\"al\"/><parameter name=\"PASSWORD\" value=\"\"/>"));
	}

	@Test
	public void putCredentialsReplacesThem() throws Exception {
		String key = add("alice", "before", "al", "pw");
		String put = host.operation("alice", "<putCredentials>"
			+ credentials("after", "al2", "pw2").replace("<credentials ", "<credentials key=\"" + key + "\" ") + "</putCredentials>");
		assertTrue(put, put.contains("<putCredentials status=\"succeeded\">"));
		String answer = host.operation("alice", keyed("getEditableCredentials", key));
		assertTrue(answer, answer.contains("label=\"after\"><parameter name=\"LOGIN_NAME\" value=\"al2\"/>"));
	}

	@Test
	public void deleteCredentialsRemovesThem() throws Exception {
		String key = add("alice", "deleted", "al", "pw");
		String answer = host.operation("alice", keyed("deleteCredentials", key));
		assertTrue(answer, answer.contains("<deleteCredentials status=\"succeeded\">"));
		// Listing with no repository attribute must also leave the deleted key out.
		assertTrue(host.operation("alice", "<listEditableCredentials/>").indexOf(key) < 0);
	}

	@Test
	public void aMissingAttributeOrAnUnknownKeyAnswersFailedWithItsReport() throws Exception {
		// A failure still answers status 200; the reason is in a failed report inside the body,
		// and trim drops the trailing whitespace.
		assertEquals("200\n<addCredentials status=\"failed\"><report status=\"failed\">label was invalid or missing</report></addCredentials>",
			host.operation("alice", "<addCredentials>" + credentials("", "al", "pw") + "</addCredentials>").trim());
		assertEquals("200\n<deleteCredentials status=\"failed\"><report status=\"failed\">key was invalid or missing</report></deleteCredentials>",
			host.operation("alice", keyed("deleteCredentials", "")).trim());
		// Only delete adds "(or not editable)" to its not-found message; put and get say just "not
		// found", and these exact texts are pinned.
		assertEquals("200\n<deleteCredentials status=\"failed\"><report status=\"failed\">Credentials with key: nope not found (or not editable)</report></deleteCredentials>",
			host.operation("alice", keyed("deleteCredentials", "nope")).trim());
		assertEquals("200\n<putCredentials status=\"failed\"><report status=\"failed\">Credentials with key: nope not found</report></putCredentials>",
			host.operation("alice", "<putCredentials>" + credentials("x", "al", "pw").replace("<credentials ", "<credentials key=\"nope\" ")
				+ "</putCredentials>").trim());
		assertEquals("200\n<getEditableCredentials status=\"failed\"><report status=\"failed\">Credentials with key: nope not found</report></getEditableCredentials>",
			host.operation("alice", keyed("getEditableCredentials", "nope")).trim());
	}

	@Test
	public void aUserCannotReadOrChangeAnotherUsersCredentialsButAdminCan() throws Exception {
		String key = add("alice", "private", "al", "pw");
		// Reaching another user's credentials is not a failed report but a 500 answer with plain
		// text.
		String refused = "500\nOnly admin can get/change another user's credentials";
		assertEquals(refused, host.operation("bob", "<listEditableCredentials username=\"alice\"/>").trim());
		assertEquals(refused, host.operation("bob", keyed("deleteCredentials", key)
			.replace("<deleteCredentials>", "<deleteCredentials username=\"alice\">")).trim());
		// The username attribute selects whose credentials are meant; for admin it works for both
		// list and get.
		assertTrue(host.operation("admin", "<listEditableCredentials username=\"alice\"/>").contains(key));
		assertTrue(host.operation("admin", "<getEditableCredentials username=\"alice\"><credentials key=\"" + key
			+ "\" repository=\"" + R + "\"/></getEditableCredentials>").contains("label=\"private\""));
	}
}
