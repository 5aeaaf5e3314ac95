/*
 * Opens a WebDAV connection to a server for a given address and attaches it to a shared
 * authentication object. It picks one of four ways to do this: auto-login credentials, an XML
 * login POST, guest access, or reuse of stored cookies. The constructor reads the login name,
 * password and old cookie from the authentication data and decides the scheme, probing the home
 * page with HEAD when none is recorded. It then calls one of the new...Connection factories and
 * stores the result with setURLConnection. Each factory rewrites an http: address to the webdav:
 * scheme and sets the same Host, content-type, Accept-Language and User-Agent headers. The login
 * POST body is built by reqLogin with escapeXml and escapeCData, and assertNonGuest checks the
 * cookie jar after a login or cookie reuse.
 */
package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.ExceptionWrapper;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.protocol.webdav.WebDAVURLConnection;
import COM.cymelia.dae.repository.RepositoryAuthenticationException;
import COM.cymelia.dae.repository.RepositoryException;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/* Logs in to a DocuShare server, either with the DocuShare login or with
* auto-login, and sets up the authentication object with the cookies and
* url connection.
*/
public class Login {

  /**
   * Name of the cookie whose presence isGuestCookies takes as a non-guest session; the constructor
   * also rebuilds this cookie from the OLD_COOKIES value.
   */
  private static final String DOCUSHARE_MAGIC_COOKIE_NAME = "AmberUser";

  /**
   * Shared by all instances through setDebug; gates every debug log message in this class.
   */
  private static boolean debug = false;
  /**
   * Read once from a system property in the static block below; with debug it makes the
   * constructor record a start time.
   */
  private static boolean traceTime = false;
  /**
   * Holds the base address as passed in, still in http: form, because the constructor rewrites
   * only its local parameter; getLoginUrl and toString read this field.
   */
  private String docuShareBaseUrl;
  private Locale locale;
  /**
   * Shared object that receives the cookies, the open connection and the scheme name chosen here.
   */
  private DocuShareAuthentication authentication;

  private static final String labelsBundle =
    "COM.cymelia.dae.modules.DocuShare.LabelsBundle";

  static { 
  	Debug.addDebuggableClass(Login.class); 
  }

  static {
    // Boolean.getBoolean is true only when the property exists and equals "true", ignoring case.
    traceTime = Boolean.getBoolean("COM.cymelia.dae.TraceTime");
  }

  public static final void setDebug(boolean t) {
    debug = t;
  }
  public static final boolean getDebug() {
    return debug;
  }

