package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.repository.InvalidRepositoryParameterException;
import COM.cymelia.dae.repository.RepositoryException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Utility methods for creating URLs.
 */
public class DocuShareCommand {

  /**
   * Debugging flag for the DocuShareCommand class, default is false.
   */
  private static boolean debug = false;
        
  /**
   * Sets (or clears) debugging of the DocuShareCommand class.
   */
  public final static void setDebug(boolean enabled) {
    debug = enabled;
  }
  
  /**
   * Returns the state of DocuShareCommand class debugging.
   */
  public final static boolean getDebug() {
    return debug;
  }

  /**
   * Handle IDs have the form
   * <pre>
   *   handle: [a-zA-Z]+'-'[0-9]+
   * </pre>
   */
  private final static String docuShareCollectionHandle = "Collection-";

  private final static String docuShareFileHandle2x = "File-";

  private final static String docuShareFileHandle30 = "Document-";  // DS 3.0

  private final static String docuShareUrlHandle = "URL-";

  private final static String defaultDocuShareHandle = docuShareFileHandle2x;

  /**
   * The keyword presence in the URL indicates DocuShare 2.0
   */
  public final static String docuSharePathPrefix2x = "/dscgi/ds.py";

  private final static String docuShareAdminPathPrefix2x = "/dscgi/admin.py";

  /**
   * The keyword presence in the URL indicates DocuShare 3.0
   */
  public final static String docuSharePathPrefix3x = "/dsweb";

  /**
   * URL commands have a trailing '/'.
   */
  final static String viewCommand = "View";
  
  final static String fileCommand = "Get";
  
  final static String[] commandsPath = {"/"+viewCommand+"/", "/"+fileCommand+"/"};

  /**
   * URL without any authentication information as would be returned from
   * the DocuShare REST request.
   */
  private String docuShareBaseUrl;

  /**
   * DocuShare handle ID without the class.
   */
  private String docuShareHandleId = "";

  /**
   * The DocuShare command as extracted from the URL or used when converting
   * a handle to a URL.
   */
  private String docuShareCommand = "";

  /**
   * The DocuShare handle type. To avoid forcing applications to know the
   * type and handle ID are delimited by a dash, we return the type without
   * the delimiter in the public accessors and mutators.
   */
  private String handleType = "";

  /**
   * <code>"/dsweb"</code> or <code>"/dscgi/ds.py"</code>
   */
  private String pathPrefix = "";

  private final static String labelsBundle = "COM.cymelia.dae.modules.DocuShare.LabelsBundle";

  /**
   * Creates a new <code>DocuShareCommand</code> object for accessing
   * the object specified by the <code>handleID</code> using the operation
   * of the <code>command</code> object.
   */
  DocuShareCommand(DocuShareCommand command, String handleID) {
    this(command, null, handleID, I18N.getLocale());
  }

  DocuShareCommand(DocuShareCommand command, String handleID,
                   Locale locale) {
    this(command, null, handleID, locale);
  }
  
  DocuShareCommand(DocuShareCommand command, String operation, String handleID) {
    this(command, operation, handleID, I18N.getLocale());
  }

  /**
   * Creates a new <code>DocuShareCommand</code> object for accessing
   * the object specified by the <code>handleID</code> and using the defined
   * <code>operation</code>. If the operation is <code>null</code> then the
   * operation on the <code>command</code> object is used.
   */
  DocuShareCommand(DocuShareCommand command, String operation, String handleID,
                   Locale locale) {
    // The new URL is base, then "/", the operation or this command's own command, then "/" and the
    // handle. It is reparsed from scratch, so the handle must contain a '-'.
    this(command.getDocuShareBaseUrl()+"/"+
         (operation==null? command.getCommand() : operation)+
         "/"+handleID,
         locale);
  }

  DocuShareCommand(String commandUrl) throws RepositoryException {
    this(commandUrl, I18N.getLocale());
  }
  
