/*
 * Cookie holds one HTTP cookie, built from a Set-Cookie header line or given directly, and decides
 * whether it may be sent to a given URL. parseCookieLine splits the line into the name/value pair
 * and its attributes, then calls the URL constructor, which fills a missing path or domain from
 * that URL and parses the expiry text with one shared GMT date format. okToSend checks domain
 * suffix, path prefix, expiry and the secure flag; appendCookie relies on it to add the cookie to
 * a request's Cookie header buffer. The capability constructors and transport accessors first
 * validate the capability before building the object or reading or writing its fields by
 * reflection.
 */
package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.System.TransportSecurity;
import COM.cymelia.dae.System.Transportable;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.Log;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Simple Cookie class
 *
 */
public class Cookie implements Serializable, Transportable
{
	 /**
	  * When set, date parse failures and cookie line parsing steps are logged.
	  */
	 private static boolean debug = false;
	    public static final void setDebug(boolean t) { debug = t; }
	    public static final boolean getDebug() { return debug; }
	private static final long serialVersionUID = -6398124327128368181L;

	String name;
	String value;
        String expires;
        String path;
        String domain;
	boolean secure;
        Date expirationDate;

	/**
	 * SimpleDateFormat keeps parse state internally, so this single shared instance is only used
	 * inside a synchronized block on itself.
	 */
	private static SimpleDateFormat df;

	public String getName()            { return name; }
	public String getValue()           { return value; }
    public String getExpires()         { return expires; }
	public String getPath()            { return path; }
	public String getDomain()          { return domain; }
	public boolean isSecure()          { return secure; }
	public Date getExpirationdate()   { return expirationDate; }

	// path and domain default to those of the url
	public Cookie(URL url, String name, String value, String expires,  String path, String domain, boolean secure) {
	    this.name = name;
	    this.value = value;
	    this.expires=expires;
		// A missing or unparseable expiry leaves expirationDate null, which isExpired reads as
		// never expiring.
		try {
			if (expires != null)
				synchronized (df) {
					expirationDate = df.parse(expires);
				}
		} catch (Exception e) {
			if (getDebug())
				Log.logException(e, "Error parsing cookie expiration date");
		}
	    this.path=path==null? url.getFile() : path;
		this.domain = domain==null? url.getHost() : domain;
	    this.secure=secure;
	}

    public Cookie(TransportSecurity capability, String name, String value, String expires,
		  String path, String domain, boolean secure, Date expires_d) {
		TransportSecurity.validateConstructor(capability);
		this.name = name;
		this.value = value;
		this.expires = expires;
		this.path = path;
		this.domain = domain;
		this.secure = secure;
		this.expirationDate = expires_d;
    }

	public Cookie(TransportSecurity capability) {
		TransportSecurity.validateConstructor(capability);
	}