  /** Log in and set up the authentication object with the cookies and url connections.
   **/
  public Login(
    String  addr,
    String  reqMethod,
    String  docuShareBaseUrl,
    DocuShareAuthentication authentication,
    Locale  locale)
  throws RepositoryException {
    WebDAVURLConnection uc = null;
    boolean autoLogin = false; // Are we logging in with auto-login or some other scheme?
    Date start = null;
    this.docuShareBaseUrl =docuShareBaseUrl;
    this.authentication = authentication;
    this.locale = locale;

    // The map may be null; then the name and password stay null and the scheme stays whatever the
    // authentication object last recorded.
    Map authenticationData = authentication.getAuthenticationData();
    String docuShareLoginName = null;
    String docuShareLoginPassword = null;
    boolean dswebLoginNeeded = false;
    String recentAuthenticationScheme= authentication.getRecentAuthenticationScheme();

    if (authenticationData != null) {
      docuShareLoginName = (String) authenticationData.get("LOGIN_NAME");
      docuShareLoginPassword = (String) authenticationData.get("PASSWORD");
      // With no login name, a stored OLD_COOKIES value becomes the marker cookie for the base URL.
      // In both sub-branches the scheme is forced to "DocuShare", so no HEAD probe is made and
      // isGuestCookies later decides whether a login is needed.
      if (docuShareLoginName == null || "".equals(docuShareLoginName)) {
        String oldcookie = (String)authenticationData.get("OLD_COOKIES");
        if (oldcookie != null ) {
          try {
            Cookies mycookies = authentication.getCookies();
            Cookie amberCookie = new Cookie(new URL(docuShareBaseUrl), DOCUSHARE_MAGIC_COOKIE_NAME, oldcookie, null, null, null, false);
            mycookies.addCookie(amberCookie);
            recentAuthenticationScheme ="DocuShare";
            if (debug) {
              Log.logDebugMessage("old Cookie = " + oldcookie);
            }
          } catch (MalformedURLException mue) {
              ExceptionWrapper.hurl(mue);
          }
        } else {
        if (debug) {
          Log.logDebugMessage(
            "No cookies and no authKey means 2.0 guest login dswebLoginNeeded=" +
            dswebLoginNeeded);
        }
        recentAuthenticationScheme ="DocuShare";
        }
      }
      // An empty password is used when none is given, so a name with no password still takes the
      // login path.
      if (docuShareLoginPassword == null) {
        docuShareLoginPassword = "";
      }
    } // end of setting up docuShareLoginName and docuShareLoginPassword.

    if (docuShareBaseUrl.regionMatches(true, 0, "http:", 0, "http:".length())) {
      docuShareBaseUrl = "webdav" + docuShareBaseUrl.substring("http".length());
    }
    if (getDebug() || traceTime) {
      start = new Date();
    }

    // The purpose of closeit is to close the connection if there is an
    // error, because it may not be non-standard such as we get a 500
    // internal server error but the response closed is set (keeps the connection open).
    boolean closeit = true;
    try {

      if (getDebug()) {
        Log.logDebugMessage("Docushare login user=" + docuShareLoginName + " " + this);
      }

      // Decide if need to dsweb or autoLogin.
      if (recentAuthenticationScheme != null) {
        // "DocuShare" scheme: a login is needed only when the cookie jar lacks the marker cookie;
        // otherwise the existing cookies are reused below.
        if (recentAuthenticationScheme.equals("DocuShare")) {
          autoLogin = false;
          dswebLoginNeeded= isGuestCookies(authentication.getCookies());
        } else if (recentAuthenticationScheme.equals("AutoLogin")) {
          // "AutoLogin" scheme: credentials travel on the connection itself, so no separate login
          // request is made.
          autoLogin = true;
          dswebLoginNeeded= false;
        } else {
          throw new RuntimeException("Cannot understand DocuShareAuthentication Schema = " +
                   recentAuthenticationScheme );
        }
      } else { // We do not have any authentication information.
        // No scheme recorded: a HEAD request on the home page decides the scheme. A 200 selects
        // the server's own login. Any other code selects auto-login if a WWW-Authenticate header
        // came back; with neither, an exception is thrown.
        String dsLoginUrl = getHomePage(docuShareBaseUrl);
        WebDAVURLConnection tempUC = newNoLoginHttpURLConnection(dsLoginUrl, "HEAD");
        int code = tempUC.getResponseCode();
        if (code == HttpURLConnection.HTTP_OK) { // Success
          tempUC.disconnect();
          autoLogin = false;
          dswebLoginNeeded= true;
        } else { // Failure, assume that they want autoLogin.
          String auth_header_value = tempUC.getHeaderField("WWW-Authenticate");
          tempUC.disconnect();
          if (auth_header_value != null) {
            autoLogin = true;
            dswebLoginNeeded= false;
          } else {
          // We tried our best.
          throw new RuntimeException(I18N.formatMessage(
              I18N.getMessage("Exception_HowCanILogIn", labelsBundle, locale),
              locale,
              docuShareBaseUrl,
              (tempUC.getResponseCode() + " " + tempUC.getResponseMessage())));
          }
        } // End test 200 or not on HEAD request.
      }

      // Order matters: autoLogin is checked first, then dswebLoginNeeded, then cookie reuse; each
      // branch ends by registering the connection and its scheme name on authentication.
      if (autoLogin) {
        if (debug) {
          Log.logDebugMessage("Doing autologin");
        }
        uc = newAutoLoginHttpURLConnection(
          addr, authentication, reqMethod);
        authentication.setURLConnection(
          uc, "AutoLogin");
      } // END AutoLogin
      else if (dswebLoginNeeded) {
        // On suffit que l'username soit setté.
        if (docuShareLoginName != null &&
            docuShareLoginName.length() > 0) {
          // Requires a non-empty name, which also guarantees the authentication data map is
          // non-null for newLoginHttpURLConnection.
          uc = newLoginHttpURLConnection( // This one method logs in and sets the connection
            addr, authentication, reqMethod);
          authentication.setURLConnection(
            uc, "DocuShare");
          // Throws if the cookie jar still lacks the marker cookie after the login request.
          assertNonGuest();
        } else { // BEGIN - Guest login mode.
          if (debug) {
            Log.logDebugMessage("Guest login because username=null, autoLogin not in use.");
          }
          // Guest mode sends no cookies and no credentials at all.
          uc = newNoLoginHttpURLConnection(addr, reqMethod);
          authentication.setURLConnection(uc, "DocuShare");
        } // END - Guest login mode.
      } // END LOGIN mode.
      else {
        // [Re]use the already existing cookies.
        if (debug) {
          Log.logDebugMessage("Using existing cookies");
        }
        // Reached only when the scheme is "DocuShare" and the jar already holds the marker cookie,
        // which assertNonGuest then confirms.
        uc = newCookiedHttpURLConnection( // So that we use existing cookies
          addr, authentication.getCookies(), reqMethod);
        authentication.setURLConnection(uc, "DocuShare");
        assertNonGuest();
      }
      // Cleared only after every step succeeds. Any exception leaves it true, so the finally block
      // clears the cached connection and scheme and disconnects.
      closeit = false;
    } catch (Exception eee) {
      ExceptionWrapper.hurl(eee);
    } finally {
      if (null != uc && (closeit || null == authentication)) {
        if (null != authentication) {
          authentication.clearURLConnectionAndAuthenticationSchemeCache();
        }

        try {
          uc.disconnect();
        } catch (Exception ee) {
          Log.logException(ee, "Ignored error closing urlConnection in error");
        }

      }
    }
  }

