/*
 * Handles the AddCredentials programmatic operation. It reads the request's credentials element
 * and gathers its parameter name/value pairs. It stores them through the CredentialsFactory for
 * the named repository and user, under a freshly generated global ID, and replies with an element
 * reporting that ID as the key. register hands the instance to an OperationsManager, which then
 * calls doOperation.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.IO.Lock.GlobalIDGenerator;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.ExceptionWrapper;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.XmlHelper;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.services.Programmatic.Operation;
import COM.cymelia.dae.services.Programmatic.OperationsManager;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class Add extends CredentialsOperation implements Operation
{
	private static boolean debug = false;

	public static boolean getDebug() {
		return debug;
	}

	public static void setDebug(boolean t) {
		debug = t;
	}

	public Add()
	{
		this.name = "AddCredentials";
		this.description = "Creates new login credentials";
	}

	public String getDTD()
	{
		return "Undefined yet";
	}

	public void register(OperationsManager opm)
	{
		this.operationsManager = opm;
		opm.addOperation(this);
	}

	public org.w3c.dom.Element doOperation(org.w3c.dom.Document doc, org.w3c.dom.Element operationType)
	{
		if(debug) {
			try {
				// Failures while logging are ignored so debug output cannot stop the operation.
				Log.logDebugMessage("operation= " + XmlHelper.generateXML(operationType));
			}
			catch(Exception e) {
				// ignore it
			}
		}

		String userName = getUserName(operationType);
		// The reply reuses the request's tag name, and it is also passed to the attribute helpers
		// below.
		Element result = doc.createElement(operationType.getTagName());
		try {
			// get the needed elements
			Element credentials = XmlHelper.getFirstChildElement(operationType,
				"credentials");
			String label = getAttribute("label", credentials, result);
			String repositoryName = getAttribute("repository", credentials, result);

			NodeList parms = getElementsByTagName("parameter", credentials, result);
			int numParms = parms.getLength();

			HashMap credentialsMap = new HashMap();
			for(int i = 0; i < numParms; i++) {
				Element currParm = (Element)parms.item(i);
				String name = getAttribute("name", currParm, result);
				// This is read without the helper, so a missing value attribute stores DOM's empty
				// string. A repeated name keeps only its last value.
				String value = currParm.getAttribute("value");
				credentialsMap.put(name, value);
			}

			// The same ID string is the storage key given to cf.add and the key attribute sent
			// back to the client.
			byte[] gid = GlobalIDGenerator.getNextGlobalID();
			String gidString = GlobalIDGenerator.globalIDToString(gid);
			CredentialsFactory cf = CredentialsFactory.getCredentialsFactory(repositoryName, userName);
			cf.add(gidString, label, credentialsMap);

			// add an element to return to the client for success
			Element report = doc.createElement("report");
			Element elem = doc.createElement("credentials");
			elem.setAttribute("key", gidString);
			report.setAttribute("status", "succeeded");
			report.appendChild(elem);
			result.setAttribute("status", "succeeded");
			result.appendChild(report);

			return result;
		}
		catch (Exception e) {
			Log.logDebugMessage(XmlHelper.generateXML(result));
			// If result already has a report child, the reply is returned and the exception is
			// only logged. Otherwise the exception is rethrown through ExceptionWrapper.
			if(XmlHelper.getFirstChildElement(result, "report") == null) {
				ExceptionWrapper.hurl(e, e.getMessage());
			}
			else {
				Log.logException(e, "FYI returning XML response");
			}
			return result;
		}
	}

	static {
		Debug.addDebuggableClass(Add.class);
	}
}
