package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.Log;

import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Manage a set of cookies in a simple list-like fashion
 * Provide methods for interfacing with URLConnections.
 */

public class Cookies
{
	 private static boolean debug = false;
	    public static final void setDebug(boolean t) { debug = t; }
	    public static final boolean getDebug() { return debug; }
    

	public List cookies;
	
	public Cookies(List cookies) {
		this.cookies = cookies;
	}

	public Cookies() {
		this(new LinkedList());
	}

	List getCookies() {
		return cookies;
	}

	/**
	 * Get a specific cookie out of the cookies list
	 * @param name the name of the cookie we want to retrieve
	 * @return the named cookie, null if not found
	 */
	public synchronized Cookie getCookie(String name) {
		if (cookies == null) {return null;}

		for (Iterator it = cookies.iterator(); it.hasNext();) {
			Cookie c = (Cookie) it.next();
			if (name.equalsIgnoreCase(c.getName())) {return c;}
		}
		return null;
	}

	/**
	 * Update the cookies with ones from the URLConnection.
	 *
	 * @param uc the URLConnection
	 */
	public void updateCookies(URLConnection uc) {
		String key;
		for (int i=0; uc.getHeaderField(i) != null; i++) {
			key = uc.getHeaderFieldKey(i);

			if ("Set-Cookie".equalsIgnoreCase(key)) {
				updateCookie(uc.getURL(), uc.getHeaderField(i));
			}
		}
	}


	/**
	 * Update a cookie with a line to parse.
	 * @param url the url to be associated with the new cookie
	 * @param nextLine the line to parse, in a form suitable to cookie
	 * initialization
	 */
	void updateCookie(URL url, String nextLine) {
		addCookie(Cookie.parseCookieLine(url, nextLine));
	}

	/**
	 * Add a cookie to this list.  If there is a duplicate cookie,
	 *   replace the previous value.
	 * @param cookie a <code>cookie</code> value
	 */
	public synchronized void addCookie(Cookie cookie) {
		if (cookie == null) {return ;}

		Cookie tmp;

		for (Iterator it = cookies.iterator(); it.hasNext();) {
			tmp = (Cookie) it.next();

			if (cookie.equals(tmp)) {
				it.remove();
				break;
			}
		}

		if (!cookie.isExpired()) {
			cookies.add(cookie);
		}
	}

	/**
	 * Add a set of cookies to this cookie list.
	 * @param newcookies a <code>cookie[]</code> value
	 */
	public synchronized void addCookies(Cookie[] newcookies) {
		if (newcookies != null) {
			for (int i=0; i<newcookies.length; i++) {
				addCookie(newcookies[i]);
			}
		}
	}

	/**
	 * Set the cookies on a URLConnection
	 *
	 * @param uc the URLConnection on which to set the cookies
	 */
	public synchronized void setCookies(URLConnection uc) {

		boolean nonempty = false;

		String oldCookies = uc.getRequestProperty("Cookie");

		StringBuffer buffer = null;

		if (null == oldCookies) {
			buffer = new StringBuffer();
		} else {
			nonempty = true;
			buffer = new StringBuffer(oldCookies);
			buffer.append("; ");
		}

		if (cookies != null) {
			URL url = uc.getURL();

			for (Iterator it = cookies.iterator(); it.hasNext();) {
				Cookie c = (Cookie) it.next();
				if (c.appendCookie(buffer, url)) {
					nonempty = true;
				}
			}
		}

		if (nonempty) {
			uc.setRequestProperty("Cookie", buffer.toString());
		} else {
		    if (getDebug())
			Log.logDebugMessage("Not setting cookies because there are none");
		}
	}

	public String toString()
	{
		List list = getCookies();

		if(list == null)
		{
			return  "#<" + Cookies.class.getName() + " cookies=null " + ">#";
		}
		else
		{
			StringBuffer buffer = new StringBuffer();
			for (Iterator it = list.iterator(); it.hasNext();) {
				Cookie c = (Cookie) it.next();
				buffer.append(c.toString()) ;
				buffer.append(" ");
			}
			return  buffer.toString();
		}
	}
    
	 /* ****************************************************************************/
    /* *************************** Static initializer  ****************************/
    /* ****************************************************************************/

    /** 
     * Registers this class with <code>Debug</code>.
     */
    static {
        Debug.addDebuggableClass(Cookies.class);
    }


	
}