  void assertNonGuest() {
    if (isGuestCookies(authentication.getCookies())) {
      throw new RepositoryAuthenticationException(
        I18N.getMessage("Exception_InvalidLogin", labelsBundle, locale),
        "Null cookie was returned", true
      ); // If there is an Authentication... exception, then the cookie must be wiped.
    }
  }

  /** This is  a small helper that strips off the URLs back trail, and attempts
   * to find the home page.
   **/
  String getHomePage(String docuShareBaseUrl) {
    String homepage = docuShareBaseUrl;
    int pos = homepage.indexOf("/dscgi/ds.py");
    if (pos > 0) {
      homepage = homepage.substring(0, pos) + "/";
    } else {
      int pos2 = homepage.indexOf("/dsweb");
      if (pos2 > 0) {
      homepage = homepage.substring(0, pos2) + "/";
      }
    }
    return homepage;
  }

  String getLoginUrl(String docushareBaseUrl) {
    return docuShareBaseUrl + "/Login";
  }

  public String toString() {
    return "#<" + super.toString() + " docuShareBaseUrl=" + docuShareBaseUrl + ">#";
  }

  public static boolean isGuestCookies(Cookies cookies) {
    // A null jar and a jar without the marker cookie both count as guest.
    return (cookies == null ||
            cookies.getCookie(DOCUSHARE_MAGIC_COOKIE_NAME) == null);
  }

