package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.System.TransportSecurity;
import COM.cymelia.dae.System.Transportable;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.repository.Credentials;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.repository.Handle;
import COM.cymelia.dae.repository.RepositoryMember;
import COM.cymelia.dae.repository.RepositoryParameter;
import COM.cymelia.dae.repository.UserAuthorization;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;

/**
 * <b>Self-contained</b> handle for a DocuShare repository object.
 *
 * The handle carries its own authentication, created upon
 * object instantiation.
 *
 */
public class DietDocuShareHandle extends BasicDocuShareHandle
implements Handle, Credentials, Transportable {
	 private static boolean debug = false;
	    public static void setDebug(boolean t) { debug = t; }
	    public static boolean getDebug() { return debug; }

	private DocuShareAuthentication authentication;
	private Locale locale;
	private transient DocuShareMember prefetchMember = null;

	public Locale getLocale() {
		return locale;
	}

	public String dump() {
		return	"#<" + toString()
			+ " " + "locale=" + locale
			+ "authentication=" + authentication
			+ "prefetchMember=" + prefetchMember + ">#";
	}

	protected DocuShareAuthentication getAuthentication() {
		return authentication;
	}
	/**
	 * Constructor
	 * @param urlString
	 * @param authenticationToken
	 * @param locale
	 */
	protected DietDocuShareHandle(String urlString, String authenticationToken, Locale locale) {
		this(urlString, authenticationToken, null, locale);
	}

	/**
	 * Constructor
	 * @param urlString
	 * @param username
	 * @param password
	 * @param domain
	 * @param locale
	 */
	protected DietDocuShareHandle(String urlString, String username, String password, String domain, Locale locale) {
		this(urlString, createOrGetAuthentication(urlString, username, password, domain), null, locale);
	}

	/**
	 * Constructor. The other constructors delegate to this one.
	 * A null userAuthorization may be passed.
	 * The member is fetched immediately and kept for the first download.
	 *
	 * @param authenticationToken an optional DocuShare Authentication Token
	 * @param userAuthorization information necessary to obtain/refresh an authentication token from the DocuShare server
	 */
	DietDocuShareHandle(String urlString, String authenticationToken, UserAuthorization userAuthorization, Locale locale) {
		super(urlString, locale);
		this.locale = locale;

		authentication = new DocuShareAuthentication(getDocuShareCommand().getDocuShareBaseUrl(),
							authenticationToken, userAuthorization, locale);

		// Now, "lock-in" the authenticationToken by traversing the url field.
		DocuShareXmlDocument xmlDoc = new DocuShareXmlDocument(getDocuShareCommand(), authentication, locale);

		// force full validation with null parentHandle
		prefetchMember = DocuShareMember.factory(xmlDoc, authentication, this, null);
	}


	// like the above, but the member is only fetched when donotvalidate is not set
	DietDocuShareHandle(String urlString, String authenticationToken, UserAuthorization userAuthorization,
						Locale locale, boolean donotvalidate) {
		super(urlString, locale);
		this.locale = locale;

		authentication = new DocuShareAuthentication(getDocuShareCommand().getDocuShareBaseUrl(),
							authenticationToken, userAuthorization, locale);

		
		if (!donotvalidate) {
			// Now, "lock-in" the authenticationToken by traversing the url field.
			DocuShareXmlDocument xmlDoc = new DocuShareXmlDocument(getDocuShareCommand(), authentication, locale);

			// force full validation with null parentHandle
			prefetchMember = DocuShareMember.factory(xmlDoc, authentication, this, null);
		}
	}


	/**
	 * @param docuShareCommand
	 * @param locale
	 * @param authentication
	 * @param parentHandle
	 */
	DietDocuShareHandle(DocuShareCommand docuShareCommand, Locale locale,
							DocuShareAuthentication authentication,
							DietDocuShareHandle parentHandle) {
		super(docuShareCommand, parentHandle);
		// this constructor does not verify the url or establish the truth wrt isCollection.
		this.authentication = authentication;
		this.locale = locale;
	}

	/**
	 * @param member
	 * @param authentication
	 */
	DietDocuShareHandle(DocuShareMember member, DocuShareAuthentication authentication) {
		super(member);

		prefetchMember = member;
		this.authentication = authentication;
	}

	/**
	 * Returns the RepositoryMember
	 * @return RepositoryMember
	 */

	public RepositoryMember download(Locale locale) {
		DocuShareMember member=null;
		if(prefetchMember != null) {
			// use the prefetched member
			member = prefetchMember;
			member.getXmlDocument().setLocale(locale);
			prefetchMember = null; // make one time use
		} else {
			DocuShareXmlDocument xmlDoc = new DocuShareXmlDocument(getDocuShareCommand(locale), authentication, locale);

			member = DocuShareMember.factory(xmlDoc, authentication, this, (DietDocuShareHandle)getParentHandle());
		}

		return member;
	}


	/*
	 * Creating an authentication token requires that a credentialsFactory be obtained
	 * for the DocuShareRepository.
	 *
	 * creates a new authentication token or fetches an old one, which is passed back
	 * in string format.
	 */
	private static String createOrGetAuthentication(String urlString, String username, String password, String domain) {
		HashMap credentials = new HashMap();
		credentials.put("LOGIN_NAME", username);
		credentials.put("PASSWORD", password);
		credentials.put("DOMAIN", domain);
		CredentialsFactory cf = CredentialsFactory.getCredentialsFactory(DocuShareRepository.class.getName());
		return cf.upgradeCredentials(suggestCredentialsLabel(urlString), credentials);
	}

	static String suggestCredentialsLabel(String urlString) {
		String suggestedLabel=null;
		try {
			URL url = new URL(urlString);

			suggestedLabel = url.getHost();

			int port=url.getPort();

			if (port != -1 && port != 80) {
				suggestedLabel = suggestedLabel + ":" + port;
			}
		} catch (Exception e) {
			suggestedLabel = getMessage("ModuleDisplayName");
		}
		return suggestedLabel;
	}

	public RepositoryParameter[] getRepositoryParameters() {
		RepositoryParameter rp[] = new RepositoryParameter[2];
		rp[0] = new RepositoryParameter("MEMBER_URL", urlString);
		rp[1] = new RepositoryParameter("authentication", authentication.getAuthenticationToken());

		return rp;
	}


	/*
	 * Transport support
	 */

	/**
	 * Constructor
	 * @param capability a secure capability used to enforce the values
	 * of the <tt>Transportable</tt> fields of this object.
	 */
	public DietDocuShareHandle(TransportSecurity capability) { }

	/**
	 * Gets secure values.
	 * For secure serialization of transportable objects.
	 *
	 * @param capability a secure capability used to enforce the values
	 * of the <tt>Transportable</tt> fields of this object.
	 * @param field a transportable field.
	 * @return the value of a transportable field of this object.
	 * @exception IllegalAccessException if the underlying field
	 * is inaccessible.
	 */
	public Object getTransportValue(TransportSecurity capability, Field field)
	throws IllegalAccessException {
		TransportSecurity.validate(capability);
		return field.get(this);
	}


	/*
	 * Sets secure values.
	 * For secure serialization of transportable objects.
	 *
	 * @param capability is used to enforce the values
	 * of the <tt>Transportable</tt> fields of this object.
	 * @param field  a transportable field.
	 * @param object the value to set the field to.
	 * @exception IllegalAccessException if the underlying field
	 * is inaccessible.
	 */
	public void setTransportValue(TransportSecurity capability, Field field, Object object)
	throws IllegalAccessException {
		TransportSecurity.validate(capability);
		field.set(this, object);
	}

	private static final long serialVersionUID = 1L;

	private final static int version=1;
	
	/* ---------------------- I18N related ------------------------------------*/
	private static final String labelsBundleName =    "COM.cymelia.dae.modules.DocuShare.LabelsBundle"; 
	private static String getMessage(String message) {
	    return I18N.getMessage(message,labelsBundleName);
	}

	/* ****************************************************************************/
    /* *************************** Static initializer  ****************************/
    /* ****************************************************************************/
    /** 
     * Registers this class with <code>Debug</code>.
     */
    static {
        Debug.addDebuggableClass(DietDocuShareHandle.class);
    }

}