	static {
	    Debug.addDebuggableClass(Cookie.class);

	     // Matches values such as "Tue, 24-Jun-1998 22:00:00 GMT"; Locale.US keeps day and month
	     // names in English whatever the default locale is.
	     df = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
		 df.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	public String toString() {
	    return "#<" + Cookie.class.getName()
		+ " name="+name
		+ " value="+value
		+ " domain="+domain
		+ " expires="+expires
		+ " secure="+secure
		+ " path="+getPath()
		+ ">";
	}

	/**
	 * Both sides get a leading dot before the suffix test: host docs.example.org against domain
	 * example.org compares ".docs.example.org" with ".example.org" and passes, while host
	 * otherexample.org gives ".otherexample.org" and fails.
	 */
	public boolean okToSend(URL url) {
		// first, check the domain: the host or one of its parent domains
		if ((domain != null) && !("." + url.getHost()).endsWith(domain.startsWith(".") ? domain : "." + domain)) {
			return false;
		}

		// check the path
		if ((path != null) && !url.getFile().startsWith(path)) {
			return false;
		}

		// check the expiration
		if (isExpired()) {
			return false;
		}

		// A secure cookie is only sent over https; any other cookie goes over any protocol.
		return !(secure && !url.getProtocol().equalsIgnoreCase("https"));
	}

	public boolean isExpired() {
        // an unparseable expiration date is treated as not expired
        if(expires == null || expirationDate == null) {
            return false;
        }
        // A cookie whose expiry equals the current millisecond already counts as expired.
        return this.expirationDate.getTime() <= System.currentTimeMillis();
    }

	/**
	 * Parse a cookie line received from the server
	 */
	public static Cookie parseCookieLine(URL url, String cookieLine) {
		String name = null;
		String value = null;
		String path = null;
		String domain = null;
		String expires = null;
		boolean secure = false;

		// The first ';' token is the name/value pair; each later token is an attribute, matched by
		// name without regard to case, and unknown attributes are skipped.
		StringTokenizer s = new StringTokenizer(cookieLine, ";", false);
		String current = null;
		String data = null;

		if (getDebug())
		    Log.logDebugMessage("cookie line to parse: " + cookieLine);

		// parse tokens set the appropriate state
		while(s.hasMoreTokens()) {
			StringTokenizer t = new StringTokenizer(s.nextToken(), "=", false);

			current = t.nextToken().trim();
			data = null;

			if (name == null) {
				name = current;
				// nextToken("") switches to no delimiters and returns the rest including the
				// leading '=', which substring(1) drops, so "a=b=c" gives value "b=c"; "a=" leaves
				// value null.
				if (t.hasMoreTokens()) {
					// the value is all after the first '=', any later '=' kept
					value = t.nextToken("").substring(1).trim();
				}
				continue;
			} else {
				if (t.hasMoreTokens()) {
					// Attribute data stops at the next '=', so any text after a second '=' in an
					// attribute is dropped.
					data = t.nextToken().trim();
				}
			}

			if (current.equalsIgnoreCase("path")) {
				// A bare "path" attribute with no value means the root path.
				path = (data == null)? "/" : data;
			} else if (current.equalsIgnoreCase("expires")) {
				expires = data;
			} else if (current.equalsIgnoreCase("domain")) {
				domain = data;
			} else if (current.equalsIgnoreCase("secure")) {
				secure = true;
			} else {
			    if (getDebug())
				Log.logDebugMessage("Unknown cookie line key='" + current + "' data='" + data + "'");
			}

			if (getDebug())
			    Log.logDebugMessage("key/value pair in cookie line: " + current + "=" + data);
		}

		if (getDebug())
		    Log.logDebugMessage("Cookie name/value in cookie line: " + name + "=" + value);

		// Only a line with no tokens at all leaves name null and yields no cookie.
		if (null == name) {
			return null;
		} else {
			return new Cookie(url, name, value, expires, path, domain, secure);
		}
	}

	/**
	 * Append this cookie to the sting buffer to be sent on a URLConnection
	 *
	 * @param buffer the StringBuffer to which the information is to be added.
	 * @param url the url to which a connection should be made
         * @return true if the cookie was appended to the buffer
	 */
	public boolean appendCookie(StringBuffer buffer, URL url) {
		if (okToSend(url)) {
			// separate this cookie from the one before it
			if (buffer.length() > 0 && !buffer.toString().endsWith("; ")) {
				buffer.append("; ");
			}
			buffer.append(name);
			buffer.append("=");
			buffer.append(getValue());
			buffer.append("; Path=");
			buffer.append(getPath());
			return true;
		} else {
			return false;
		}
	}

	public static void main(String[] args) {
		try {
			Cookie c = new Cookie(new URL("http://www.sample-host.example"),
					      "Test",
					      "VVV",
					      "Tue, 24-Jun-1998 22:00:00 GMT",
					      "/",
					      "www.sample-host.example",
					      false);
			System.out.println("c = " + c);
			System.out.println("C is " + (c.isExpired()?"expired":"not expired"));

			Cookie d = new Cookie(new URL("http://www.sample-host.example"),
					      "Test",
					      "VVV",
					      "Thursday, 31-Dec-2037 22:00:00 GMT",
					      "/",
					      "www.sample-host.example",
					      false);
			System.out.println("d = " + d);
			System.out.println("D is " + (d.isExpired()?"expired":"not expired"));
		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
	}

	/**
	 * Identity is name, path and domain only; the value is ignored, so Cookies.addCookie replaces
	 * an older cookie of that identity with a newer value.
	 */
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof Cookie) {
			Cookie that = (Cookie) obj;
			return ( ( (null == this.getName()) ? null == that.getName() : this.getName().equals(that.getName()))
				 && ( (null == this.getPath()) ? null == that.getPath() : this.getPath().equals(that.getPath()))
				 && ( (null == this.getDomain()) ? null == that.getDomain() : this.getDomain().equals(that.getDomain())));
		}
		return false;
	}

	//
	// Transportable
	//
	public Object getTransportValue(TransportSecurity capabilities, Field field)
	throws IllegalAccessException {
		// The capability must pass validation before any field is read or written reflectively.
		TransportSecurity.validate(capabilities);
		return field.get(this);
	}

	public void setTransportValue(TransportSecurity capabilities, Field field, Object object)
	throws IllegalAccessException {
		TransportSecurity.validate(capabilities);
		field.set(this, object);
	}

	static private final int version=1;
}