  /** Create a WebDAVURLConnection for addr AND UNCONDITIONALY do NOT authenticate it.
   */
  public WebDAVURLConnection newNoLoginHttpURLConnection(
                   String addr,
                   String reqMethod) {
    if (debug) {
      Log.logDebugMessage("newNoLoginHttpURLConnection  addr=" + addr +
                        " reqMethod=" + reqMethod);
    }
    // Same http-to-webdav rewrite as the constructor, so callers may pass either form.
    if (addr.regionMatches(true, 0, "http:", 0, "http:".length())) {
      addr = "webdav" + addr.substring("http".length());
    }

    URL url = null;
    WebDAVURLConnection uc = null;
    String host = null;
    int port = 80;

    try {
      url = new URL(addr);
      // The cast expects the handler for the rewritten scheme to return a WebDAVURLConnection; any
      // other type throws ClassCastException inside the try.
      uc = (WebDAVURLConnection)url.openConnection();
      uc.setRequestMethod(reqMethod);
    } catch (Exception e) {
      ExceptionWrapper.hurl(e);
    }
    uc.setDoOutput(true);
    uc.setDoInput(true);
    uc.setAllowUserInteraction(false);
    uc.setUseCaches(false);

    host = url.getHost();
    port = url.getPort();
    if (port > -1) {
      host = host + ":" + port;
    }
    if (host != null) {
      uc.setRequestProperty("Host", host);
    }
    uc.setRequestProperty("Connection", "close"); // Do not keep the connection alive
    // HEAD requests carry no body, so they get no content headers.
    if (! reqMethod.equals("HEAD")) {
      uc.setRequestProperty("Content-Type", "text/xml");
      uc.setRequestProperty("Accept", "text/xml");
    }

    // Example values: French/France sends "fr-FR, en;q=0.8, *;q=0.5"; English with no country
    // sends "en, *;q=0.5"; German with no country sends "de, en;q=0.8, *;q=0.5". Requires the
    // locale field, which the constructor sets first.
    String locale_l = locale.getLanguage();
    String locale_c = locale.getCountry();
    if (! "".equalsIgnoreCase(locale_c)) {
      uc.setRequestProperty("Accept-Language", locale_l + "-" + locale_c + ", en;q=0.8, *;q=0.5");
    } else {
      uc.setRequestProperty("Accept-Language",
        "en".equalsIgnoreCase(locale_l) ?
        "en, *;q=0.5" : (locale_l + ", en;q=0.8, *;q=0.5"));
    }
    uc.setRequestProperty("User-Agent", COM.cymelia.dae.DAEVersion.BuildName());

    return uc;
  }

