/*
 * Holds one DocuShare session's credentials: an authentication token, a user authorization, a
 * legacy cookie table and a newer cookie set, plus one WebDAV connection that is reused across
 * requests. getHttpURLConnection either starts a Login with this object or hands the open
 * connection to Login for reuse, then returns whatever connection the field holds afterwards.
 * setURLConnection records that connection and also records the authentication scheme per base URL
 * in a static table shared by all instances; clearURLConnectionAndAuthenticationSchemeCache undoes
 * both. Transport code reads and writes fields by reflection, but only after TransportSecurity
 * validates the caller's capability.
 */
package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.System.TransportSecurity;
import COM.cymelia.dae.System.Transportable;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.protocol.webdav.WebDAVURLConnection;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.repository.UserAuthorization;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
* Encapsulation of DocuShare Authentication for the FlowPort
* DocuShareConnection.  Part of the Security of the DocuShare
* DocuShareRepository module.
*/
public class DocuShareAuthentication
	implements Serializable, Transportable
{
	/** Name of NativeAuthenticationScheme. */
	public static final String DOCUSHARE_NATIVE_AUTHENTICATION_SCHEME="DocuShare";

	/** Name of AutoLoginAuthenticationScheme. */
	public static final String DOCUSHARE_AUTOLOGIN_AUTHENTICATION_SCHEME="AutoLogin";

	private static final long serialVersionUID = 1;

	private String username=null;
	private String password=null;

	// old-style cookies
	private Hashtable cookies = null;
	/**
	 * Transient, so it is empty after deserialization; getCookies builds it lazily, and
	 * updateCookies does nothing until getCookies has run at least once.
	 */
	private transient Cookies newcookies = null;
	private String authenticationToken = null;

	private UserAuthorization userAuthorization;

	private Locale locale;

	private String baseUrlString;

	/**
	 * Static and keyed by baseUrlString, so every instance pointing at the same server reads and
	 * overwrites the same scheme entry.
	 */
	private static transient HashMap authenticationSchemeTable = new HashMap();

	private transient WebDAVURLConnection urlConnection=null;

	private static final int version = 1;

	DocuShareAuthentication() //  deserialization
	{
	}

	DocuShareAuthentication(String baseUrlString, String authenticationToken,
					UserAuthorization userAuthorization, Locale locale)
	{
		this.authenticationToken = authenticationToken;
		// With no authorization given, the default one from the credentials factory registered
		// under the repository class name is used.
		this.userAuthorization = (userAuthorization != null) ? userAuthorization
			: CredentialsFactory.getCredentialsFactory(
			DocuShareRepository.class.getName()).getUserAuthorization();
		this.newcookies = null;
		this.locale = locale;
		this.baseUrlString = baseUrlString;
	}

	String getOldCookieForUpgrade()
	{
		Cookie amberuser;
		// The legacy table maps cookie names to Cookie objects; only the "AmberUser" entry's value
		// is carried over.
		if (cookies != null && (amberuser = (Cookie) cookies.get("AmberUser")) != null) {
			return amberuser.getValue();
		} else {
			return null;
		}
	}

	Cookies getCookies()
	{
		if (newcookies == null) {
			newcookies = new Cookies();
		}
		// Legacy cookies are copied into the new set on every call, not only the first.
		if (cookies != null) {
			Iterator it = cookies.keySet().iterator();
			while (it.hasNext()) {
				String name = (String) it.next();
				Cookie cookie = (Cookie) cookies.get(name);
				newcookies.addCookie(cookie);
			}
		}
		return newcookies;
	}

	Map getAuthenticationData()
	{
		CredentialsFactory cf = CredentialsFactory.getCredentialsFactory(
				DocuShareRepository.class.getName(), userAuthorization);
		String token = getAuthenticationToken();
		// With no token this returns null rather than an empty map.
		return (token == null) ? null : cf.getCredentials(token);
	}

	public WebDAVURLConnection getHttpURLConnection(
				String addr, String reqMethod)
	{
		// A fresh login happens only when there is no connection yet or the last one has closed;
		// otherwise the open connection is reused.
		if (urlConnection == null || urlConnection.isConnectionClosed()) {
			new Login(addr, reqMethod, baseUrlString, this, locale);
		} else {
			Login.reuseHttpURLConnection(urlConnection, addr, this, reqMethod, locale);
		}
		return urlConnection;
	}

	void clearURLConnectionAndAuthenticationSchemeCache()
	{
		// The scheme entry is removed before the disconnect, so it is cleared even if disconnect
		// throws; in that case the exception is logged and the field keeps its old value.
		authenticationSchemeTable.remove(baseUrlString);
		try {
			if (urlConnection != null) {
				urlConnection.disconnect();
				urlConnection = null;
			}
		} catch (Exception e) {
			Log.logException(e, "Trying to close connection; ignoring");
		}
	}

	void setURLConnection(WebDAVURLConnection urlConnection, String authenticationScheme)
	{
		this.urlConnection = urlConnection;
		authenticationSchemeTable.put(baseUrlString, authenticationScheme);
	}

	String getRecentAuthenticationScheme()
	{
		// If any legacy cookies exist, the native scheme is reported no matter what the shared
		// table holds.
		return (cookies != null)
			? DOCUSHARE_NATIVE_AUTHENTICATION_SCHEME
			: (String) authenticationSchemeTable.get(baseUrlString);
	}

	private String flip(String toss)
	{
		if (toss == null) {
			return toss;
		}
		char[] tossed = toss.toCharArray();
		for (int i = 0; i < tossed.length; i += 2) {
			tossed[i] = (char) ((int) tossed[i] ^ 0x6b);
			if (i == tossed.length-1) break;
			tossed[i+1] = (char) ((int) tossed[i+1] ^ 0x25);
		}
		return new String(tossed);
	}

	void updateCookies(URLConnection urlc)
	{
		if (newcookies != null) {
			newcookies.updateCookies(urlc);
		}
		return;
	}

	Hashtable getOldCookies()
	{
		return cookies;
	}

	boolean isGuest()
	{
		// Only the legacy cookies and the token count here; the new cookie set is not checked.
		return (cookies == null && authenticationToken == null);
	}

	public String toString()
	{
		return "#<" + super.toString() + " newcookies=" + newcookies +
			" " + "authenticationToken = " + authenticationToken + ">";
	}

	public String getAuthenticationToken() {
		return authenticationToken;
	}

	/*-------------------------------------------------------
	// version 1 serialization
	// transportable
	--------------------------------------------------------*/
	public DocuShareAuthentication(TransportSecurity capability) { }
	public Object getTransportValue(TransportSecurity capability, Field field)
			throws IllegalAccessException
	{
		// Validation runs before any reflective access, so an invalid capability never reaches
		// field.get or field.set.
		TransportSecurity.validate(capability);
		return field.get(this);
	}
	public void setTransportValue(TransportSecurity capability, Field field, Object obj)
			throws IllegalAccessException
	{
		TransportSecurity.validate(capability);
		field.set(this, obj);
	}
}
