package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.repository.DataMember;
import COM.cymelia.dae.repository.RepositoryAccessException;
import COM.cymelia.dae.repository.RepositoryException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * A DocuShare member whose content can be read as a stream.
 */
public class DocuShareFile extends DocuShareMember implements DataMember {

  /**
   * I18N message bundle for this class.
   */
  private final static String msgBundle = 
    "COM.cymelia.dae.modules.DocuShare.LabelsBundle";

  /**
   * Creates a new <code>DocuShareFile</code> with the URL for the file.
   * @param document information used to build the object. 
   */
  DocuShareFile(DocuShareXmlDocument document, 
                DocuShareAuthentication authentication, 
                DietDocuShareHandle handle, 
                DietDocuShareHandle parentHandle) {
    super(document, authentication, handle, parentHandle);
  }

  // begin implementation of the DataMember interface
  /**
   * Returns a user-knowable name of the file associated with this member.
   * @return the file name
   */
  public String getFileName() {
    return document.getFileName();
  }
  
  /**
   * Returns a input stream to the file's context.
   * This method is implementated by the repository since there is no 
   * way for the client to access the stream directly.  
   * 
   * @return the file's content.
   */
  public InputStream getContentStream () throws RepositoryException, IOException {
    String url = getContentUrl();
    HttpURLConnection urlc = 
      authentication.getHttpURLConnection(url, "GET");

    // The stream is opened before the content type is read. On a type mismatch it must be closed
    // below.
    InputStream inStream = urlc.getInputStream();
    String urlcContentType = urlc.getContentType();
    
    if (authentication != null) {
      // Cookies from the response are stored so that later requests carry the current session.
      authentication.updateCookies(urlc);
    }
    
    // Check that the content has not changed type from the one in
    // the member's metadata.
    if ((urlcContentType!=null
        && !urlcContentType.equals(getContentType()))) {
      try {
        // The stream is closed before throwing, so the connection is not left open.
        inStream.close();
      } catch (IOException ioe) {
        // fail silently, since we are about to throw RepositoryAccessException
      }
      throw new RepositoryAccessException(
          I18N.formatMessage(I18N.getMessage("Exception_ContentTypeChanged",
                                             msgBundle,
                                             getLocale()),
                             getLocale(),
                             url,
                             getContentType(),
                             urlcContentType));
    }

    return inStream;
  }
    
  // end implementation of the DataMember interface

  /**
   * Returns the member URL surround by <code>#&lt; &gt;#</code>
   * to prevent them from being interpreted as an HTML anchor.
   */
  public String toString() {
    return "#<"+getClass().getName()+" "+getMemberUrl()+">#";
  }
}