  /** Create a WebDAVURLConnection for addr and authenticate it with the Auto-Login system.
   **/
  public WebDAVURLConnection newAutoLoginHttpURLConnection(
                   String addr,
                   // Supplies .getAuthenticationData() for getting username + password
                   // for the autologin website.
                   DocuShareAuthentication authentication,
                   String reqMethod) {
    if (debug) {
      Log.logDebugMessage("newAutoLoginHttpURLConnection  addr=" + addr +
                        " authentication=" + authentication +
                        " reqMethod=" + reqMethod);
    }
    if (addr.regionMatches(true, 0, "http:", 0, "http:".length())) {
      addr = "webdav" + addr.substring("http".length());
    }

    URL url = null;
    WebDAVURLConnection uc = null;
    String host = null;
    int port = 80;

    try {
      url = new URL(addr);
      uc = (WebDAVURLConnection)url.openConnection();
      uc.setRequestMethod(reqMethod);
    } catch (Exception e) {
      ExceptionWrapper.hurl(e);
    }
    // Stored cookies go out with the auto-login request when a jar exists; a null jar is simply
    // skipped.
    Cookies cookies = authentication.getCookies();
    if (cookies != null) {
      cookies.setCookies(uc);
    }
    Map authData = authentication.getAuthenticationData();
    if (authData != null) {
      // Credentials are set only when a name is present. A non-empty DOMAIN is appended, so name
      // "user" and domain "example" give "user@example". The password may be null here.
      String autologinname = (String)authData.get("LOGIN_NAME");
      if (autologinname != null) {
        String autologinpassword = (String)authData.get("PASSWORD");
        String autologindomain = (String)authData.get("DOMAIN");
        if (autologindomain != null && ! autologindomain.equals("")) {
          autologinname = autologinname + "@" + autologindomain;
        }
        uc.setAuthentication( autologinname, autologinpassword,
                              "W3SVC", false);
      }

    }
    uc.setDoOutput(true);
    uc.setDoInput(true);
    uc.setAllowUserInteraction(false);
    uc.setUseCaches(false);

    host = url.getHost();
    port = url.getPort();
    if (port > -1) {
      host = host + ":" + port;
    }
    if (host != null) {
      uc.setRequestProperty("Host", host);
    }
    // Unlike newNoLoginHttpURLConnection, this does not request Connection: close.
    if (! reqMethod.equals("HEAD")) {
      uc.setRequestProperty("Content-Type", "text/xml");
      uc.setRequestProperty("Accept", "text/xml");
    }
    String locale_l = locale.getLanguage();
    String locale_c = locale.getCountry();
    if (! "".equalsIgnoreCase(locale_c)) {
      uc.setRequestProperty("Accept-Language", locale_l + "-" + locale_c + ", en;q=0.8, *;q=0.5");
    } else {
      uc.setRequestProperty("Accept-Language",
        "en".equalsIgnoreCase(locale_l) ?
        "en, *;q=0.5" : (locale_l + ", en;q=0.8, *;q=0.5"));
    }
    uc.setRequestProperty("User-Agent", COM.cymelia.dae.DAEVersion.BuildName());
    return uc;


  }

  /** Creates a new URL connection using existing cookies
   * instead of logging in.
   **/
  public WebDAVURLConnection newCookiedHttpURLConnection(
                String addr,
                // Should never be null.
                Cookies cookies,
                String reqMethod) {
    if (debug) {
      Log.logDebugMessage("newCookiedHttpURLConnection addr=" + addr +
                        " authentication=" + authentication +
                        " reqMethod=" + reqMethod);
    }
    if (addr.regionMatches(true, 0, "http:", 0, "http:".length())) {
      addr = "webdav" + addr.substring("http".length());
    }

    URL url = null;
    WebDAVURLConnection uc = null;
    String host = null;
    int port = 80;

    try {
      url = new URL(addr);
      uc = (WebDAVURLConnection)url.openConnection();
      uc.setRequestMethod(reqMethod);
    } catch (Exception e) {
      ExceptionWrapper.hurl(e);
    }
    // The connection is already opened before this check, so a null jar fails after openConnection
    // rather than before.
    if (cookies == null) {
      throw new RuntimeException(
                           "in newCookiedHttpURLConnection but cookies == null for addr="
                           + addr + " authentication=" + authentication);
    }
    cookies.setCookies(uc);

    uc.setDoOutput(true);
    uc.setDoInput(true);
    uc.setAllowUserInteraction(false);
    uc.setUseCaches(false);

    host = url.getHost();
    port = url.getPort();
    if (port > -1) {
      host = host + ":" + port;
    }
    if (host != null) {
      uc.setRequestProperty("Host", host);
    }
    if (! reqMethod.equals("HEAD")) {
      uc.setRequestProperty("Content-Type", "text/xml");
      uc.setRequestProperty("Accept", "text/xml");
    }
    String locale_l = locale.getLanguage();
    String locale_c = locale.getCountry();
    if (! "".equalsIgnoreCase(locale_c)) {
      uc.setRequestProperty("Accept-Language", locale_l + "-" + locale_c + ", en;q=0.8, *;q=0.5");
    } else {
      uc.setRequestProperty("Accept-Language",
        "en".equalsIgnoreCase(locale_l) ?
        "en, *;q=0.5" : (locale_l + ", en;q=0.8, *;q=0.5"));
    }
    uc.setRequestProperty("User-Agent", COM.cymelia.dae.DAEVersion.BuildName());
    return uc;
  }


