package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.System.TransportSecurity;
import COM.cymelia.dae.System.Transportable;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.repository.CredentialsUpgradeable;
import COM.cymelia.dae.repository.Handle;
import COM.cymelia.dae.repository.InvalidRepositoryParameterException;
import COM.cymelia.dae.repository.RepositoryMember;
import COM.cymelia.dae.repository.UserAuthorization;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

/** 
 * Handle to a DocuShare object whose credentials can be upgraded.
 */
public class DocuShareHandle extends BasicDocuShareHandle 
implements Handle, CredentialsUpgradeable, Transportable {

    /** Debugger switch. */
    private static boolean debug = false;

    /** Sets (or clears) debugging of the DocuShareHandle class. */
    public static void setDebug (boolean enabled) {
	debug = enabled;
    }
  
    /** Returns the state of DocuShareHandle class debugging. */
    public static boolean getDebug () {
	return debug;
    }

	/** 
	 * The URL of the object corresponding to this <code>Handle</code> instance.
	 */

    private String urlString;
	/**
	 * The authenication credentials for the DocuShare object pointed
	 * to by this handle.
	 */
	private DocuShareAuthentication authentication;

	/**
	 * Returns the authenication credentials for the DocuShare object pointed
	 * to by this handle.
	 */
	public DocuShareAuthentication getDocuShareAuthentication() {
		return authentication;
	}

	/**
	 * @see COM.cymelia.dae.repository.Handle#download()
	 */
	public RepositoryMember download (Locale locale) {
		// This always throws. There is no download through this handle type, and the message names
		// urlString.
		throw new InvalidRepositoryParameterException(
			I18N.formatMessage(I18N.getMessage("Exception_InvalidDocuShareURL",
											   labelsBundleName,
											   locale),
							   locale,
							   urlString));
	}

	/**
	 * Requests the credentials from this handle be upgraded.  This usually occurs when
	 * the credentials must be refreshed (ticket expired on the server or new session) or
	 * because the current authentication credentials are insufficient.  This method calls
	 * <code>upgradeCredentials</code> on
	 * <code>CredentialsFactory.getCredentialsFactory(DocuShareRepository's class name, userName)</code>
	 * with the old cookie stored in the credentials hash.
	 * This may involve prompting the user for additional or new credentialing
	 * information (e.g. password).  This method returns an equivalent handle which
	 * references the same file as this handle, except with upgraded credentials. 
	 * <br>
	 *
	 * @param userName the name of the user as supplied by the applicaton.
	 * @return a (same or upgraded) handle.
	 */
	public Handle upgradeCredentials(String userName) {

	    String label;
        String url = urlString;
        String oldCookie;
        HashMap credentials = new HashMap();

        UserAuthorization userAuthorization = 
            CredentialsFactory.getCredentialsFactory(DocuShareRepository.class.getName(), userName)
            .getUserAuthorization();

        // store old cookie in the credentials to see if the ticket expired or an invalid
        // cookie was sent
	    oldCookie = authentication.getOldCookieForUpgrade();
        
	    // The factory receives the previous cookie under "OLD_COOKIES", so it can tell an expired
	    // ticket from a rejected one.
	    credentials.put("OLD_COOKIES", oldCookie);
        
	    // Docuhsare 3.0 change the 3.0 url's '/dsweb' and '/dscgi/ds.py/' are redundant
	    url = urlString = fixUrlString(url);
	    // this is where you find the credentials for the url
	    if (oldCookie == null) {
		// With no previous cookie the user was anonymous, so the guest credential label is
		// requested.
		label = getMessage("GuestCredential"); // DocuShare-specific name for anonymous
	    } else {
		label = DietDocuShareHandle.suggestCredentialsLabel(url);
	    }
        
	    String authenticationToken = 
		(CredentialsFactory
		 .getCredentialsFactory(DocuShareRepository.class.getName(), userName)
		 .upgradeCredentials(label, 
				     credentials));
        
	    // return a newly created DietDocuShareHandle with the token as its authentication credential
	    Handle newHandle = null;
	    try {
		newHandle = new DietDocuShareHandle(url, authenticationToken, 
						    userAuthorization, 
						    I18N.getLocale(),
						    false);
		
	    } catch (Exception e) {
		// On any failure the unchanged handle is returned and the error is logged, so callers
		// always get a non-null handle.
		newHandle = this;
		Log.logException(e,url);
	    }
	    return newHandle;
	}
    
    /**
       Docuhsare 3.0 change the 3.0 url's '/dsweb' and '/dscgi/ds.py/' are redundant
       This method fixes the url "http://server.example:6336/dsweb/dscgi/ds.py/View/URL-3000"
    */
    private String fixUrlString(String url) {

	String newUrl;
	String dsweb = "/dsweb/";
	String dscgi = "dscgi/ds.py/";
	// Only the first "/dsweb/dscgi/ds.py/" after index 0 is rewritten.
	int pos = url.indexOf(dsweb+dscgi);

	if (pos > 0) {
	    int len = dsweb.length();
	    // The URL is kept through "/dsweb/" and the next 12 characters, "dscgi/ds.py/", are
	    // skipped. ".../dsweb/dscgi/ds.py/View/URL-3000" becomes ".../dsweb/View/URL-3000".
	    newUrl = url.substring(0,pos+len)
		+ url.substring(pos+len+dscgi.length());
	} else {
		newUrl = url;
	}
	return newUrl;

    }                  

    /** Constructor used when the handle is transported. */
    public DocuShareHandle (TransportSecurity capability) {}

    /**********************************************
       * Get Transport Value within Transport security constraint
       * @see COM.cymelia.dae.System.Transportable
       **********************************************/
  
    public Object getTransportValue(TransportSecurity capability, Field fld) throws IllegalAccessException {
	// The capability is checked before any field is read by reflection.
	TransportSecurity.validate(capability);
	return(fld.get(this));
    }

    /**********************************************
       * Set Transport Value within Transport secuirty constraint
       * @see COM.cymelia.dae.System.Transportable
       **********************************************/
           
    public void setTransportValue(TransportSecurity capability, Field fld, Object obj) throws IllegalAccessException {
	// The capability is checked before any field is written by reflection.
	TransportSecurity.validate(capability);
	fld.set(this, obj);
    }

    private final static long serialVersionUID = 1L;
    private final static int version = 1;

	/**
	 * A shorthand for finding LabelsBundle messages.
	 * @param msgId identifies the message to find.
	 * @return the message, if found as a <code>String</code>
	 */
	private static String getMessage(String msgId) {
		return I18N.getMessage(msgId, labelsBundleName);
	}
  
	private final static String labelsBundleName = "COM.cymelia.dae.modules.DocuShare.LabelsBundle";

    static {
        Debug.addDebuggableClass(DocuShareHandle.class);
    }
}
