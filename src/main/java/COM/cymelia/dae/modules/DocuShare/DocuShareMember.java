package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.repository.Handle;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.repository.RepositoryMember;
import COM.cymelia.dae.repository.RepositoryMemberProperty;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * <code>RepositoryObject</code> for a DocuShare object, holding a subset
 * of metadata for a DocuShare file, collection or URL and the parent handle.
 */
public abstract class DocuShareMember implements RepositoryMember, Comparable {

  /**
   * I18N message bundle for this class.
   */
  private final static String msgBundle = 
    "COM.cymelia.dae.modules.DocuShare.LabelsBundle";

  /** <code>true</code> turns on debugging, <code>false</code> turns it off. */
  protected static boolean debug = false;

  /** Change the debugging state of the class.
   * @param newState the new state to assume.
   */
  public static final void setDebug (boolean newState) {
    DocuShareMember.debug = newState;
  }

  /** Returns the debugging state of the class.
   * @return the debugging state 
   */
  public static final boolean getDebug () {
    return DocuShareMember.debug;
  }

  /**
	 * Date parsers for DocuShare's ISO8601 date strings 
   */
  private static SimpleDateFormat dateParserZ;
  private static SimpleDateFormat dateParserTZ;
	
  /**
   * Summary information parsed from the DocuShare object's metadata.
   */
  protected DocuShareXmlDocument document = null;

  /**
   * May be <code>null</code>.
   */
  private DietDocuShareHandle parentHandle = null;

  /**
   * The authenication credentials.
   */
  protected DocuShareAuthentication authentication = null;

  private DietDocuShareHandle handle = null;
    
  private DateFormat datePrinter = null;


  private Vector memberProperties = null;

  /**
   * Creates a <code>DocuShareMember</code> for the specified
   * metadata, which may be a file, URL or collection.
   * @param document the metadata for the file, URL or collection.
   * @param authentication the user authenication for the file, URL or collection.
   */
  public static DocuShareMember factory(DocuShareXmlDocument document,
                                        DocuShareAuthentication authentication,
                                        DietDocuShareHandle handle,
                                        DietDocuShareHandle parentHandle) {
    // Anything that is not a collection, URL members included, becomes a DocuShareFile.
    if (document.getDocuShareCommand().isCollection()) {
      return new DocuShareCollection(document, authentication, handle, parentHandle);
    }
    return new DocuShareFile(document, authentication, handle, parentHandle);
  }
    
  /**
     * Creates a new <code>DocuShareMember</code> with the metadata, which may 
     * be a file, URL or collection.
     * @param document the metadata for the file, URL or collection.
     * @param authentication the user authenication for the file, URL or collection.
   */
  DocuShareMember(DocuShareXmlDocument document, 
                  DocuShareAuthentication authentication,
                  DietDocuShareHandle handle,
                  DietDocuShareHandle parentHandle) {
    // document and authentication are assigned first because the handle built below from this may
    // read them.
    this.document = document;
    this.authentication = authentication;

    this.parentHandle = parentHandle;
    // A null handle is replaced with one built from this member, so getHandle never returns null.
    this.handle = (handle!=null? handle : new DietDocuShareHandle(this, authentication));
  }

  public RepositoryMemberProperty getTitle() {
    return new RepositoryMemberProperty("TITLE", document.getTitle());
  }

  /*
   * Uses the DocuShare handle ID as the label.
   */
  public String getLabelName() {
    DocuShareCommand command = getDocuShareCommand();
    return command.getDocuShareHandleId();
  }

  public String getLocation() {
    return getMemberUrl();
  }

  public RepositoryMemberProperty getDescription() {
    return new RepositoryMemberProperty("DESCRIPTION", document.getDescription());
  }

  public String getOwnerName() {
    return document.getOwnerName();
  }