  /** Create a WebDAVURLConnection for addr and login with it.
   * @param addr The address to use for the returned WebDAVURLConnection.
   * @param authentication The DocuShareAuthentication which contains username,password,domain.
   * @return A WebDAVURLConnection for addr, ready for the request.
   * @exception RepositoryAuthenticationException contains details on why the authentication may have failed.
   **/
  public WebDAVURLConnection newLoginHttpURLConnection(
               String addr,
               DocuShareAuthentication authentication,
               String reqMethod) {
    if (debug) {
      Log.logDebugMessage("newLoginHttpURLConnection addr=" + addr +
                 " authentication=" + authentication +
                 " reqMethod=" + reqMethod);
    }

    WebDAVURLConnection uc = null;

    // Parameters come from the authentication data, which the constructor only reaches with a
    // non-empty LOGIN_NAME, so the map is non-null here.
    String dsLoginUrl = getLoginUrl(docuShareBaseUrl);
    Map parameters = authentication.getAuthenticationData();
    String loginname = (String)parameters.get("LOGIN_NAME");
    String password  = (String)parameters.get("PASSWORD");
    if (password == null) {
      password = "";
    }
    String domain = (String)parameters.get("DOMAIN");

    // The login is a POST to the login URL with the current cookies. The connection is registered
    // on authentication before reqLogin writes the body and before DocuShareResponse reads the
    // reply.
    uc = newCookiedHttpURLConnection(dsLoginUrl, authentication.getCookies(), "POST");
    authentication.setURLConnection(uc, "DocuShare");
    reqLogin(uc, authentication, loginname, password, domain);

    DocuShareResponse rsp = null;
    try {
      rsp = new DocuShareResponse(uc, authentication);
    } catch (java.io.IOException ioe) {
      ExceptionWrapper.hurl(ioe);
    }

    // A failed reply becomes a RepositoryAuthenticationException whose message carries the
    // server's text appended to the localized invalid-login message.
    if (rsp.isFailure()) {
      // If there is an Authentication... exception, then the cookie must be wiped.
      throw new RepositoryAuthenticationException(
        rsp.appendDocuShareMessage(
          I18N.getMessage("Exception_InvalidLogin", labelsBundle, locale)
        ),
        rsp.toString()
      );
    }

    // Read the version and handle headers returned by the server.
    String docuShareVersion = uc.getHeaderField("DocuShare-Version");
    // Both headers are read only for the debug log; nothing else uses them here.
    String userHandle = uc.getHeaderField("DocuShare-handle");

    if (getDebug()) {
      Log.logDebugMessage("Header DocuShare-Version: " + docuShareVersion);
      Log.logDebugMessage("Header DocuShare-handle = " + userHandle);
    }

   // After the login reply, a closed connection is replaced by a fresh cookied one for addr. An
   // open one is retargeted to addr and reqMethod by reuseHttpURLConnection.
   if ((uc == null ||
       uc.isConnectionClosed())) {
        // We create a brand new WebDAVURLConnection.
      uc = newCookiedHttpURLConnection(
        addr, authentication.getCookies(), reqMethod);
    } else {
      // We reuse the existing WebDAVURLConnection, which is still open.
      reuseHttpURLConnection(
        uc,
        addr,
        authentication,
        reqMethod,
        locale);
    }

    return uc;
  }

