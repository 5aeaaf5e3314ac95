/*
 * A single shared instance acts as the DocuShare repository module. getMember reads name/value
 * parameters and builds a handle from either a login name (with password and domain) or cookies.
 * The verify methods check those same parameters before use. The XML methods describe the expected
 * parameters, using localized prompts and help URLs that the static initializer resolves once when
 * the class loads. The debug flag is static, so it is shared by every class in the package.
 */
package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.RFC1866;
import COM.cymelia.dae.repository.AbstractRepositoryManager;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.repository.ExternalURLRepository;
import COM.cymelia.dae.repository.Handle;
import COM.cymelia.dae.repository.InvalidRepositoryParameterException;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.repository.RepositoryException;
import COM.cymelia.dae.repository.RepositoryParameter;

import java.util.HashMap;

/**
 * <P>
 * This class allows interactions with DocuShare repositories.
 * </P>
 */

public class DocuShareRepository implements Repository, ExternalURLRepository {

  /**
   * Static and mutable, so any caller of setDebug switches debug output for the whole package at
   * once.
   */
  private static boolean debug = false;

  /**
   * Parameter names used both as keys in the RepositoryParameter arrays and as name attributes in
   * the generated parameter XML.
   */
  static final String MEMBER_URL = "MEMBER_URL";
  static final String LOGIN_NAME = "LOGIN_NAME";
  static final String PASSWORD = "PASSWORD";
  static final String DOMAIN = "DOMAIN";
  /** Cookies from a previous login */
  static final String OLD_COOKIE = "OLD_COOKIES";

  /**
   * Call this method from any class in this package if you want to see debug information. Do not draw any statement
   * based on the value of this debug variable as it may have changed at runtime.
   */
  public static void setDebug(boolean enable) {
    debug = enable;
  }

  public static boolean getDebug() {
    return debug;
  }

  /**
   * Created eagerly when the class loads; the private constructor makes this the only instance.
   */
  private static DocuShareRepository repository = new DocuShareRepository();

  /**
   * accessor method (preferred to public data member)
   * 
   * @return an instance of DocuShareRepository
   */
  public static DocuShareRepository getRepository() {
    return repository;
  }

  //*
  //*  Constructor
  //*

  private DocuShareRepository() {
  } //* CONSTRUCTOR *//

  //*
  //*  Public methods: Repository interface
  //*

  public Handle getMember(RepositoryParameter[] parameters) throws RepositoryException {
    // Each key is overwritten on every match in the loop below, so for a duplicated key the last
    // occurrence wins, and unknown keys are ignored.
    String name = null;
    String password = null;
    String domain = null;
    String cookies = null;
    String oldCookies = null;
    String url = null;

    for (int i = 0, c = parameters.length; i < c; i++) {
      RepositoryParameter parameter = parameters[i];
      String key = parameter.getName();
      String value = parameter.getValue();

      // A parameter named "authentication" carries ready-made cookies and is taken as is.
      if (key.equals("authentication"))
        cookies = value;
      else if (key.equals(MEMBER_URL))
        url = value;
      else if (key.equals(LOGIN_NAME))
        name = value;
      else if (key.equals(PASSWORD))
        password = value;
      else if (key.equals(DOMAIN))
        domain = value;
      else if (key.equals(OLD_COOKIE))
        oldCookies = value;
    }

    // cookies of a previous login are stored as credentials, as DocuShareHandle.upgradeCredentials does
    if (name == null && cookies == null && oldCookies != null) {
      // Runs only when there is neither a login name nor ready cookies; the old cookies are
      // wrapped in a map under OLD_COOKIE and exchanged, through the credentials factory for this
      // class, for the cookie string used below.
      HashMap credentials = new HashMap();
      credentials.put(OLD_COOKIE, oldCookies);
      cookies = CredentialsFactory.getCredentialsFactory(getClass().getName())
        .upgradeCredentials(DietDocuShareHandle.suggestCredentialsLabel(url), credentials);
    }

    // A login name takes precedence over cookies; without one, the cookie handle is built even if
    // cookies is still null.
    if (name != null)
      return new DietDocuShareHandle(url, name, password, domain, I18N.getLocale());
    else
      return new DietDocuShareHandle(url, cookies, I18N.getLocale());
  } //* getMember *//

  public String getDisplayName() {
    return getMessage("ModuleDisplayName");
  } //* getDisplayName *//