  /**
   * Creates a new <code>DocuShareCommand</code> object from a URL.
   */
  DocuShareCommand(String memberUrl, Locale locale) throws RepositoryException {
    // A null or empty URL is rejected here, before any parsing, with the localized missing-URL
    // message.
    if (memberUrl==null || memberUrl.length()==0) {
      throw new InvalidRepositoryParameterException(I18N.getMessage("Exception_MissingURL",
                                                                    labelsBundle,
                                                                    locale));
    }

    try {
      parseCommandUrl(memberUrl, locale);
      // The URL is rebuilt from the parsed parts and checked as a java.net.URL, so a malformed
      // result is also rejected. getMemberUrl() is used rather than the input, so only the rebuilt
      // form must parse.
      new URL(getMemberUrl()); // validate the url
    } catch (RepositoryException repEx) {
      // Parse errors are rethrown unchanged. Only MalformedURLException is wrapped with the
      // invalid-URL message.
      throw repEx;
    } catch (MalformedURLException ex) {
      throw new InvalidRepositoryParameterException(
          I18N.formatMessage(I18N.getMessage("Exception_InvalidDocuShareURL",
                                             labelsBundle,
                                             locale),
                             locale,
                             memberUrl),
          ex);
    }
  }
  
  /**
   * Returns the DocuShare HTTP server base URL for
   * all requests, including the path prefix but not the command or handle.
   * <pre>
   * e.g. http://myserver/dscgi/ds.py
   *      http://myserver/dsweb
   * </pre>
   */
  public String getDocuShareBaseUrl() {
    return docuShareBaseUrl;
  }

  /**
   * Returns the DocuShare handle, as extracted from the URL.
   */
  public String getDocuShareHandleId() {
    return docuShareHandleId;
  }
  
  public String getCommand() {
    return docuShareCommand;
  }

  /**
   * Returns the DocuShare handle type, without a trailing dash.
   */
  public String getHandleType() {
    String typeString = handleType;
    
    // handleType keeps its dash, e.g. "Collection-". The dash is stripped here to give
    // "Collection".
    if (typeString.endsWith("-")) {
      typeString = typeString.substring(0, typeString.length()-1);
    }
    return typeString;
  }

  /**
   * Returns the URL for the specifiec handle.
   */
  public String getMemberUrl() {
    return getCommandUrl(docuShareCommand);
  }
  
  /**
   * Returns the URL for the specifiec handle, using the given operation.
   */
  public String getCommandUrl(String operation) {
    return (operation!=null && operation.length()>0 ?
            docuShareBaseUrl+"/"+operation+"/"+docuShareHandleId :
            docuShareBaseUrl+"/"+docuShareHandleId);
  }

  /**
   * Returns the path prefix that applies to all requests.
   * Currents values are either <code>"/dsweb"</code> or
   * <code>"/dscgi/ds.py"</code>.
   */
  public String getPathPrefix() {
    return pathPrefix;
  }
  
  public boolean isCollection() {
    return handleType.equals(docuShareCollectionHandle);
  }

  /**
   * Returns <code>true</code> if the handle matches either "File-" or "Document-".
   */
  public boolean isFileMember() {
    return isFileHandle(handleType);
  }
  
  /**
   * Returns <code>true</code> if the argument matches either "File-" or "Document-".
   */
  public static boolean isFileHandle(String handle) {
    // This is a substring match, not an equality test, so any string containing "Document-" or
    // "File-" counts as a file.
    return (handle.indexOf(docuShareFileHandle30)>-1
            || handle.indexOf(docuShareFileHandle2x)>-1);
  }

  public boolean isUrlMember() {
    return handleType.equals(docuShareUrlHandle);
  }

  /**
   * Uses the DocuShare handle, DocuShare base URL and command to determine
   * whether this object matches another.
   */
  public boolean equals(Object object) {
    if (!(object instanceof DocuShareCommand)) {
      return false;
    }

    DocuShareCommand other = (DocuShareCommand)object;

    // The handle type and path prefix take no part in equality. The comparisons assume
    // docuShareBaseUrl is set, which every completed constructor ensures.
    return (docuShareHandleId.equals(other.docuShareHandleId)
            && docuShareBaseUrl.equals(other.docuShareBaseUrl)
            && docuShareCommand.equals(other.docuShareCommand));
  }

  public int hashCode() {
    // Only the handle ID is hashed. Equal objects always share it, so this agrees with equals.
    return docuShareHandleId.hashCode();
  }

  /**
   * Returns the handle member URL and class.
   */
  public String toString() {
    return "#<"+getClass().getName()+" "+getMemberUrl()+","+getHandleType()+">#";
  }
  
