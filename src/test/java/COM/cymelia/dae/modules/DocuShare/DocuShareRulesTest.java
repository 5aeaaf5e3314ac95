/*
 * Checks two pieces of the DocuShare module through their public calls, with no server. The first
 * is DocuShareCommand, which splits a member URL into a base URL, a command and a handle. The
 * second is the Cookies and Cookie pair, together with Login.isGuestCookies. Each test builds its
 * own objects, so no state is shared between tests. The cookie tests feed Set-Cookie lines through
 * updateCookie with the login URL as origin. They then check which URLs okToSend allows and what
 * Cookie header setCookies writes on a connection the test never connects.
 */
package COM.cymelia.dae.modules.DocuShare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import COM.cymelia.dae.repository.InvalidRepositoryParameterException;

import java.net.URL;
import java.net.URLConnection;
import java.time.Instant;

import org.junit.Test;

/** The rules the DocuShare jobs rest on: member URLs and the session cookie. */
public class DocuShareRulesTest {
	@Test
	public void memberUrlsOfDocuShare3And2AreSplitIntoBaseCommandAndHandle() {
		// The base is everything before the command segment, so the port and the dsweb path stay
		// in it, and the trailing slash after the handle is dropped.
		DocuShareCommand collection = new DocuShareCommand("http://ds.test:8080/dsweb/View/Collection-3/");
		assertEquals("http://ds.test:8080/dsweb", collection.getDocuShareBaseUrl());
		assertEquals("Collection-3", collection.getDocuShareHandleId());
		assertTrue(collection.isCollection());
		// getCommandUrl joins the base, the given command and the handle, so View is replaced by
		// PROPFIND.
		assertEquals("http://ds.test:8080/dsweb/PROPFIND/Collection-3", collection.getCommandUrl("PROPFIND"));

		// Here the base ends at the ds.py script, and the file name after the handle is not part
		// of the handle.
		DocuShareCommand file = new DocuShareCommand("http://ds.test/dscgi/ds.py/Get/File-2/report.pdf");
		assertEquals("http://ds.test/dscgi/ds.py", file.getDocuShareBaseUrl());
		assertEquals("Get", file.getCommand());
		assertEquals("File-2", file.getDocuShareHandleId());
		assertTrue(file.isFileMember());

		try {
			// The last segment carries no handle such as Collection-3, so the constructor throws,
			// and the message quotes the whole URL.
			new DocuShareCommand("http://ds.test/dsweb/View/home");
			fail("a URL without a handle was taken");
		} catch (InvalidRepositoryParameterException e) {
			assertEquals("http://ds.test/dsweb/View/home is not a valid DocuShare URL.", e.getMessage());
		}
	}

	@Test
	public void theSessionCookieIsSentToItsHostAndPathOnlyAndAnExpiredOneRemovesIt() throws Exception {
		URL login = new URL("http://ds.test/dsweb/Login");
		Cookies cookies = new Cookies();
		// Path=/dsweb limits the cookie to paths under /dsweb, so /admin is refused below; with no
		// Domain, the cookie stays with the login host.
		cookies.updateCookie(login, "AmberUser=abc; Path=/dsweb");
		Cookie session = cookies.getCookie("AmberUser");
		assertEquals("abc", session.getValue());
		assertTrue(session.okToSend(new URL("http://ds.test/dsweb/Get/Document-1")));
		assertFalse(session.okToSend(new URL("http://other.test/dsweb/Get/Document-1")));
		assertFalse(session.okToSend(new URL("http://ds.test/admin")));
		assertFalse(Login.isGuestCookies(cookies));

		URLConnection request = new URL("http://ds.test/dsweb/PROPFIND/Collection-1").openConnection();
		cookies.setCookies(request);
		// The header repeats the Path attribute after the value, as this assertion fixes.
		assertEquals("AmberUser=abc; Path=/dsweb", request.getRequestProperty("Cookie"));

		// An expires date in the past makes updateCookie drop the stored cookie of that name. With
		// no AmberUser left, the cookies count as a guest's.
		cookies.updateCookie(login, "AmberUser=gone; expires=Tue, 24-Jun-1998 22:00:00 GMT; Path=/dsweb");
		assertNull(cookies.getCookie("AmberUser"));
		assertTrue(Login.isGuestCookies(cookies));
	}

	@Test
	public void aPaddedValueAParentDomainAndAGmtExpiryAreReadRightAndEachCookieIsSentApart() throws Exception {
		URL login = new URL("http://ds.test/dsweb/Login");
		Cookies cookies = new Cookies();
		// The value holds '=' itself, so the line must be split at its first '=' only.
		cookies.updateCookie(login, "AmberUser=YWJjZA==; Path=/dsweb");
		cookies.updateCookie(login, "Site=x; Domain=.ds.test; Path=/");
		assertEquals("YWJjZA==", cookies.getCookie("AmberUser").getValue());
		Cookie site = cookies.getCookie("Site");
		assertTrue(site.okToSend(new URL("http://www.ds.test/")));
		assertFalse(site.okToSend(new URL("http://ds.other/")));

		URLConnection request = new URL("http://ds.test/dsweb/Get/Document-1").openConnection();
		cookies.setCookies(request);
		// Cookies are joined with "; " in the order they were set, each followed by its own Path.
		assertEquals("AmberUser=YWJjZA==; Path=/dsweb; Site=x; Path=/", request.getRequestProperty("Cookie"));

		Cookie old = Cookie.parseCookieLine(login, "Old=x; expires=Mon, 01-Jun-2026 00:00:00 GMT");
		// The expiry is read as GMT, so it equals the same instant parsed in UTC.
		assertEquals(Instant.parse("2026-06-01T00:00:00Z").toEpochMilli(), old.getExpirationdate().getTime());
	}
}