  /**
   * Builds one parameter element; prompt is a message key looked up in the labels bundle, and only
   * the explanation is HTML-encoded. The echo attribute appears only when echo is false, e.g. the
   * password entry gives name="PASSWORD" prompt="..." documentationURL="..." echo="false".
   */
  private static String makeParameter(String name, String prompt, String documentationURL, boolean echo, String explanation) {
    StringBuffer sb = new StringBuffer();
    sb.append("<");
    sb.append("parameter");
    sb.append(" ");
    sb.append("name");
    sb.append("=\"");
    sb.append(name);
    sb.append("\" ");
    sb.append("prompt");
    sb.append("=\"");
    sb.append(getMessage(prompt));
    sb.append("\" ");
    if (documentationURL != null)
      sb.append("documentationURL" + "=\"" + documentationURL + "\" ");
    if (!echo)
      sb.append("echo" + "=\"" + echo + "\"");
    sb.append(">");
    if (explanation != null) {
      sb.append("<");
      sb.append("explanationText");
      sb.append(">");
      sb.append(RFC1866.encodeLiteral(explanation));
      sb.append("</");
      sb.append("explanationText");
      sb.append(">");
    }
    sb.append("</");
    sb.append("parameter");
    sb.append(">");
    return sb.toString();
  } //* makeParameter *//

  /**
   * Lists the file URL first, then groups user name, password and domain inside an authentication
   * element; the descriptor attribute names the resource path of the matching descriptor.
   */
  public String getDataMemberParametersXML() {
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version =\"1.0\" encoding=\"ISO-8859-1\"?>");
    sb.append("\n<");
    sb.append("parameters");
    sb.append(" ");
    sb.append("descriptor");
    sb.append("=");
    sb.append("\"/COM/cymelia/dae/modules/DocuShare/");
    sb.append("DataMemberParameters.xml");
    sb.append("\">\n");

    sb.append(makeParameter(MEMBER_URL, "URLforaDocuShareFile", fileHelp, true, null));

    sb.append("<");
    sb.append("authentication");
    sb.append(">");
    sb.append(makeParameter(LOGIN_NAME, "DocuShareUserName", nameAndPasswordHelp, true, null));
    sb.append(makeParameter(PASSWORD, "DocuSharePassword", nameAndPasswordHelp, false, null));
    sb.append(makeParameter(DOMAIN, "DocuShareDomain", domainHelp, true, getMessage("DocuShareDomainHint")));
    sb.append("</");
    sb.append("authentication");
    sb.append(">");

    sb.append("</");
    sb.append("parameters");
    sb.append(">");

