package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.ContentType;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.Utilities.RFC1866;
import COM.cymelia.dae.Utilities.StreamUtilities;
import COM.cymelia.dae.protocol.webdav.WebDAVURLConnection;
import COM.cymelia.dae.repository.CantAddRepositoryMemberException;
import COM.cymelia.dae.repository.Handle;
import COM.cymelia.dae.repository.RepositoryException;
import COM.cymelia.dae.repository.RepositoryMemberProperty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Sends one document to a DocuShare collection as a multipart/form-data POST to its ApplyUpload
 * command and returns a handle to the new document.
 */
public class Upload {

  // The message bundle for I18N here
  private static final String msgBundle =
      "COM.cymelia.dae.modules.DocuShare.LabelsBundle";

  /**
   * Flag set to true if we want to debug automatically.  Default value is
   * false.
   */
  private static boolean debug = false;

  /**
   * Flag set to true if we want to measure DS upload performance.  Can be
   * set with -DCOM.xerox.dae.TraceTime.  Default value is false.
   */
  private static boolean traceTime =
    Boolean.getBoolean("COM.cymelia.dae.TraceTime");

  /**
   * Arbitrary boundary string for content type in post
   */
  private static final String BOUNDARY = "93534333493293409234";

  private static final String DASH2 = "--";

  /**
   * Set only by the collection-based constructor; it stays null when the upload is built from a
   * command.
   */
  private DietDocuShareHandle parentHandle = null;

  private DocuShareCommand collectionCommand;

  private DocuShareAuthentication authentication;

  private Locale locale;

  private String suggested_fileName;

  private Hashtable uploadProperties = new Hashtable();

  static {

    Debug.addDebuggableClass(Upload.class);
  }

  public static final void setDebug(boolean t) {
    debug = t;
  }

  public static final boolean getDebug() {
    return debug;
  }

  /**
   * Constructor for the Upload object
   *
   * @param collection      The Collection to which to add the new document
   * @param suggested_fileName  the filename to which to name the new doc.
   * @param fileTitle       The title to which to name the new doc.
   * @param digest          a short string describing this document
   * @param description     a string describing this document
   */
  Upload(DocuShareCollection collection, String suggested_fileName,
         String fileTitle, String digest, String description) {
    this(collection, collection.getAuthentication(), suggested_fileName,
         fileTitle, digest, description, null);
  }

  /**
   * Constructor for the Upload object
   *
   * @param collection      The Collection to which to add the new document
   * @param authentication  the credentials used for the upload
   * @param suggested_fileName  the filename to which to name the new doc.
   * @param fileTitle       The title to which to name the new doc.
   * @param digest          a short string describing this document
   * @param description     a string describing this document
   * @param customProp      a set of properties describing this document
   */
  Upload(DocuShareCollection collection,
         DocuShareAuthentication authentication,
         String suggested_fileName, String fileTitle, String digest,
         String description, Set customProp) {
    this(collection.getDocuShareCommand(), collection.getLocale(),
         authentication, suggested_fileName, fileTitle, digest,
         description, customProp);

    parentHandle = (DietDocuShareHandle) collection.getHandle();
  }

  Upload(DocuShareCommand parentCmd, Locale locale,
         DocuShareAuthentication authentication,
         String suggested_fileName, String fileTitle, String digest,
         String description) {
    this(parentCmd, locale, authentication, suggested_fileName,
         fileTitle, digest, description, null);
  }

  Upload(DocuShareCommand parentCmd, Locale locale,
         DocuShareAuthentication authentication,
         String suggested_fileName, String fileTitle, String digest,
         String description, Set customProp) {
    this.collectionCommand = parentCmd;
    this.locale = locale;
    this.authentication = authentication;
    this.suggested_fileName = suggested_fileName;

    // The digest is sent as "description" and the description as "summary".
    if (digest != null)
      uploadProperties.put("description", digest);
    if (description != null)
      uploadProperties.put("summary", description);

    // fileTitle must not be null, since Hashtable.put throws NullPointerException on a null value.
    uploadProperties.put("title", fileTitle);
    uploadProperties.put("max_versions", "4");
    uploadProperties.put("keep_versions", "4");
    uploadProperties.put("class", "File");
    uploadProperties.put("apply", "Apply");
    // Custom properties are added after the defaults, so one with the same name replaces "title",
    // "class" or the version counts. Pairs with a null name or value are skipped.
    if (customProp != null) {
      Iterator it = customProp.iterator();
      while (it.hasNext()) {
        RepositoryMemberProperty p = (RepositoryMemberProperty) it.next();
        String k = p.getName();
        String v = p.getValue();
        if ((k != null) && (v != null))
          uploadProperties.put(k, v);
      }
    }
  }

