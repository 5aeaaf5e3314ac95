/*
 * Carries out the DeleteCredentials operation: reads the user name and the key and repository
 * attributes of the credentials element from the operation XML, gets a CredentialsFactory for that
 * repository and user, and deletes the key if it is editable. Success returns a result element
 * with status succeeded and a report that names the key; a failure is rethrown unless a report
 * already exists, in which case it is logged and the result returned.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.ExceptionWrapper;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.FDLUtility;
import COM.cymelia.dae.extensions.XML.XmlHelper;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.services.Programmatic.Operation;
import COM.cymelia.dae.services.Programmatic.OperationsManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

class Delete extends CredentialsOperation implements Operation {

  private static boolean debug = false;
  public static boolean getDebug() {
    return debug;
  }
  public static void setDebug( boolean t) {
    debug = t;
  }

  public Delete() {
    name = "DeleteCredentials";
    description = "Deletes login credentials";
  }

  public String getDTD() { return "Undefined yet"; }
  /**
   * Keeps the manager and adds this operation to it.
   */
  public void register( OperationsManager opm) {
    operationsManager = opm;
    opm.addOperation( this);
  }

  /**
   * Deletes the credentials named by the operation's credentials element and
   * returns a result element carrying the report.
   */
  public Element doOperation( Document doc, Element operationType) {
    if( debug) Log.logDebugMessage( "operation= " + XmlHelper.generateXML( operationType));
    String userName = getUserName( operationType);

    Element result = doc.createElement( operationType.getTagName());

    Element elem;
    Element report;
    
    try {
      
      Element credentials = XmlHelper.getFirstChildElement( operationType, "credentials");
      // Both attributes are read through getAttribute, which also receives the result element.
      String key = getAttribute( "key", credentials, result);
      String repositoryName = getAttribute( "repository", credentials, result);
      CredentialsFactory cf = CredentialsFactory.getCredentialsFactory( repositoryName, userName);

      // Checked first because delete returns quietly for an unknown key; the throw goes to the
      // catch below, with the failure already marked on result.
      if( !checkEditableCredentials( cf, key)) {
        FDLUtility.markFailed( result, "Credentials with key: " + key + " not found (or not editable)");
        throw new RuntimeException( "Credentials not found");
      }

      cf.delete( key);
      // The report child is only appended after a successful delete.
      report = doc.createElement("report");
      elem = doc.createElement("credentials");
      elem.setAttribute("key", key);
      report.setAttribute("status", "succeeded");
      report.appendChild(elem);
      result.setAttribute( "status", "succeeded");
      result.appendChild(report);      
      return result;
    }
    
    catch( Exception e) {
      // With no report child the failure is rethrown with its message; otherwise it is logged and
      // the result built so far is returned.
      if( XmlHelper.getFirstChildElement( result, "report") == null) {
        // nothing in the report, so rethrow
        ExceptionWrapper.hurl( e, e.getMessage());
      } else {
        Log.logException( e, "FYI returning XML response");
      }
    }
    return result;
  }
  
  static {
    Debug.addDebuggableClass( Delete.class);
  }
}
