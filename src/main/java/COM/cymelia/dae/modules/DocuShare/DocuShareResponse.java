/*
 * Takes a snapshot of one HTTP exchange when it is constructed: the status code, the status
 * message and the DocuShare-Error header. At the same time it refreshes the given authentication's
 * cookies from the response. The getters then only read that snapshot.
 */
package COM.cymelia.dae.modules.DocuShare;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * <P>
 * DocuShare HTTP response processor.
 * </P>
 * 
 * 
 * @see java.net.HttpURLConnection
 */

public class DocuShareResponse {

  /** HTTP response status code */
  private int rspCode = 0;
  /** HTTP response status description */
  private String rspMsg;
  /** DocuShare specific response status description */
  private String rspDocuShareMsg;
  /** Failure ? */
  private boolean rspFailure;

  public DocuShareResponse(HttpURLConnection connection, DocuShareAuthentication authentication) throws IOException {
    // A FileNotFoundException from the connection is recorded as status 404 instead of being
    // propagated.
    try {rspCode = connection.getResponseCode();}
    catch (FileNotFoundException notfoundEx) {
      rspCode = HttpURLConnection.HTTP_NOT_FOUND;
    }
    // Drops the last two digits and compares with 200, so only 2xx counts as success: 204 gives
    // 200 and succeeds, 404 gives 400 and fails.
    rspFailure = rspCode - rspCode % 100 != HttpURLConnection.HTTP_OK;
    rspMsg = connection.getResponseMessage();
    rspDocuShareMsg = connection.getHeaderField("DocuShare-Error");
    // Cookies are refreshed only when an authentication with a cookie holder is given.
    if (authentication != null && authentication.getCookies() != null)
      authentication.getCookies().updateCookies(connection);
  } //*** DocuShareResponse **//

  public int getResponseCode() {
    return rspCode;
  } //*** getResponseCode **//
  public String getMessage() {
    return rspMsg;
  } //*** getMessage **//
  public String getDocuShareMessage() {
    return rspDocuShareMsg;
  } //*** getDocuShareMessage **//
  /**
   * Prefers the DocuShare error over the HTTP message, e.g. "Upload failed [reason]"; with
   * neither, the preamble is returned unchanged.
   */
  public String appendDocuShareMessage(String preamb) {
    if (rspDocuShareMsg != null)
      return preamb + " [" + rspDocuShareMsg + "]";
    else if (rspMsg != null)
      return preamb + " [" + rspMsg + "]";
    else
      return preamb;
  } //*** appendDocuShareMessage **//

  public boolean isFailure() {
    return rspFailure;
  } //*** isFailure **//

  public String toString() {
    return "#<" + getClass().getName() +
      " HTTP code=" + rspCode +
      (rspMsg == null ? "" : " " + rspMsg) +
      (rspDocuShareMsg == null ? "" :
      " [" + rspDocuShareMsg + "]") + ">#";
  }

} //*** DocuShareResponse **//