  /*
   * Splits a DocuShare member URL of the form
   *   base-url path-prefix "/" command "/" handle ["/" ...]
   * into its base URL, path prefix, command and handle. The path prefix is
   * "/dsweb", "/dscgi/ds.py" or "/dscgi/admin.py"; without one, the URL must
   * contain "/View/" or "/Get/". The handle must contain a '-'.
   */
	private void parseCommandUrl(String memberUrl, Locale locale) throws
                                                                      InvalidRepositoryParameterException {
    int startOfCommand = 0;
    int i = -1;
    String handle = null;
    
    // Remove any trailing slash -- URL only
    if (memberUrl.endsWith("/")) {
      // Only one trailing slash is removed, so the handle does not end in an empty segment.
      memberUrl = memberUrl.substring(0, memberUrl.length()-1);
    }
    
    // Look for the path prefix (DocuShare 3.0, 2.0, admin.py or other)
    int endOfRoot;
    // Prefixes are tried in order: "/dsweb", then "/dscgi/ds.py", then "/dscgi/admin.py". A URL
    // holding both "/dsweb" and "/dscgi/ds.py" is treated as 3.0.
    if ((endOfRoot=memberUrl.indexOf(docuSharePathPrefix3x))>=0) {
      startOfCommand = endOfRoot + docuSharePathPrefix3x.length()+1;
      pathPrefix = docuSharePathPrefix3x;

    } else if ((endOfRoot=memberUrl.indexOf(docuSharePathPrefix2x))>=0) {
      startOfCommand = endOfRoot + docuSharePathPrefix2x.length()+1;
      pathPrefix = docuSharePathPrefix2x;

    } else if ((endOfRoot=memberUrl.indexOf(docuShareAdminPathPrefix2x))>=0) {
      startOfCommand = endOfRoot + docuShareAdminPathPrefix2x.length()+1;
      pathPrefix = docuSharePathPrefix2x;

    } else {
      // No path prefix - at least one of "/View/" or "/Get/"
      // must be present.
      for (i=0; i<commandsPath.length
             && (startOfCommand=memberUrl.lastIndexOf(commandsPath[i]))<=0; i++);
      // The root ends where the command path starts
      endOfRoot = startOfCommand;
      startOfCommand++;     // skip over the '/' character
      
      // Assuming 2.0
      pathPrefix = docuSharePathPrefix2x;
    }
    
    // i is still -1 only when one of the prefix branches ran.
    if (i<0) {
      // A path prefix was found; find which command follows it
      String tmp = memberUrl.substring(startOfCommand-1);

      for (i=0; i<commandsPath.length && tmp.indexOf(commandsPath[i])<0; i++);
    }
    
    // No recognized command was found
    if (i>=commandsPath.length) {
      throw new InvalidRepositoryParameterException(
          I18N.formatMessage(I18N.getMessage("Exception_InvalidDocuShareURL",
                                             labelsBundle,
                                             locale),
                             locale,
                             memberUrl),
          "The URL does not contain a recognizeable handle or command (View or Get)");
    }

    docuShareBaseUrl = memberUrl.substring(0, endOfRoot)+pathPrefix;

    // The command starts either at the last occurrence of a command path
    // or right after the path prefix.
    int startOfHandle = startOfCommand + commandsPath[i].length() - 1;

    // The end is startOfHandle-1, so the slash after the command is left out, giving "View".
    docuShareCommand = memberUrl.substring(startOfCommand, startOfHandle-1);
    
    // Get the handle. It is delimited on the end by a slash or the end of
    // the string.
    if ((i=memberUrl.indexOf('/', startOfHandle))>0) {
      handle = memberUrl.substring(startOfHandle, i);
    } else {
      handle = memberUrl.substring(startOfHandle);
    }
    // The stored ID keeps its type, e.g. "Collection-5", as used by getCommandUrl and
    // getLabelName.
    docuShareHandleId = handle;
    
    // Isolate the handle class and handle ID
    int handleTypeEndIdx;
    // At least one character must come before the '-'. The type is stored with the dash included,
    // e.g. "Collection-".
    if ((handleTypeEndIdx=handle.indexOf('-'))>0) {
      handleType = handle.substring(0, ++handleTypeEndIdx);
    } else {
      // Object is not a DocuShare handle
      handleType = "";
      if (getDebug()) {
        Log.logDebugMessage(toString());
      }
      throw new InvalidRepositoryParameterException(
          I18N.formatMessage(I18N.getMessage("Exception_InvalidDocuShareURL",
                                             labelsBundle,
                                             locale),
                             locale,
                             memberUrl),
          "The URL does not contain a recognizeable handle or command (View or Get)");
    }
    if (getDebug()) {
      Log.logDebugMessage(toString());
    }
  }
  
  static {
    Debug.addDebuggableClass(DocuShareCommand.class);
  }
}
