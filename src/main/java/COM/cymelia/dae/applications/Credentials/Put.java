package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.ExceptionWrapper;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.FDLUtility;
import COM.cymelia.dae.extensions.XML.XmlHelper;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.services.Programmatic.Operation;
import COM.cymelia.dae.services.Programmatic.OperationsManager;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
   performs the putCredentials operation. Puts a Credentials element through
   the {@link 
   COM.cymelia.dae.repository.CredentialsFactory#add} method. The credentials
   with the same key must already exist as editable credentials; otherwise
   the operation fails. The operation has no response element other than
   status and the credentials elements key attribute for documentation.

   <p>Here's the XML <i>request</i> syntax:</p>

   <pre>
   &lt;putCredentials&gt;
   &lt;credentials repository="string" key="string" label="string"&gt;
   &lt;parameter name="string" value="string"/&gt;
   &lt;parameter name="string" value="string"/&gt;
   &lt;/credentials&gt;
   &lt;/putCredentials&gt;
   </pre>

   <p>The value of the <tt>repository</tt> attribute is the repository class
   name. The value of the <tt>label</tt> attribute is a humanly-readable
   string.</p>

   <p>The parameters are the credentials for the named repository.</p>
   */
class Put extends CredentialsOperation implements Operation {
  private static boolean debug = true;

  public static boolean getDebug ()  {
     return debug;
  }

  public static void setDebug (boolean t)  {
     debug = t;
  }

  public Put () {
    name = "PutCredentials";
    description = "Replaces existing login credentials";
  }

  public String getDTD () { return "Undefined yet"; }

  public void register (OperationsManager opm) {
    operationsManager = opm;
    opm.addOperation(this);
  }

  /**
   * Replaces the credentials of an existing editable key. It never creates new ones, and it
   * answers with only the key and the status.
   */
  public Element doOperation (Document doc, Element operationType) {
    if (debug)  {
      try {
        // the request carries credential values, so only its tag is logged
        Log.logDebugMessage("operation= " + operationType.getTagName());
      }
      catch (Exception e) {}
    }
    String userName = getUserName(operationType);
    Element result = doc.createElement(operationType.getTagName());
    try {
      Element credentials =
	XmlHelper.getFirstChildElement(operationType, "credentials");
      String label = getAttribute("label", credentials, result);
      String key = getAttribute("key", credentials, result);
      String repositoryName =
      	getAttribute("repository", credentials, result);
      NodeList parms = getElementsByTagName("parameter", credentials, result);
      int numParms = parms.getLength();
      HashMap credentialsMap = new HashMap();
      // A repeated parameter name keeps its last value. A missing value attribute is stored as an
      // empty string, but a missing name goes through getAttribute with the result.
      for (int i = 0; i < numParms; i++) {
	Element currParm = (Element)parms.item(i);
	String name = getAttribute("name", currParm, result);
	String value = currParm.getAttribute("value");
	credentialsMap.put(name, value);
      }
      CredentialsFactory cf =
	CredentialsFactory.getCredentialsFactory(repositoryName, userName);
      // An unknown key marks the result failed and throws. Whether the catch block rethrows or
      // returns the XML depends on whether a report child is present by then.
      if (! checkEditableCredentials(cf, key)) {
	FDLUtility.markFailed(result,
			      "Credentials with key: " + key + " not found");
	throw new RuntimeException("Credentials not found");
      }
      // The same add call stores new credentials, so the check above is the only thing that keeps
      // this operation to replacement.
      cf.add(key, label, credentialsMap);
      
      // The report is built only after add returns, so any earlier failure leaves the result
      // without one.
      Element report = doc.createElement("report");
      Element elem = doc.createElement("credentials");
      elem.setAttribute("key", key);
      // The status is set on the report as well as on the result.
      report.setAttribute("status","succeeded");
      
      report.appendChild(elem);
      
      result.setAttribute("status","succeeded");
      result.appendChild(report);
      
      return result;
    }
    catch (Exception e) {
      Log.logDebugMessage(XmlHelper.generateXML(result));
      if (XmlHelper.getFirstChildElement(result, "report") == null) {
	ExceptionWrapper.hurl(e, e.getMessage());
      }
      else {
	Log.logException(e, "FYI returning XML response");
      }
    }
    return result;
  }
  static {
    Debug.addDebuggableClass(Put.class);
  }
}
// end of COM.cymelia.dae.applications.Credentials.Put.java
