/*
 * Serves the two credential-listing operations. doOperation works out which repositories to scan,
 * asks the subclass's getCredentials for each repository's credentials elements, and copies them
 * all into one report, each tagged with its repository. Repository names are the class names of
 * the repositories held by the registered repository managers, the same names a request passes in
 * its repository attribute. Subclasses only choose which factory iterator to use, so both
 * operations share the request parsing, response shape and error handling here.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.System.Manager;
import COM.cymelia.dae.System.PersistentManagerInterface;
import COM.cymelia.dae.System.WithManager;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.ExceptionWrapper;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.XmlHelper;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.repository.RepositoryManager;
import COM.cymelia.dae.services.Programmatic.Operation;
import COM.cymelia.dae.services.Programmatic.OperationsManager;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
   performs the list operations. Superclass for {@link ListEditable} and
   {@link ListUsable}.

   <p>Each credentials element returned is a shallow copy of the element
   from the credentials factory, with a repository attribute added. The
   repository attribute is the name of the repository class (e.g,
   "COM.cymelia.dae.repository.LocalRepository"). The key attribute
   distinguishes the credentials from each other. The label attribute is just
   a label.</p>
*/
abstract class List extends CredentialsOperation implements Operation {
    private static boolean debug = false;

    public static boolean getDebug ()  {
       return debug;
    }

    public static void setDebug (boolean t)  {
       debug = t;
    }

    public String getDTD () { return "Undefined yet"; }

    public void register (OperationsManager opm) {
	operationsManager = opm;
	opm.addOperation(this);
    }

    public Element doOperation (Document doc, Element operationType) {
	if (debug) Log.logDebugMessage("operation= " + XmlHelper.generateXML(operationType));
	String userName = getUserName(operationType);
	// The response element reuses the request's tag, so a listUsableCredentials request yields a
	// listUsableCredentials response.
	Element result = doc.createElement(operationType.getTagName());
	Element report = doc.createElement("report");
	try {
	    Element credentials =
		XmlHelper.getFirstChildElement(operationType, "credentials");
	    String repositoryName = null;
	    // The credentials child is optional; without it repositoryName stays null.
	    if (credentials != null) {
		repositoryName = credentials.getAttribute("repository");
	    }
	    ArrayList repositories;
	    // DOM getAttribute returns an empty string for a missing attribute, so null and empty both
	    // mean all repositories; for example, a credentials element with no repository attribute
	    // scans every repository.
	    if ((repositoryName == null) || (repositoryName.length() == 0)) {
		// get credentials from all repositories
		repositories = getAllRepositoryNames();
	    }
	    else {
		// get credentials from named repository
		repositories = new ArrayList();
		repositories.add(repositoryName);
	    }
	    int numRepositories = repositories.size();
	    for (int i = 0; i < numRepositories; i++) {
		String currRepository = (String)repositories.get(i);
		CredentialsFactory cf = 
		    CredentialsFactory.
		    getCredentialsFactory(currRepository, userName);
		Iterator credentialsIterator = getCredentials(cf);
		// A null iterator means this repository adds no entries; it is skipped and the operation
		// does not fail.
		if (credentialsIterator != null) {
		    while (credentialsIterator.hasNext()) {
			Element currCred =
			    (Element)credentialsIterator.next();
			// importNode with deep set to false copies the element and its attributes but not its
			// children, so any parameter child elements stay out of the report; importing also
			// makes the copy belong to the response document.
			Node currResult =
			    report.getOwnerDocument().
			    importNode(currCred, false);
			// add repository to element attributes
			((Element)currResult).
			    setAttribute("repository", currRepository);
			report.appendChild(currResult);
		    }
		}
	    }
	    // The report is attached only after every repository has been scanned, so a failure
	    // partway through leaves result without a report child.
	    result.setAttribute("status", "succeeded");
	    result.appendChild(report);
	    return result;
	}
	catch (Exception e) {
	    // With no report attached, the exception is rethrown through ExceptionWrapper; otherwise
	    // it is logged and the result built so far is returned.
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
     * Visits every persistent manager registered under the RepositoryManager class name and
     * records its repository's class name. Two managers holding the same repository class add the
     * name twice, and doOperation then lists that repository's credentials twice.
     */
    ArrayList getAllRepositoryNames () {
	// Final so that the anonymous WithManager body can add to it.
	final ArrayList repositories = new ArrayList();
	for (Enumeration e =
	       PersistentManagerInterface.
	       findPersistentManagers(RepositoryManager.class.getName());
	     e.hasMoreElements(); ) {
	    PersistentManagerInterface pm = 
		(PersistentManagerInterface)e.nextElement();
	    new WithManager(pm, true) {
		public Object Body (Manager m) {
		    Repository r = ((RepositoryManager)m).getRepository();
		    repositories.add(r.getClass().getName());
		    // The return value of Body is not used here; names are gathered through the captured
		    // list.
		    return null;
		}
	    }.executeInWrapper();
	}
	return repositories;
    }

    /**
     * Supplies the credentials elements for one repository's factory; doOperation treats a null
     * return as no credentials.
     */
    protected abstract Iterator getCredentials (CredentialsFactory cf);

    static {
      Debug.addDebuggableClass(List.class);
    }
}
// end of COM.cymelia.dae.applications.Credentials.List.java