  /**
   * Uploads the contents of the specified input stream
   *
   * @param  in                   stream of upload file contents
   * @param  mimeType             mime type of the uploaded contents
   * @return                      The newly created document handle
   * @exception  RepositoryException  if the upload fails
   */

  Handle uploadFile(InputStream in, String mimeType) throws RepositoryException {
    HttpURLConnection uc = null;
    String docuShareURL = null;
    // A null mime type is rejected before any connection is opened, because it is needed for the
    // file part's Content-Type and default file suffix.
    if (mimeType == null)
        throw new CantAddRepositoryMemberException
            (I18N.formatMessage(I18N.getMessage("Exception_Upload", msgBundle, locale), locale,
                        collectionCommand.getMemberUrl()), "Null mime type");
    try {
        Date start = null;
        // start stays null unless debugging or tracing; each logTraceTime call returns the start
        // of the next timed interval.
        if (getDebug() || traceTime) start = new Date();

        uc = uploadContent(uploadProperties, in, mimeType);
        if (getDebug() || traceTime)
          start = Log.logTraceTime(start, "DocuShare upload: "+this);

        docuShareURL = readUploadResponseDS(uc);
        if (getDebug() || traceTime)
          start = Log.logTraceTime(start, "DocuShare upload response: "+
                                   this+"[NewDoc="+docuShareURL+"]");

    } catch (RepositoryException rex) {
        // Repository errors pass through unchanged; only IOExceptions are wrapped with the
        // localized upload message. The finally block still disconnects in both cases.
        throw rex;
    } catch (IOException ex) {
      throw new CantAddRepositoryMemberException(
           I18N.formatMessage(I18N.getMessage("Exception_Upload", msgBundle, locale), locale,
                              collectionCommand.getMemberUrl()) +
          " [" + ex.getMessage() + "]"
            , ex);
    } finally {
      if (uc != null) {
        // uploadContent always returns a WebDAVURLConnection, so this cast holds. The log line
        // only records an unclosed connection; disconnect runs either way.
        if (!((WebDAVURLConnection) uc).isConnectionClosed()) {
        Log.logDebugMessage("**** CLOSING UrlConnection after uploading document: "+uc);
        }
        uc.disconnect();
      }
    }

    // Create a new handle
    return new DietDocuShareHandle(
        new DocuShareCommand(docuShareURL, locale), locale, authentication, parentHandle);
  }

  public String toString() {
    return "Upload[" + collectionCommand + "]";
  }

