/*
 * Runs DocuShare jobs through the host's /Repository route against a DocuShareServer started on a
 * free port before each test and stopped after it. GET with MEMBER_URL lists a collection or
 * downloads a document, and POST with a multipart form uploads into the home collection. The login
 * comes from LOGIN_NAME, PASSWORD and DOMAIN parameters, from a stored credentials key in
 * authentication, or from an AmberUser cookie in OLD_COOKIES. The last tests rebuild a
 * DocuShareHandle the way the host's transport does and upgrade it into stored credentials. The
 * host is shared by the class, so credentials stored in one test remain for later ones.
 */
package COM.cymelia.dae.modules.DocuShare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import COM.cymelia.dae.HostClient;
import COM.cymelia.dae.System.JobParameters;
import COM.cymelia.dae.System.TransportSecurity;
import COM.cymelia.dae.System.Transportable;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.repository.Handle;
import COM.cymelia.dae.repository.RepositoryCollection;
import COM.cymelia.dae.repository.RepositoryMemberProperty;
import COM.cymelia.dae.storage.User;

import docushare.DocuShareServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The DocuShare jobs, through the host's /Repository route, against a DocuShare stand-in of their own. */
public class DocuShareJobsTest {
	static final String R = "COM.cymelia.dae.modules.DocuShare.DocuShareRepository";
	/**
	 * Query parameters for alice's DocuShare login, matching the "alice:apw" entry that each
	 * server is started with.
	 */
	static final String ALICE = "LOGIN_NAME=alice&PASSWORD=apw";
	static HostClient host;
	DocuShareServer ds;
	String home;

	@BeforeClass
	public static void startHost() throws Exception {
		host = new HostClient("alice", "bob");
	}

	@Before
	public void startDocuShare() throws Exception {
		// Users are name:password with an optional domain, so bob must also send DOMAIN=CORP; a
		// fresh server per test restarts handle numbering at Collection-1 and Document-1.
		ds = new DocuShareServer(0, false, new String[] {"alice:apw", "bob:bpw:CORP", "carol:\u20acuro"});
		// The home collection that uploads go into and listings read.
		home = ds.url() + "/dsweb/View/Collection-1";
	}

	@After
	public void stopDocuShare() {
		ds.server.stop(0);
	}

	static String repository(String parameters) {
		return "/Repository?repository=" + R + "&" + parameters;
	}