    return sb.toString();
  } //* getDataMemberParametersXML *//

  /**
   * Downloads and uploads share the same collection parameter description.
   */
  public String getCollectionParametersForDownloadXML() {
    return getCollectionParametersForUploadXML();
  } //* getCollectionParametersForDownloadXML *//

  /**
   * Unlike the data member form, the collection URL carries an explanation text, and user name and
   * password get separate help pages.
   */
  public String getCollectionParametersForUploadXML() {
    StringBuffer sb = new StringBuffer();
    sb.append("<?xml version =\"1.0\" encoding=\"ISO-8859-1\"?>");
    sb.append("\n<");
    sb.append("parameters");
    sb.append(" ");
    sb.append("descriptor");
    sb.append("=");
    sb.append("\"/COM/cymelia/dae/modules/DocuShare/");
    sb.append("CollectionParameters.xml");
    sb.append("\">\n");

    sb.append(makeParameter(MEMBER_URL, "URLforaDocuShareCollection", collectionHelp, true, getMessage("CollectionURLExplanation")));

    sb.append("<");
    sb.append("authentication");
    sb.append(">");
    sb.append(makeParameter(LOGIN_NAME, "DocuShareUserName", nameHelp, true, null));
    sb.append(makeParameter(PASSWORD, "DocuSharePassword", passwordHelp, false, null));
    sb.append(makeParameter(DOMAIN, "DocuShareDomain", domainHelp, true, getMessage("DocuShareDomainHint")));
    sb.append("</");
    sb.append("authentication");
    sb.append(">");

    sb.append("</");
    sb.append("parameters");
    sb.append(">");

    return sb.toString();
  } //* getCollectionParametersForUploadXML *//

  public String getDataMemberParametersHTMLForm() {
    return null;
  } //* getDataMemberParametersHTMLForm *//

  public String describeRepository() {
    return null;
  } //* describeRepository *//

  /**
   * Collection parameters are checked exactly like data member parameters.
   */
  public void verifyCollectionParameters(RepositoryParameter[] parameters) throws InvalidRepositoryParameterException {
    verifyDataMemberParameters(parameters);
  } //* verifyCollectionParameters *//

  /**
   * Only MEMBER_URL is read here. The four credential keys are skipped, a key named
   * "authentication" is rejected even though getMember accepts it, and any other key is ignored.
   */
  public void verifyDataMemberParameters(RepositoryParameter[] parameters) throws InvalidRepositoryParameterException {
    String url = null;

    for (int i = 0, c = parameters.length; i < c; i++) {
      RepositoryParameter parameter = parameters[i];
      String key = parameter.getName();
      String value = parameter.getValue();

      if (key.equals(MEMBER_URL))
        url = value;
      else if (key.equals(LOGIN_NAME) || key.equals(PASSWORD) || key.equals(DOMAIN) || key.equals(OLD_COOKIE)) {
        continue;
      }
      if (key.equals("authentication"))
        throw new InvalidRepositoryParameterException("Invalid parameter: " + key);
    }

    // constructing the command validates the URL
    new DocuShareCommand(url);
  } //* verifyDataMemberParameters *//

  /**
   * Runs the collection checks first, then requires either a non-empty name and password or
   * non-empty old cookies; the domain is collected but not checked.
   */
  public void verifyUploadDataMemberParameters(RepositoryParameter[] parameters) throws InvalidRepositoryParameterException {
    verifyCollectionParameters(parameters);

    String name = null;
    String password = null;
    String domain = null;
    String cookies = null;
    for (int i = 0, c = parameters.length; i < c; i++) {
      RepositoryParameter parameter = parameters[i];
      String key = parameter.getName();
      String value = parameter.getValue();

      if (key.equals(LOGIN_NAME))
        name = value;
      else if (key.equals(PASSWORD))
        password = value;
      else if (key.equals(DOMAIN))
        domain = value;
      else if (key.equals(OLD_COOKIE))
        cookies = value;

    }
    // && binds tighter than ||. For example, name "a" with an empty password and no OLD_COOKIE
    // fails both sides and throws.
    if (!(name != null && name.length() != 0 && password != null && password.length() != 0
        || cookies != null && cookies.length() != 0))
      throw new InvalidRepositoryParameterException("Login name and password are required to store files in DocuShare");

  } //* verifyUploadDataMemberParameters *//

  /**
   * Returned as a bare file name, unlike the help URLs, which are resolved through
   * documentationURL.
   */
  public String getPropertiesDescriptionURL() {
    return "DocuShareMetadataHelp.html";
  } //* getPropertiesDescriptionURL *//

  //*
  //*  I18N
  //*

  private static final String labelsBundleName =
      "COM.cymelia.dae.modules.DocuShare.LabelsBundle";

  /**
   * All prompts and hints come from the LabelsBundle resource bundle through I18N.
   */
  private static String getMessage(String key) {
    return I18N.getMessage(key, labelsBundleName);
  }

  static private Class repositoryClass;
  static {
    // Registers the class so its debug output can be controlled with the other debuggable classes.
    Debug.addDebuggableClass(DocuShareRepository.class); // DEBUG *//
  }

  static {
    // Each help page is resolved relative to this class through
    // AbstractRepositoryManager.documentationURL.
    repositoryClass = DocuShareRepository.class;
    collectionHelp = AbstractRepositoryManager.documentationURL(repositoryClass, "DocuShareCollURLHelp.html");
    nameAndPasswordHelp = AbstractRepositoryManager.documentationURL(repositoryClass, "DocuShareUserNamePasswordHelp.html");
    nameHelp = AbstractRepositoryManager.documentationURL(repositoryClass, "DocuShareUserNameHelp.html");
    passwordHelp = AbstractRepositoryManager.documentationURL(repositoryClass, "HelpDocuSharePassword.html");
    domainHelp = AbstractRepositoryManager.documentationURL(repositoryClass, "DocuShareDomainHelp.html");
    fileHelp = AbstractRepositoryManager.documentationURL(repositoryClass, "DocuShareFileURLHelp.html");
  }
  /**
   * These fields are declared after the static block and have no initializers, so the values
   * assigned there remain; adding an initializer here would overwrite them, because static
   * initializers run in textual order.
   */
  static private String collectionHelp;
  static private String nameAndPasswordHelp;
  static private String nameHelp;
  static private String passwordHelp;
  static private String domainHelp;
  static private String fileHelp;

} //* DocuShareRepository *//