  /**
   * Reinitialize the request line in case the last request crapped out.
   */
  static void reuseHttpURLConnection(
    WebDAVURLConnection uc, String reqAddr,
    DocuShareAuthentication authentication,
    String reqMethod,
    Locale locale) {
    // Cookies must be non-null, since setCookies is called on them below. Host and User-Agent are
    // not set here.
    Cookies cookies = authentication.getCookies();
    String locale_l = locale.getLanguage();
    String locale_c = locale.getCountry();
    try {
      // Retargets the open connection to the caller's address and method, replacing the login URL
      // and POST used for the login request.
      uc.resetURL(new URL(reqAddr));
      uc.setRequestMethod(reqMethod);
    } catch (Exception e) {
      ExceptionWrapper.hurl(e);
    }

    if (! reqMethod.equals("HEAD")) {
      uc.setRequestProperty("Content-Type", "text/xml");
      uc.setRequestProperty("Accept", "text/xml");
    }
    cookies.setCookies(uc);

    if (! "".equalsIgnoreCase(locale_c)) {
      uc.setRequestProperty("Accept-Language", locale_l + "-" + locale_c + ", en;q=0.8, *;q=0.5");
    } else {
      uc.setRequestProperty("Accept-Language",
        "en".equalsIgnoreCase(locale_l) ?
        "en, *;q=0.5" : (locale_l + ", en;q=0.8, *;q=0.5"));
    }

  }

  /**
   * Posts the XML login request with username, password and optional domain.
   */
  private void reqLogin(
    WebDAVURLConnection uc, DocuShareAuthentication authentication, String loginname, String password, String domain) {
    OutputStream outputStream = null;

    try {
      // Writes the login body on the POST connection. For name "a<b" and password "p", the body is
      // "<?xml version=\"1.0\"
      // ?><authorization><username>a&lt;b</username><password><![CDATA[p]]></password></authorization>".
      outputStream = uc.getOutputStream();
      DataOutputStream dos = new DataOutputStream(outputStream);


      dos.writeBytes("<?xml version=\"1.0\" ?>");
      dos.writeBytes("<authorization>");
      dos.writeBytes("<username>");
      // Markup is written with writeBytes, which keeps only the low byte of each char and suits
      // this ASCII text; user values are encoded as UTF-8 instead.
      dos.write(escapeXml(loginname).getBytes("UTF-8"));
      dos.writeBytes("</username>");
      dos.writeBytes("<password><![CDATA[");
      dos.write(escapeCData(password).getBytes("UTF-8"));
      dos.writeBytes("]]></password>");
      // The domain element is written only for a non-empty domain; null and "" both omit it.
      if (domain != null && domain.length() > 0) {
        dos.writeBytes("<domain><![CDATA[");
        dos.write(escapeCData(domain).getBytes("UTF-8"));
        dos.writeBytes("]]></domain>");
      }
      dos.writeBytes("</authorization>");

      dos.flush();
      // Closing the stream completes the request body before DocuShareResponse reads the reply.
      dos.close();
      outputStream.close();

    } catch (java.io.IOException ioe) {
      ExceptionWrapper.hurl(ioe);
    }
  }

  // Escapes the XML markup characters in element text.
  private static String escapeXml(String text) {
    // Null passes through unchanged; a non-empty login name is guaranteed on the constructor's
    // login path.
    if (text == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Only the three markup characters are replaced, which is enough for element text: "a&b<c"
      // becomes "a&amp;b&lt;c".
      if (c == '&') {
        sb.append("&amp;");
      } else if (c == '<') {
        sb.append("&lt;");
      } else if (c == '>') {
        sb.append("&gt;");
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  // Splits any "]]>" so the text cannot end the CDATA section early.
  private static String escapeCData(String text) {
    if (text == null) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    int from = 0;
    int pos;
    // Example: "x]]>y" becomes "x]]]]><![CDATA[>y". The first section ends after "x]]" and a new
    // one starts with ">y", so the parsed text is still "x]]>y". Setting from to pos + 3 skips the
    // three-character terminator.
    while ((pos = text.indexOf("]]>", from)) >= 0) {
      sb.append(text.substring(from, pos)).append("]]]]><![CDATA[>");
      from = pos + 3;
    }
    // Appends the tail after the last match, or the whole text when no "]]>" occurs.
    sb.append(text.substring(from));
    return sb.toString();
  }

  }