	// a multipart form of parts {name, file name or null, content type or null, String or byte[] content}
	static byte[] form(Object[]... parts) throws IOException {
		// The boundary is always B, matching the content type that upload sends; part content must
		// therefore never contain a CRLF followed by --B.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < parts.length; i++) {
			Object[] p = parts[i];
			out.write(("--B\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"" + (p[1] == null ? "" : "; filename=\"" + p[1] + "\"")
				+ (p[2] == null ? "" : "\r\nContent-Type: " + p[2]) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			// Any content that is not a String must be a byte[], or the cast throws
			// ClassCastException.
			out.write(p[3] instanceof String ? ((String) p[3]).getBytes(StandardCharsets.UTF_8) : (byte[]) p[3]);
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		out.write("--B--\r\n".getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}

	String upload(String user, String parameters, Object[]... parts) throws Exception {
		// MEMBER_URL and the login parameters travel in the query string, while only the parts go
		// in the body.
		return host.call("POST", repository("MEMBER_URL=" + home + "&" + parameters), user, "multipart/form-data; boundary=B", form(parts));
	}

	static Object[] file(String name, String content) {
		return new Object[] {"file", name, "text/plain", content};
	}

	static Object[] text(String name, String value) {
		return new Object[] {name, null, null, value};
	}

	DocuShareServer.DsObject object(String handle) {
		// Looks into the server's object table by handle, such as Document-1, to see what an
		// upload stored.
		return (DocuShareServer.DsObject) ds.objects.get(handle);
	}

	@Test
	public void browsingACollectionListsCollectionsFirstThenByTitle() throws Exception {
		upload("alice", ALICE, file("z.txt", "zz"), text("title", "Zebra"));
		upload("alice", ALICE, file("a.txt", "a"), text("title", "Apple"));
		upload("alice", ALICE, file("m.txt", "m"), text("title", "Mango"), new Object[] {"logo", "logo.png", "image/png", new byte[] {1}});
		String list = host.get(repository("MEMBER_URL=" + home + "&" + ALICE), "alice");
		String date = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d";
		// Collections come first, then documents by title, whatever the upload order. Here the
		// logo upload created Image Properties as Collection-2, and the logo itself became
		// Document-3 inside it, so the ordered documents are Apple (2), Mango (4) and Zebra (1).
		// Each line holds title, handle, content type, size (-1 for a collection, 2 bytes for
		// "zz"), owner, date and URL.
		assertTrue(list, list.matches("200\n"
			+ "Image Properties\tCollection-2\tdocushare/Collection\t-1\talice\t" + date + "\t" + ds.url() + "/dsweb/View/Collection-2\n"
			+ "Apple\tDocument-2\ttext/plain\t1\talice\t" + date + "\t" + ds.url() + "/dsweb/Get/Document-2\n"
			+ "Mango\tDocument-4\ttext/plain\t1\talice\t" + date + "\t" + ds.url() + "/dsweb/Get/Document-4\n"
			+ "Zebra\tDocument-1\ttext/plain\t2\talice\t" + date + "\t" + ds.url() + "/dsweb/Get/Document-1\n"));
	}

	@Test
	public void downloadingAFileGivesItsBytesAndContentType() throws Exception {
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		// substring(4) drops the three-digit status and its newline, leaving the Get URL of the
		// new document.
		String location = upload("alice", ALICE, new Object[] {"file", "all bytes.bin", "application/x-test", bytes}).substring(4).trim();
		assertEquals(ds.url() + "/dsweb/Get/Document-1", location);
		assertTrue(host.get(repository("MEMBER_URL=" + location + "&" + ALICE), "alice").startsWith("200\n"));
		assertEquals("application/x-test", host.contentType);
		// All 256 byte values must come back unchanged, together with the uploaded content type.
		assertArrayEquals(bytes, host.body);
	}

	@Test
	public void anUploadKeepsItsTitleDescriptionAndCustomProperties() throws Exception {
		String answer = upload("alice", ALICE, file("hello.txt", "hello"), text("title", "Greeting"), text("description", "Says hello"),
			text("project", "Apollo"));
		assertEquals("200\n" + ds.url() + "/dsweb/Get/Document-1", answer.trim());
		DocuShareServer.DsObject document = object("Document-1");
		assertEquals("Says hello", document.summary);
		assertEquals("Apollo", document.fields.get("project"));
		assertEquals("hello.txt", document.fileName);
		// The title appears only in the listing, the description is stored as the summary, and any
		// other text part, such as project, becomes a custom field.
		assertTrue(host.get(repository("MEMBER_URL=" + home + "&" + ALICE), "alice").contains("Greeting\tDocument-1\ttext/plain\t5\talice"));
	}

	@Test
	public void imagePropertiesGoToOneImagePropertiesCollectionAndAreLinked() throws Exception {
		upload("alice", ALICE, file("one.txt", "1"), new Object[] {"logo", "a.png", "image/png", new byte[] {1, 2}});
		upload("alice", ALICE, file("two.txt", "2"), new Object[] {"logo", "b.png", "image/png", new byte[] {3}});

		int collections = 0;
		for (Iterator it = ds.objects.values().iterator(); it.hasNext();) {
			DocuShareServer.DsObject o = (DocuShareServer.DsObject) it.next();
			collections += "Image Properties".equals(o.title) ? 1 : 0;
		}
		// The second image upload reuses the Image Properties collection instead of making
		// another.
		assertEquals(1, collections);
		assertEquals("Collection-1", object("Collection-2").parent);
		assertEquals("Collection-2", object("Document-1").parent);
		assertEquals("FlowPortImageProperty.png", object("Document-1").fileName);
		// Each image is stored before its document: the first upload made Document-1 (image) and
		// Document-2, and the second made Document-3 (image) and Document-4.
		assertArrayEquals(new byte[] {3}, object("Document-3").content);
		// The document's logo field holds a marker comment and an img tag pointing at the stored
		// image.
		assertEquals("<!-- FlowPortImageProperty --><br /><img border=0 src=\"" + ds.url() + "/dsweb/Get/Document-3\">",
			object("Document-4").fields.get("logo"));
	}

	// how many of the user's credentials have the label, numbered or not
	static int credentialsLabelled(String user, String label) throws Exception {
		// Pattern.quote keeps the label's characters literal, and the optional #n suffix also
		// counts numbered copies made by upgrades.
		Matcher m = Pattern.compile("label=\"" + Pattern.quote(label) + "(#\\d+)?\"").matcher(host.operation(user, "<listEditableCredentials/>"));
		int count = 0;
		while (m.find()) {
			count++;
		}
		return count;
	}

	@Test
	public void loggingInStoresTheCredentialsOnceForTheSignedInUser() throws Exception {
		// Credentials stored from a login are labelled with the server's host and port.
		String label = "localhost:" + ds.server.getAddress().getPort();
		assertTrue(host.get(repository("MEMBER_URL=" + home + "&" + ALICE), "alice").startsWith("200\n"));
		assertTrue(host.get(repository("MEMBER_URL=" + home + "&" + ALICE), "alice").startsWith("200\n"));
		// Logging in twice with the same values stores a single entry for alice and none for bob.
		assertEquals(1, credentialsLabelled("alice", label));
		assertEquals(0, credentialsLabelled("bob", label));

		assertTrue(upload("bob", "LOGIN_NAME=bob&PASSWORD=bpw&DOMAIN=CORP", file("b.txt", "b")).startsWith("200\n"));
		assertEquals("bob", object("Document-1").owner);
	}

	@Test
	public void aStoredKeyLogsInWithTheUsersOwnOrAdminsSharedCredentials() throws Exception {
		String own = key(host.operation("bob", "<addCredentials><credentials label=\"mine\" repository=\"" + R + "\">"
			+ "<parameter name=\"LOGIN_NAME\" value=\"bob\"/><parameter name=\"PASSWORD\" value=\"bpw\"/>"
			+ "<parameter name=\"DOMAIN\" value=\"CORP\"/></credentials></addCredentials>"));
		String shared = key(host.operation("admin", "<addCredentials><credentials label=\"shared\" repository=\"" + R + "\">"
			+ "<parameter name=\"LOGIN_NAME\" value=\"alice\"/><parameter name=\"PASSWORD\" value=\"apw\"/></credentials></addCredentials>"));

		upload("bob", "authentication=" + own, file("own.txt", "o"));
		upload("bob", "authentication=" + shared, file("shared.txt", "s"));
		assertEquals("bob", object("Document-1").owner);
		// The document owner shows which DocuShare login was used: bob's own key logs in as bob,
		// and admin's shared key logs in as alice.
		assertEquals("alice", object("Document-2").owner);
	}

	static String key(String answer) {
		Matcher m = Pattern.compile("key=\"([0-9a-f]+)\"").matcher(answer);
		assertTrue(answer, m.find());
		return m.group(1);
	}

	@Test
	public void aGuestBrowsesButCannotUpload() throws Exception {
		upload("alice", ALICE, file("a.txt", "a"), text("title", "Public"));
		// Without any login parameters, browsing still lists alice's public document.
		assertTrue(host.get(repository("MEMBER_URL=" + home), "bob").contains("Public\tDocument-1"));
		assertEquals("400\nLogin name and password are required to store files in DocuShare", upload("bob", "", file("g.txt", "g")).trim());

		String guest = key(host.operation("bob", "<addCredentials><credentials label=\"guest\" repository=\"" + R + "\">"
			+ "<parameter name=\"LOGIN_NAME\" value=\"\"/></credentials></addCredentials>"));
		// Stored credentials with an empty login name count as a guest, and the refusal names the
		// target collection.
		assertEquals("400\nA guest cannot upload to " + home + ": give a DocuShare login name and password.",
			upload("bob", "authentication=" + guest, file("g.txt", "g")).trim());
	}

	@Test
	public void autoLoginSendsTheCredentialsAsHttpBasic() throws Exception {
		ds.server.stop(0);
		// A new server with true replaces the default one; bob's login must then reach it as HTTP
		// Basic, as the test name states, for both upload and listing to succeed.
		ds = new DocuShareServer(0, true, new String[] {"bob:bpw:CORP"});
		home = ds.url() + "/dsweb/View/Collection-1";
		assertTrue(upload("bob", "LOGIN_NAME=bob&PASSWORD=bpw&DOMAIN=CORP", file("auto.txt", "auto")).startsWith("200\n"));
		assertEquals("bob", object("Document-1").owner);
		assertTrue(host.get(repository("MEMBER_URL=" + home + "&LOGIN_NAME=bob&PASSWORD=bpw&DOMAIN=CORP"), "bob").contains("auto.txt\tDocument-1"));
	}

	@Test
	public void aWrongPasswordFailsWithTheInvalidLoginMessage() throws Exception {
		// The host's message is followed by the server's own reason in brackets.
		assertEquals("400\nThe DocuShare login name or password is wrong. [Invalid user name or password]",
			host.get(repository("MEMBER_URL=" + home + "&LOGIN_NAME=alice&PASSWORD=wrong"), "alice").trim());
	}

	@Test
	public void aPasswordBeyondLatin1LogsIn() throws Exception {
		assertTrue(host.get(repository("MEMBER_URL=" + home + "&LOGIN_NAME=carol&PASSWORD=%E2%82%ACuro"), "alice").startsWith("200\n"));
	}

	@Test
	public void verifyRefusesAMissingOrMalformedUrlAndAnUploadWithoutNameAndPassword() throws Exception {
		assertEquals("400\nThe DocuShare URL is missing.", host.get(repository(ALICE), "alice").trim());
		// A URL on the right server but without a DocuShare view path is refused by name.
		assertEquals("400\n" + ds.url() + "/nothing is not a valid DocuShare URL.",
			host.get(repository("MEMBER_URL=" + ds.url() + "/nothing"), "alice").trim());
		// A login name without a password is refused like no login at all.
		assertEquals("400\nLogin name and password are required to store files in DocuShare",
			upload("alice", "LOGIN_NAME=alice", file("a.txt", "a")).trim());
	}

	// sets a field of the transported object as the host's transport does
	static void transport(Transportable object, Class c, String name, Object value, TransportSecurity capability) throws Exception {
		// getDeclaredField finds only fields declared by c itself, so callers pass the class that
		// declares the field.
		Field field = c.getDeclaredField(name);
		field.setAccessible(true);
		// setAccessible allows a private field; the value is then handed over through
		// setTransportValue with the capability, not set directly.
		object.setTransportValue(capability, field, value);
	}

	// the AmberUser session of alice's own login to the DocuShare stand-in
	String session() throws Exception {
		HttpURLConnection login = (HttpURLConnection) new URL(ds.url() + "/dsweb/Login").openConnection();
		login.setDoOutput(true);
		// Writing the body sends the request; getHeaderField below then reads the answer's
		// Set-Cookie header.
		login.getOutputStream().write("<authorization><username>alice</username><password>apw</password></authorization>".getBytes());
		Matcher session = Pattern.compile("AmberUser=([0-9a-f]+)").matcher(login.getHeaderField("Set-Cookie"));
		assertTrue(session.find());
		return session.group(1);
	}

	@Test
	public void anUploadWithTheCookieOfAPreviousLoginGoesInAsItsUser() throws Exception {
		// The host user is bob, but the cookie from alice's session decides the DocuShare owner.
		assertTrue(upload("bob", "OLD_COOKIES=" + session(), file("old.txt", "o")).startsWith("200\n"));
		assertEquals("alice", object("Document-1").owner);
	}

	// a DocuShareHandle to the url, restored by the host's transport with an AmberUser cookie
	static DocuShareHandle restored(String url, String session) throws Exception {
		// The same capability is passed to each constructor and to every transport call for the
		// objects it builds.
		TransportSecurity capability = new TransportSecurity();
		DocuShareAuthentication authentication = new DocuShareAuthentication(capability);
		Hashtable cookies = new Hashtable();
		cookies.put("AmberUser", new Cookie(capability, "AmberUser", session, null, "/", "localhost", false, null));
		transport(authentication, DocuShareAuthentication.class, "cookies", cookies, capability);
		DocuShareHandle restored = new DocuShareHandle(capability);
		transport(restored, DocuShareHandle.class, "urlString", url, capability);
		transport(restored, DocuShareHandle.class, "authentication", authentication, capability);
		return restored;
	}

	@Test
	public void upgradingARestoredHandleStoresItsOldCookieAndUsesIt() throws Exception {
		String session = session();
		JobParameters.current().setParameter("UserName", "alice");
		JobParameters.current().setParameter("User", User.lookupUser("alice"));
		// The job parameters name alice because the credentials factory checks the signed-in user;
		// the upgraded handle is a DietDocuShareHandle.
		Handle upgraded = restored(home, session).upgradeCredentials("alice");
		// The second repository parameter of the upgraded handle holds the key of the stored
		// credentials.
		String key = ((DietDocuShareHandle) upgraded).getRepositoryParameters()[1].getValue();
		assertEquals(session, CredentialsFactory.getCredentialsFactory(R, "alice").getCredentials(key).get("OLD_COOKIES"));

		((RepositoryCollection) upgraded.download()).uploadDataMember("c.txt", new RepositoryMemberProperty("TITLE", "With cookie"), null,
			new RepositoryMemberProperty[0], new ByteArrayInputStream("c".getBytes()), "text/plain");
		assertEquals("alice", object("Document-1").owner);
	}

	@Test
	public void upgradingAHandleValidatesItsUrlAndKeepsTheOldHandleWhenItFails() throws Exception {
		JobParameters.current().setParameter("UserName", "alice");
		JobParameters.current().setParameter("User", User.lookupUser("alice"));
		DocuShareHandle missing = restored(ds.url() + "/dsweb/View/Collection-9", session());
		// Collection-9 does not exist on the server, so the upgrade fails and returns the very
		// same handle object.
		assertSame(missing, missing.upgradeCredentials("alice"));
	}
}
