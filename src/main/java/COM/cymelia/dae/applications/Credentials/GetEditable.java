package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.System.Manager;
import COM.cymelia.dae.System.PersistentManagerInterface;
import COM.cymelia.dae.System.WithManager;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.ExceptionWrapper;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.FDLUtility;
import COM.cymelia.dae.extensions.XML.XmlHelper;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.repository.RepositoryManager;
import COM.cymelia.dae.services.Programmatic.Operation;
import COM.cymelia.dae.services.Programmatic.OperationsManager;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
   performs the GetEditableCredentials operation. Looks up the editable
   credentials element with the given key through the {@link
   COM.cymelia.dae.repository.CredentialsFactory#editableCredentialsElementIterator}
   method. The parameters returned are those of the repository's
   authentication element; a parameter whose <tt>echo</tt> attribute is
   <tt>false</tt> is returned without its stored value.

   <p>Here's the XML request syntax:</p>

   <pre>
   &lt;getEditableCredentials>
   &lt;credentials repository="string" key="string" />
   &lt;/getEditableCredentials>
   </pre>

   <p>The user name used is the DAE user name.</p>

   <p>If no editable credentials with the key are found, the result is
   marked as failed.</p>
*/
class GetEditable extends CredentialsOperation implements Operation {
    private static boolean debug = false;

    public static boolean getDebug ()  {
       return debug;
    }

    public static void setDebug (boolean t)  {
       debug = t;
    }

    public GetEditable () {
	name = "GetEditableCredentials";
	description = "Get editable login credentials";
    }

    public String getDTD () { return "Undefined yet"; }

    public void register (OperationsManager opm) {
	operationsManager = opm;
	opm.addOperation(this);
    }

    /**
     * Builds a response named after the request tag. On success it holds a report with one
     * credentials element that lists every parameter declared by the repository's authentication
     * element, not only those stored for the key.
     */
    public Element doOperation (final Document doc, Element operationType) {
	if (debug) Log.logDebugMessage("operation= " + XmlHelper.generateXML(operationType));
	String userName = getUserName(operationType);
	Element result = doc.createElement(operationType.getTagName());
	Element report = doc.createElement("report");
	String key = null;
	String label = null;
	try {
	    Element credentials =
		XmlHelper.getFirstChildElement(operationType, "credentials");
	    key = getAttribute("key", credentials, result);
	    String repositoryName = getAttribute("repository",
						 credentials, result);
	    // A repository name that matches no repository class gives a failed result instead of an
	    // exception.
	    Repository repository = getRepositoryFromName(repositoryName);
	    if (repository == null) {
		FDLUtility.markFailed(result, "repository was invalid or missing");
		return result;
	    }
	    Element repositoryAuthParms =
		getRepositoryAuthParameters(repository);
	    Log.logDebugMessage("repository parameters: " + XmlHelper.generateXML(repositoryAuthParms));
	    CredentialsFactory cf =
		CredentialsFactory.
		getCredentialsFactory(repositoryName, userName);
	    // get credential elements from the factory and collect the
	    // parameters of the one with the requested key
	    Map credentialsMap = null;
	    // The loop does not stop at the first match. If several editable credentials share the
	    // key, the last match's label and parameters are kept, because credentialsMap is replaced
	    // on each match.
	    Iterator credentialsIterator =
		cf.editableCredentialsElementIterator();
	    if (credentialsIterator != null) {
		while (credentialsIterator.hasNext()) {
		    Element currCred = (Element)credentialsIterator.next();
		    String currKey = currCred.getAttribute("key");
		    if (key.equals(currKey)) {
			label = currCred.getAttribute("label");
			credentialsMap = new HashMap();
			for (Element parmElement =
				 XmlHelper.getFirstChildElement(currCred);
			     parmElement != null;
			     parmElement =
				 XmlHelper.getNextSiblingElement(parmElement)) {
			    String name = parmElement.getAttribute("name");
			    String value = parmElement.getAttribute("value");
			    credentialsMap.put(name, value);
			}
		    }
		}
	    }
	    // Null here means no element matched the key. A matching element with no parameter
	    // children gives an empty map and still succeeds.
	    if (credentialsMap == null) {
		FDLUtility.markFailed(result,
				      "Credentials with key: " +
				      key + " not found");
		return result;
	    }
	    // add keys from authentication info to <credential> element
	    // if the corresponding echo value is not false
	    // filling in values from the credentials map
	    Element currResult =
		XmlHelper.makeSimpleElement(report, "credentials");
	    currResult.setAttribute("key", key);
	    currResult.setAttribute("label", label);
	    for (Element currAuthParm =
		     XmlHelper.getFirstChildElement(repositoryAuthParms);
		 currAuthParm != null; currAuthParm =
		     XmlHelper.getNextSiblingElement(currAuthParm)) {
		String echoValue = currAuthParm.getAttribute("echo");
		String parmName = currAuthParm.getAttribute("name");
		String parmValue = null;
		Log.logDebugMessage(parmName + " has echo value " + echoValue);
		// The comparison ignores case, so "FALSE" also withholds the value. A missing echo
		// attribute reads as an empty string and lets the value through.
		if (! "false".equalsIgnoreCase(echoValue)) {
		    // A declared parameter that is not stored in the credentials gets no value from the
		    // map.
		    parmValue = (String)credentialsMap.get(parmName);
		}
		Element currParm =
		    XmlHelper.makeSimpleElement(currResult, "parameter");
		currParm.setAttribute("name", parmName);
		currParm.setAttribute("value", parmValue);
	    }
	    result.setAttribute("status", "succeeded");
	    // The report is attached only here. In the catch block, no report means the failure came
	    // before a response was built, so the exception is rethrown; otherwise it is only logged.
	    result.appendChild(report);
	    return result;
	}
	catch (Exception e) {
	    if (XmlHelper.getFirstChildElement(result, "report") == null) {
		ExceptionWrapper.hurl(e, e.getMessage());
	    }
	    else {
		Log.logException(e, "FYI returning XML response");
	    }
	}
	return result;
    }

    /**
     * Returns the repository of the first manager whose repository class name equals
     * repositoryName, or null if none matches.
     */
    private Repository getRepositoryFromName (final String repositoryName) {
	Repository repository = null;
	for (Enumeration e =
	       PersistentManagerInterface.
	       findPersistentManagers(RepositoryManager.class.getName());
	     e.hasMoreElements(); ) {
	    PersistentManagerInterface pm = 
		(PersistentManagerInterface)e.nextElement();
	    repository = (Repository)
		(new WithManager(pm, true) {
		public Object Body (Manager m) {
		    Repository r = ((RepositoryManager)m).getRepository();
		    if (repositoryName.equals(r.getClass().getName())) {
			return r;
		    }
		    return null;
		}
	    }).executeInWrapper();
	    if (repository != null) {
		break;
	    }
	}
	return repository;
    }

    /**
     * Prefers the upload parameter declaration and falls back to the download one. Returns null
     * when the document element has no authentication child.
     */
    private Element getRepositoryAuthParameters (Repository repository) {
	// returns collectionParameters declaration, but we want the
	// authentication element and its child parameter elements
	String xmlString = repository.getCollectionParametersForUploadXML();
	if (xmlString == null) {
	    xmlString = repository.getCollectionParametersForDownloadXML();
	}
	Document doc = null;
	try {
	    if (debug) {
		Log.logDebugMessage("CollectionParameters: " + xmlString);
	    }
	    doc = XmlHelper.parseXmlDocument(xmlString);
	}
	catch (IOException e) {
	    ExceptionWrapper.hurl(e);
	}
	catch (SAXException e) {
	    ExceptionWrapper.hurl(e);
	}
	// Only direct children of the document element are searched, and the first authentication
	// element wins.
	for (Iterator it =
		 XmlHelper.childrenIterator(doc.getDocumentElement());
	     it.hasNext(); ) {
	    Element child = (Element)it.next();
	    if ("authentication".equals(child.getTagName())) {
		return child;
	    }
	}
	return null;
    }

    static {
      Debug.addDebuggableClass(GetEditable.class);
    }
}
// end of COM.cymelia.dae.applications.Credentials.GetEditable.java