  private HttpURLConnection uploadContent(Hashtable uploadProperties,
                                          InputStream contentStream,
                                          String mimeType) throws IOException {

    String commandURL = collectionCommand.getCommandUrl("ApplyUpload");

    if (getDebug()) {
      Log.logDebugMessage("Upload URL="+commandURL);
    }

    if (commandURL.regionMatches(true, 0, "http", 0, "http".length())) {
      commandURL = "webdav"+commandURL.substring(4);
    } 
    else if (!commandURL.startsWith("webdav")) {
      throw new IllegalArgumentException("DocuShare URL "
                                         +commandURL
                                         +" does not begin with \"http\" or \"webdav\"");
    }

    // Now open a connection to the server.

    WebDAVURLConnection uc = authentication.getHttpURLConnection
      (commandURL, "POST");

    // Adding headers:

    uc.setRequestProperty("Content-Type", 
                          "multipart/form-data; " +
                          "boundary=" + BOUNDARY);
    try {
      OutputStream os = uc.getOutputStream();


      // Write the form data as a set of multi-part form fields.

      // multipart lines end with CRLF, whatever the platform
      String lineSep = "\r\n";

      // This writes into the instance table, so "parent" is added on every call and overrides any
      // custom property of that name.
      uploadProperties.put("parent", collectionCommand.getDocuShareHandleId());

      // Hashtable enumeration order is unspecified, so the form fields go out in no fixed order,
      // not in insertion order.
      Enumeration e = uploadProperties.keys();
      while (e.hasMoreElements()) {
        String name = (String) e.nextElement();
        String uploadData = DASH2 + BOUNDARY + lineSep + 
          "Content-Disposition: form-data; " +
          "name=\"" + name + "\"" + lineSep +
          lineSep + 
          uploadProperties.get(name) + lineSep;
        os.write(uploadData.getBytes());
      }
      // write the upload part header
      String filename = ( (suggested_fileName != null)
                          ?
                          suggested_fileName
                          :
                          "DAE" + ContentType.getFileSuffix(mimeType) );
   
      String uploadData = DASH2 + BOUNDARY + lineSep + 
        "Content-Disposition: form-data; " +
        "name=\"" + "dsdocument\"" +
        "; filename=\"" +  
        RFC1866.encodeLiteral(filename) +
        "\"" + lineSep;
      uploadData = uploadData + "Content-Type: " +
        mimeType + 
        lineSep + lineSep;
      os.write(uploadData.getBytes());

      // Copy data from the file to the http connection
      StreamUtilities.streamCopyUntilEOF (contentStream, os);

      // The CRLF before the closing boundary belongs to the delimiter, so the uploaded bytes
      // themselves are not altered.
      os.write(lineSep.getBytes());

      // write final header
      os.write((DASH2 + BOUNDARY + DASH2 + lineSep).getBytes());

      // The caller's stream is closed here on success and in the catch below on failure, so
      // uploadContent always owns and closes it.
      contentStream.close(); 
      os.flush(); 
    } catch (IOException ex) {
      // the caller never gets the connection: release it and the content here
      contentStream.close();
      uc.disconnect();
      throw ex;
    }

      
    // The connection is returned still open; uploadFile reads the response from it and disconnects
    // it in its finally block.
    return uc;
  }

  private String readUploadResponseDS(HttpURLConnection uc) throws IOException {
    DocuShareResponse rsp = new DocuShareResponse(uc, authentication);

    if (getDebug()) Log.logDebugMessage(collectionCommand + " " + rsp);

    // A 404 while holding guest cookies is reported as a missing-password error; this check runs
    // before isFailure so it takes precedence over the generic upload error.
    if (rsp.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND
        && Login.isGuestCookies(authentication.getCookies())) {
      throw new CantAddRepositoryMemberException(
          I18N.formatMessage(
              I18N.getMessage("Exception_UploadNoPassword", msgBundle, locale),
              locale, collectionCommand.getMemberUrl()),
          rsp.toString());
    }

    if (rsp.isFailure()) {
      throw new CantAddRepositoryMemberException(
          rsp.appendDocuShareMessage(
              I18N.formatMessage(
                  I18N.getMessage("Exception_Upload", msgBundle, locale),
                  locale, collectionCommand.getMemberUrl())),
          rsp.toString());
    }

    // The new document is known only through this header; without it no handle can be built, so
    // the upload counts as failed.
    String handle = uc.getHeaderField("DocuShare-Handle");

    if (handle == null) {
      throw new CantAddRepositoryMemberException(I18N.formatMessage(I18N.getMessage("Exception_Upload", msgBundle, locale),
                                                                    locale,collectionCommand.getMemberUrl()),
          "No value returned in DocuShare-Handle header.", true);
    }

    // For example, handle "H" gives base URL + "/Get/H".
    final String newURL = collectionCommand.getDocuShareBaseUrl() + "/Get/"
        + handle;

    if (getDebug())
      Log.logDebugMessage("Uploaded new docuShareURL=" + newURL);

    return newURL;
  }
}