  /**
   * Returns a string representation for the creation date. This format
   * uses the DocuShare "MemberDateFormat" from the LabelsBundle.
   * @see DateFormat
   */
  public String getCreationDate() {
    String dateString = document.getCreateDate();        

    // A missing or empty date yields "". This also guards parseDocuShareDate, which reads the last
    // character.
    if (dateString==null || dateString.length()==0) {
      return "";
    }

    try {
      // The printer is built once per member, using the member's locale pattern.
      if (datePrinter==null) {
	datePrinter =
	  new SimpleDateFormat(I18N.getMessage("MemberDateFormat",
					       msgBundle,
					       getLocale()));
      }
      dateString = datePrinter.format(parseDocuShareDate(dateString));
    } catch (ParseException ex) {
      // An unparsable date yields "" rather than an exception.
      dateString = "";
    }
    return dateString;
  }

  // the parsers are shared by every member, so one thread at a time uses them
  private static synchronized Date parseDocuShareDate(String dateString) throws ParseException {
    // A trailing 'Z' means UTC and is parsed as a literal in GMT. Any other ending is parsed as a
    // zone name such as "GMT+02:00".
    if (dateString.charAt(dateString.length()-1) == 'Z') {
      if (dateParserZ==null) {
	// The parsers are created lazily. SimpleDateFormat is not thread-safe, hence the synchronized
	// method.
	dateParserZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	dateParserZ.setTimeZone(TimeZone.getTimeZone("GMT"));
      }
      return dateParserZ.parse(dateString);
    } else {
      if (dateParserTZ==null) {
	dateParserTZ = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
      }
      return dateParserTZ.parse(dateString);
    }
  }
    
  public Enumeration getProperties() {
    // The properties are built once and cached. Later changes to the document do not show up here.
    if (memberProperties==null) {
      memberProperties = new Vector();
      RepositoryMemberProperty val;

      if ((val=getTitle())!=null) {
	memberProperties.addElement(val);
      }
      if ((val=getDescription())!=null) {
	memberProperties.addElement(val);
      }
    }

    return memberProperties.elements();
  }

  /**
   * Returns a <code>Handle</code> for accessing this object.
   */
  public COM.cymelia.dae.repository.Handle getHandle() {
    return handle;
  }
  
  /**
   * Returns a <code>DietDocuShareHandle</code> for accessing this object.
   */
  public DietDocuShareHandle getDocuShareHandle() {
    return handle;
  }

  public COM.cymelia.dae.repository.Handle getParent() {
    return parentHandle;
  }
  
  public DietDocuShareHandle getDocuShareParent() {
    return parentHandle;
  }
  
  public Repository getRepository() {
    return DocuShareRepository.getRepository();
  }
  
  /**
   * Returns a URL representing the location of the file.
   * @returns the file URL.
   */
  public String getContentUrl() {
    return document.getContentUrl();
  }
  
  /**
   * Returns the MIME type of the file contents.
   * @return the MIME content type of the file..
   */
  public String getContentType() {
    return document.getContentType();
  }
    
  /**
   * Returns the size of the file contents.
   * @return the size of the contents in bytes.
   */
  public int getContentLength() {
    return document.getSize();
  }
  
  /**
   * Compare two <code>DocuShareMember</code> to find ordering.
   * @return an integer indicating ordering.
   */
  public int compareTo(Object other) throws ClassCastException {
    // Use the comparison provided by the XML document.
    return document.compareTo(((DocuShareMember)other).document);
  }
  
  DocuShareAuthentication getAuthentication() {
    return authentication;
  }

  Locale getLocale() {
    return document.getLocale();
  }
    
  DocuShareXmlDocument getXmlDocument() {
    return document;
  }
  
  DocuShareCommand getDocuShareCommand() {
    return document.getDocuShareCommand();
  }
    
  /**
   * Returns the URL for this member.
   * @see DocuShareXmlDocument#getMemberUrl
   */
  String getMemberUrl() {
    return document.getMemberUrl();
  }

  /**
   * Returns the URL up to the <code>"/dsweb"</code> or <code>"/dscgi/ds.py"</code>
   * string.
   * @return the URL of the service, without the command.
   */
  String getRepositoryUrl() {
    DocuShareCommand command = getDocuShareCommand();
    String baseUrl = command.getDocuShareBaseUrl();

    int pos = baseUrl.indexOf(command.getPathPrefix());

    // If not found, just return the URL (minus the command and handle).
    return (pos<0? baseUrl : baseUrl.substring(0, pos));
  }

  static {
    Debug.addDebuggableClass(DocuShareMember.class);
  }
}
