package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.System.JobParameters;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.FDLUtility;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.services.Programmatic.BasicOperation;
import COM.cymelia.dae.services.Programmatic.Operation;
import COM.cymelia.dae.services.Programmatic.OperationsManager;

import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

abstract class CredentialsOperation extends BasicOperation implements Operation {
    /**
     * Debug logging starts on here, unlike Credential.
     */
    private static boolean debug = true;
    
    public static boolean getDebug() {
        return debug;
    }
    public static void setDebug(boolean t) {
        debug = t;
    }
// the name of the attribute that specifies the user
    public static String USER = "username";
    public String getDTD() {
        return "Undefined yet";
    }
    public void register(OperationsManager opm) {
        // The manager is stored before registering, so the reference is already set when
        // addOperation runs.
        operationsManager = opm;
        opm.addOperation(this);
    }
    protected boolean checkEditableCredentials(CredentialsFactory cf,
                                               String key) {
        // Returns true only if an editable credential element has a key attribute equal to key,
        // and key must not be null.
        Iterator it = cf.editableCredentialsElementIterator();
        while (it.hasNext()) {
            Element currCred = (Element)it.next();
            String currKey = currCred.getAttribute("key");
            if (key.equals(currKey)) {
                return true;
            }
        }
        return false;
    }

    /** Helper method.  Gets the user name from the operation element, falling
        back to the user name of the current job. */
    protected String getUserName(Element op) {
        String username = op.getAttribute(USER);
        // DOM getAttribute gives an empty string for an absent attribute, so both checks fall back
        // to the job's UserName parameter, which may itself be null.
        if ((username == null) || (username.length() == 0)) {
            username = (String)JobParameters.current().
                getParameter("UserName");
        }
        return username;
    }
    
    /** Helper method.  Gets an attribute of the top element and insures
	it exists with a non-zero length. If it fails, it marks the result
        element as failed. */
    protected String getAttribute(String attr, 
				  Element credentials, Element result) {
        if(debug) 
            Log.logDebugMessage("looking for attribute: "+attr);
	String attrValue = credentials.getAttribute(attr);
	if ((attrValue == null) || (attrValue.length() == 0)) {
	    // The result is marked failed before throwing, so the result element carries the reason
	    // even though the operation is aborted.
	    FDLUtility.markFailed(result,attr + " was invalid or missing");
	    throw new RuntimeException("No value for "+attr+" found");
	}
	return attrValue;
    }
	
    /** Helper method. Gets the "parameter" sub elements of the top element and
	insures they exist and are non-empty. If it fails, it marks the
        result	element as failed. */
    protected NodeList getElementsByTagName(String name, 
					    Element credentials,
					    Element result) {
	// The lookup always uses the fixed tag "parameter", and name appears only in the failure
	// messages.
	NodeList children = credentials.getElementsByTagName("parameter");
    	// An empty list is treated like a missing one: the result is marked failed and a
    	// RuntimeException ends the operation.
    	if ((children == null) || (children.getLength() == 0)) {
	    FDLUtility.markFailed(result,name + " was invalid or missing");
	    throw new RuntimeException("No elements named "+name+" found");
	}
	return children;
    }

    static {
        Debug.addDebuggableClass(CredentialsOperation.class);
    }
}
