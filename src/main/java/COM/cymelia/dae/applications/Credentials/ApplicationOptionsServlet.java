/*
 * Serves the pages where a user lists, adds, edits and deletes stored login credentials for each
 * repository; the user name "admin" switches to shared credentials and to a separate label bundle.
 * A GET without a repository parameter builds the listing page, with one row per repository that
 * has an authentication section, holding an add link and an edit link per saved credential. Those
 * links come back through doGet, which routes by action to the add form, the edit form or the
 * repository description. Both forms are built from the repository's authentication XML as a label
 * field followed by one ChooserInputField per parameter. doPost routes on the action and on the
 * save and deleteConfirmed parameters; adds and edits both end in saveCredential, which for edits
 * keeps stored values of non-echoed fields left blank or masked.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.IO.Lock.GlobalIDGenerator;
import COM.cymelia.dae.IO.httpd.DocumentedServlet;
import COM.cymelia.dae.IO.httpd.HttpServlet;
import COM.cymelia.dae.System.JobParameters;
import COM.cymelia.dae.System.Manager;
import COM.cymelia.dae.System.PersistentManagerInterface;
import COM.cymelia.dae.System.WithManager;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.EscapeQuote;
import COM.cymelia.dae.Utilities.ExceptionWrapper;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.Utilities.RFC1866;
import COM.cymelia.dae.extensions.XML.XmlHelper;
import COM.cymelia.dae.repository.ChooserField;
import COM.cymelia.dae.repository.ChooserInputField;
import COM.cymelia.dae.repository.CredentialsFactory;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.repository.RepositoryManager;
import COM.cymelia.dae.storage.User;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Request parameters named by the constants below tie the links and forms this servlet generates
 * back to its own doGet and doPost routing.
 */
public class ApplicationOptionsServlet extends HttpServlet implements DocumentedServlet {

    // class data
    // ----------

    private static boolean debug = false;
    /**
     * The repository parameter selects the page branch in doGet and names the CredentialsFactory
     * used by every save, edit and delete.
     */
    private static final String repositoryParm = "repository";
    private static final String actionParm = "action";
    private static final String addAction = "add";
    private static final String editAction = "edit";
    private static final String helpAction = "help";
    private static final String keyParm = "key";
    private static final String userParm = "user";
    /**
     * Shown instead of any non-echoed stored value when an edit form is filled, and in debug logs
     * instead of parameter values; saveCredential treats a submitted value equal to it as
     * unchanged on an edit.
     */
    private static final String PASSWORD_ELIDED_MARK = "********";
    /**
     * Bundle used for labels unless shared "admin" credentials are being edited, when
     * getMessage(boolean, String) reads sharedLabelsBundleName instead.
     */
    private static final String LabelsBundleName = "COM.cymelia.dae.applications.Credentials.LabelsBundle";
    private static final String sharedLabelsBundleName = "COM.cymelia.dae.applications.Credentials.SharedLabelsBundle";


    static {Debug.addDebuggableClass(ApplicationOptionsServlet.class); }

    /**
     * For internal use ONLY.
     *
     * @return current debugging setting.
     */
    public static boolean getDebug() {return (debug);}

    /**
     * For internal use ONLY.
     *
     * @param t new debugging setting.
     */
    public static void setDebug(boolean t) {debug = t;}

    /**
     * @see HttpServlet#HttpServlet
     */
    public ApplicationOptionsServlet() {
    }

    public String getHelpURL() {
	return "documentation.html";
    }

    /**
     * Extends superclass' method.
     *
     * @see HttpServlet#doGet
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
        // A missing or empty repository parameter means the listing page; its user then comes from
        // the "edit" parameter rather than from userParm.
        String repositoryName = req.getParameter(repositoryParm);
        if(repositoryName != null && repositoryName.length() > 0) {
            String action = req.getParameter(actionParm);
            // The constant is the receiver, so a null action matches none of the branches instead
            // of throwing.
            if(addAction.equalsIgnoreCase(action))
                doGetAddCredentials(req, res);
            else if(editAction.equalsIgnoreCase(action))
                doGetEditCredentials(req, res);
            else if(helpAction.equalsIgnoreCase(action))
                doGetRepositoryDescription(req, res);
        } else
            doGetInitial(req, res, req.getParameter("edit"));

        return ;
    }

    /**
     * Stream out the initial page.
     */
    void doGetInitial(final HttpServletRequest req, final HttpServletResponse res, final String username) {
        // Decides between the shared and per-user label bundle for every message on this page, and
        // is handed to InitialPageSetup.
        final boolean editingSharedCredentials = User.userNameEquals(username, "admin");

        String className = ApplicationOptionsServlet.class.getName();
        // Turns the package name into a template directory, e.g.
        // COM.cymelia.dae.applications.Credentials becomes
        // /COM/cymelia/dae/applications/Credentials/, so template paths follow the package layout.
        String pkgPrefix = className.substring(0, className.lastIndexOf('.'));
	pkgPrefix = "/" + pkgPrefix.replace('.', '/') + "/";
	// The trailing slash lets page names such as AddCredential.html be appended directly when
	// links are built.
	final String servletUrl = getApplicationOptionsUrl() + "/";
        // Placeholder values for the template; InitialPageSetup also receives this table, and the
        // rows built below are added after it returns.
        Hashtable ht = new Hashtable();
	final HashMap repositories = new HashMap();

        if(debug) {
            JobParameters jp = JobParameters.current();
            Log.logDebugMessage("getting creds for user "
				+ username + " as " + (String) jp.getParameter("UserName"));
        }

	// collect the repositories by name
	new InitialPageSetup(username, editingSharedCredentials, ht, repositories).executeInWrapper();


        String rowStart = "<tr><th valign=\"top\" align=\"right\">";
        StringBuffer repositoryList = new StringBuffer();
        // Walks the map InitialPageSetup filled, keyed by repository name; being a HashMap, rows
        // come out in no fixed order.
        Iterator it = repositories.keySet().iterator();
        while(it.hasNext()) {
            String repositoryName = (String)it.next();
            Repository repository = (Repository)repositories.get(repositoryName);
            Element authParms = getRepositoryAuthParameters(repository);

            // A repository whose collection parameters have no authentication element takes no
            // credentials, so it gets no row at all.
            if(authParms == null)
                continue;

            // The factory is per repository and per user; each element its iterator yields
            // supplies the key and label attributes read below.
            CredentialsFactory cf = CredentialsFactory.getCredentialsFactory(repositoryName,username);
            Iterator credentialsIterator = cf.editableCredentialsElementIterator();

            repositoryList.append(rowStart);
            String description = repository.describeRepository();
            // Without a description the row header is plain bold text; otherwise it links to
            // RepositoryHelp.html with action=help, which doGet routes to
            // doGetRepositoryDescription.
            if(description == null || description.length() == 0) {
                repositoryList.append("<b>");
                repositoryList.append(repository.getDisplayName());
                repositoryList.append(": </b></th>");
            } else {
                repositoryList.append("<a href=\"javascript:top.openSmallHelpOrForward('");
                repositoryList.append(servletUrl);
                repositoryList.append("RepositoryHelp.html?");
                repositoryList.append(repositoryParm); repositoryList.append("="); repositoryList.append(repositoryName); repositoryList.append("&");
                repositoryList.append(actionParm); repositoryList.append("="); repositoryList.append(helpAction);
                repositoryList.append("')\">");
                repositoryList.append(repository.getDisplayName());
                repositoryList.append(":</a></th>");
            }
            repositoryList.append("<td><ul>");
            // add a login item
            repositoryList.append("<li>");
            // The add link carries action=add and the user, so doGet sends it to
            // doGetAddCredentials; the user name goes through RFC1866.encodeLiteral first.
            repositoryList.append("<a href=\"");
            repositoryList.append(servletUrl);
            repositoryList.append("AddCredential.html?");
            repositoryList.append(repositoryParm); repositoryList.append("="); repositoryList.append(repositoryName); repositoryList.append("&");
            repositoryList.append(actionParm); repositoryList.append("="); repositoryList.append(addAction); repositoryList.append("&");
            repositoryList.append(userParm); repositoryList.append("="); repositoryList.append(RFC1866.encodeLiteral(username));
            repositoryList.append("\">");
	    repositoryList.append("<i>"); repositoryList.append(getMessage(editingSharedCredentials, "AddNewCredentials")); repositoryList.append("</i>");
            repositoryList.append("</a>");
            repositoryList.append("</li>");
            // process the existing logins
            while(credentialsIterator.hasNext()) {
                // Each saved credential becomes an edit link carrying its key with action=edit,
                // shown under its label, which is encoded with RFC1866.encodeLiteral.
                Element currCred = (Element)credentialsIterator.next();
                String keyName = XmlHelper.getAttribute(currCred, keyParm);
                String label = XmlHelper.getAttribute(currCred, "label");

                repositoryList.append("<li>");
                repositoryList.append("<a href=\"");
                repositoryList.append(servletUrl );
                repositoryList.append("EditCredential.html?");
                repositoryList.append(repositoryParm); repositoryList.append("="); repositoryList.append(repositoryName); repositoryList.append("&");
                repositoryList.append(actionParm); repositoryList.append("="); repositoryList.append(editAction); repositoryList.append("&");
                repositoryList.append(keyParm); repositoryList.append("="); repositoryList.append(keyName); repositoryList.append("&");
                repositoryList.append(userParm); repositoryList.append("="); repositoryList.append(RFC1866.encodeLiteral(username));
                repositoryList.append("\">");
                repositoryList.append(RFC1866.encodeLiteral(label));
                repositoryList.append("</a>");
                repositoryList.append("</li>");
            }

            repositoryList.append("</ul></td></tr>\n");
        }

        // REPOSITORY_NAMES carries the complete table rows, not just names.
        ht.put("REPOSITORY_NAMES", repositoryList.toString());
        if(debug)
            Log.logDebugMessage("REPOSITORY_NAMES: " + repositoryList.toString());

        // HELP_TEXT and INSTRUCTIONS come from the shared bundle when the user is admin, so shared
        // and personal pages can word them differently.
        ht.put("HELP_TEXT", getMessage(editingSharedCredentials, "ApplicationHelp"));

        ht.put("INSTRUCTIONS", getMessage(editingSharedCredentials, "Instructions"));

        // now serve that file
        serveUp(req, pkgPrefix + "InitialPage.html", res, "text/html", '^', '^', ht, true);

        return;
    }

    /**
     * Stream out the new credentials page.
     */
    void doGetAddCredentials(HttpServletRequest req, HttpServletResponse res) {
        String username = req.getParameter(userParm);
        String repositoryName = req.getParameter(repositoryParm);
        boolean editingSharedCredentials = User.userNameEquals(username, "admin");
	
        String className = ApplicationOptionsServlet.class.getName();
        String pkgPrefix = className.substring(0, className.lastIndexOf('.'));
	pkgPrefix = "/" + pkgPrefix.replace('.', '/') + "/";
        // Unlike the listing and edit pages, no trailing slash is added to this URL.
        String servletUrl = getApplicationOptionsUrl();
        Hashtable ht = new Hashtable();

	// find the appropriate repository
	final Repository repository = (Repository)
	    new AddPageSetup(this, repositoryName, editingSharedCredentials, username, ht).executeInWrapper();

        // The first field is always the credentials label input, followed by one field per
        // authentication parameter, all without preset values.
        Element repositoryAuthParms = getRepositoryAuthParameters(repository);
        java.util.List fields = parseAuthenticationXML(repositoryAuthParms);
        StringBuffer sb = new StringBuffer();

        // Each field gets its own table row; appendHTML writes the cells inside it.
        for(int i=0; i<fields.size(); i++) {
            sb.append("<tr>");
            ChooserField cf = (ChooserField)fields.get(i);

            cf.appendHTML(sb);
            sb.append("</tr>\n");
        }

        if(debug) {
            Log.logDebugMessage("Authentication html: " + sb.toString());
        }

        // The placeholder names here (REPOSITORY_PARM, ADD_ACTION) differ from those on the edit
        // page (REPOSITORY_PARM_NAME, ACTION_PARM_NAME), so each template must use its own set.
        ht.put("REPOSITORY_PARM", repositoryParm);
        ht.put("REPOSITORY_PARAMETERS",sb.toString());
        ht.put("ACTION_PARM", actionParm);
        ht.put("ADD_ACTION", addAction);
        ht.put("USER_PARM", userParm);
        ht.put("USERNAME", RFC1866.encodeLiteral(username));
        ht.put("REPOSITORY_NAME", repositoryName);
        ht.put("SAVE", getMessage("Save"));
        ht.put("CANCEL", getMessage("Cancel"));
        ht.put("URL", servletUrl);
        ht.put("CREDENTIALS_LABEL_REQUIRED", getMessage("CredentialsLabelRequired"));
        // Maps to its own name, which is the request parameter the label input uses and that
        // saveCredential and doPostDeleteCredential read back.
        ht.put("NEW_CREDENTIALS_LABEL", "NEW_CREDENTIALS_LABEL");

        // now serve that file
        serveUp(req, pkgPrefix + "AddCredential.html", res, "text/html", '^', '^', ht, true);

        return;
    }

    /**
     * Stream out the edit credentials page.
     */
    void doGetEditCredentials(HttpServletRequest req, HttpServletResponse res) {
        String repositoryName = req.getParameter(repositoryParm);
        String key = req.getParameter(keyParm);
        String username = req.getParameter(userParm);
        boolean editingSharedCredentials = User.userNameEquals(username, "admin");
	
        String className = ApplicationOptionsServlet.class.getName();
        String pkgPrefix = className.substring(0, className.lastIndexOf('.'));
	pkgPrefix = "/" + pkgPrefix.replace('.', '/') + "/";
        String servletUrl = getApplicationOptionsUrl() + "/" ;
        Hashtable ht = new Hashtable();

	// find the appropriate repository
	final Repository repository = (Repository)
	    new EditPageSetup(this, username, repositoryName, editingSharedCredentials, ht).executeInWrapper();

        Element repositoryAuthParms = getRepositoryAuthParameters(repository);

        // now we need to fill the fields with the credentials previously saved
        CredentialsFactory cf = CredentialsFactory.getCredentialsFactory(repositoryName,username);
        // The stored element for this key is passed to parseAuthenticationXML so the form is
        // prefilled with its label and values.
        Element credentialElement = cf.getCredentialsElement(key);
        java.util.List fields = parseAuthenticationXML(repositoryAuthParms,
                                                   credentialElement);
        StringBuffer sb = new StringBuffer();
        for(int i=0; i<fields.size(); i++) {
            sb.append("<tr>");
            ChooserField currField = (ChooserField)fields.get(i);
            currField.appendHTML(sb);
            sb.append("</tr>\n");
        }

        if(debug) {
            Log.logDebugMessage("Authentication html: " + sb.toString());
        }

        ht.put("REPOSITORY_PARM_NAME", repositoryParm);
        ht.put("REPOSITORY_PARAMETERS",sb.toString());
        ht.put("REPOSITORY_NAME", repositoryName);
        ht.put("KEY_PARM_NAME", keyParm);
        // The key goes back into the form so the submit can find the same credential; it is
        // encoded like the user name.
        ht.put("KEY", RFC1866.encodeLiteral(key));
        ht.put("ACTION_PARM_NAME", actionParm);
        ht.put("USER_PARM", userParm);
        ht.put("USERNAME", RFC1866.encodeLiteral(username));
        ht.put("Save", RFC1866.encodeLiteral(getMessage("Save")));
        ht.put("Cancel", RFC1866.encodeLiteral(getMessage("Cancel")));
        ht.put("Delete", RFC1866.encodeLiteral(getMessage("Delete")));
        // The delete confirmation text has its double quotes escaped, while the other button
        // labels are RFC1866-encoded.
        ht.put("Confirm_Delete", EscapeQuote.escapeDoubleQuote(getMessage(editingSharedCredentials, "Confirm_Delete")));
        ht.put("URL", servletUrl);
        ht.put("CREDENTIALS_LABEL_REQUIRED", getMessage("CredentialsLabelRequired"));
        ht.put("NEW_CREDENTIALS_LABEL", "NEW_CREDENTIALS_LABEL");

        // now serve that file
        serveUp(req, pkgPrefix + "EditCredential.html", res, "text/html", '^', '^', ht, true);

        return;
    }

    /**
     * Stream out the repository description page.
     */
    void doGetRepositoryDescription(HttpServletRequest req, HttpServletResponse res) {
	String className = ApplicationOptionsServlet.class.getName();
        String pkgPrefix = className.substring(0, className.lastIndexOf('.'));
	pkgPrefix = "/" + pkgPrefix.replace('.', '/') + "/";

	Hashtable ht = new Hashtable();

	String repositoryName = req.getParameter(repositoryParm);
	// Searched across all repository managers; see getRepositoryFromName.
	Repository repository = getRepositoryFromName(repositoryName);

	ht.put("TITLE", repository.getDisplayName());
	ht.put("HEADING", repository.getDisplayName());
	ht.put("REPOSITORY_DESCRIPTION", repository.describeRepository());

	serveUp(req, pkgPrefix + "RepositoryHelp.html", res, "text/html", '^', '^', ht, true);

	return;
    }

    /**
     * Extends superclass' method.
     *
     * @see HttpServlet#doPost
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        if(debug) {
            Log.logDebugMessage(repositoryParm + ": " + req.getParameter(repositoryParm));
            Log.logDebugMessage(actionParm + ": " + req.getParameter(actionParm));
        }

        String saveButton, deleteConfirmed;

        // For action=add, a save parameter means the add form was submitted; without it, such as
        // on cancel, the listing page for the posted user is shown again.
        String action = req.getParameter(actionParm);
        if(addAction.equalsIgnoreCase(action)) {
            saveButton = req.getParameter("save");
            if(saveButton != null)
                doPostAddCredential(req, res);
            else
                doGetInitial(req, res, req.getParameter(userParm));

        } else {
            // Any other action is treated as the edit form: save takes precedence over delete, and
            // delete needs deleteConfirmed equal to "true" ignoring case.
            saveButton = req.getParameter("save");
            deleteConfirmed = req.getParameter("deleteConfirmed");
            if(saveButton != null)
                doPostEditCredential(req, res);
            else if("true".equalsIgnoreCase(deleteConfirmed))
                doPostDeleteCredential(req, res);
            else
                doGetInitial(req, res, req.getParameter(userParm));
        }

        return ;
    }

    /**
     * Add a new credential and drop user on the main page.
     */
    void doPostAddCredential(HttpServletRequest req, HttpServletResponse res) throws ServletException {
        // A new credential gets a fresh global ID as its key; the null map tells saveCredential
        // this is not an edit, so no stored values are carried over.
        byte[] gid = GlobalIDGenerator.getNextGlobalID();
        saveCredential(req, res, GlobalIDGenerator.globalIDToString(gid), null);

        return ;
    }

    /**
     * Delete a credential and drop user on the main page.
     */
    void doPostDeleteCredential(HttpServletRequest req, HttpServletResponse res) throws ServletException {
        String username = req.getParameter(userParm) ;
        final boolean editingSharedCredentials = User.userNameEquals(username, "admin");
        String repositoryName = req.getParameter(repositoryParm);
        final String key = req.getParameter(keyParm);
        final String userPrettyName = (String)new UserPrettyName(username).executeInWrapper();

        // The label is only echoed back on the confirmation page; deletion itself uses the key
        // alone.
        final String label = req.getParameter("NEW_CREDENTIALS_LABEL");
        if (debug)
            Log.logDebugMessage("Deleted credentials label: " + label+" and key "+key);

        CredentialsFactory cf = CredentialsFactory.getCredentialsFactory(repositoryName, username);
        // The credential is removed before the confirmation page is written.
        cf.delete(key);

	// return to the main page
	new CredentialsDeletedPage(res, editingSharedCredentials, username, userPrettyName, label)
		.executeResponse();
        return ;
    }

    /**
     * Modify existing credentials and drop user on the main page.
     */
    void doPostEditCredential(HttpServletRequest req, HttpServletResponse res) throws ServletException {
        String username = req.getParameter(userParm);
        String key = req.getParameter(keyParm);
        final boolean editingSharedCredentials = User.userNameEquals(username, "admin");
        String repositoryName = req.getParameter(repositoryParm);

        CredentialsFactory cf = CredentialsFactory.getCredentialsFactory(repositoryName, username);
        // Stored values are read before saving so that non-echoed ones can be reused when the form
        // leaves them blank or masked.
        Map currCredentials = cf.getCredentials(key);

	Repository repository = getRepositoryFromName(repositoryName);

        Element repositoryAuthParms = getRepositoryAuthParameters(repository);
        Element currAuthParm = XmlHelper.getFirstChildElement(repositoryAuthParms);

        // Want to take the old values for those that request them.  This way, the user does not
        // need to reenter them
        HashMap unechoedValues = new HashMap();
        // Walks every parameter of the authentication element and records the stored value of each
        // one marked echo="false", keyed by its name.
        while(currAuthParm != null) {
            String echoValue = currAuthParm.getAttribute("echo");
            if(debug) {
                Log.logDebugMessage(currAuthParm.getAttribute("name")+ " has echoValue " + echoValue);
            }
            if("false".equalsIgnoreCase(echoValue)) {
                String parmName = currAuthParm.getAttribute("name");
                // The recorded value is null when the stored credentials hold nothing under that
                // name.
                unechoedValues.put(parmName,currCredentials.get(parmName));
            }
            currAuthParm = XmlHelper.getNextSiblingElement(currAuthParm);
        }

        saveCredential(req, res, key, unechoedValues);

        return ;
    }

    /**
     * Get the URL of the application options page.
     *
     * @return the application options URL.
     */
    private static String getApplicationOptionsUrl() {
	// The Application manager is found by its class name, and its options URL is returned through
	// executeInWrapper.
	return (String) new WithManager("COM.cymelia.dae.applications.Credentials.Application", true) {
                public Object Body(Manager m) {
                    return ((Application)m).getApplicationOptionsUrl();
                }
            } .executeInWrapper();
    }

    /**
     * Get the XML describing the authentication parameters for a repository.
     *
     * @param repository Repository to get authentication parameters for.
     * @return Element contains the authentication fields.  The caller should not
     * modify or depend on the particular XML format in any way.
     */
    private Element getRepositoryAuthParameters(Repository repository) {
        // first try to find the authentication properties element
        // in the upload stuff.  if we do not find it, we then go to the download stuff.
        String xmlString = repository.getCollectionParametersForUploadXML();

        // Upload parameters are preferred; the download parameters are used only when the upload
        // XML is null.
        if(xmlString == null)
            xmlString = repository.getCollectionParametersForDownloadXML();

        Document doc = null;
        try {
            if(debug) {
                Log.logDebugMessage("CollectionParameters: " + xmlString);
            }
            doc = XmlHelper.parseXmlDocument(xmlString);
        } catch(IOException e) {
            // IO and SAX parse failures are rethrown through ExceptionWrapper.hurl.
            ExceptionWrapper.hurl(e);
        } catch (SAXException e) {
            ExceptionWrapper.hurl(e);
        }
        // Only direct children of the root element are examined; the first one named
        // authentication is returned, or null if there is none.
        Iterator it = XmlHelper.childrenIterator(doc.getDocumentElement());
        while(it.hasNext()) {
            Element child = (Element)it.next();

            if("authentication".equals(child.getTagName()))
                return child;

        }
        return null;
    }

    /**
     * Returns the repository associated with the given name.
     *
     * @param repositoryName repository name
     * @return Repository corresponding to a repository name
     */
    final Repository getRepositoryFromName(final String repositoryName) {
        Repository repository = null;
        PersistentManagerInterface pm;

        // Tries each persistent manager registered for RepositoryManager in enumeration order and
        // stops at the first that yields a repository; null comes back if none does.
        for(Enumeration e = PersistentManagerInterface.findPersistentManagers(RepositoryManager.class.getName());
	    e.hasMoreElements(); ) {
            pm = (PersistentManagerInterface)e.nextElement();
            if((repository = (Repository) new RepositoryByName(pm, true, repositoryName)
		    .executeInWrapper()) != null)
                break;
        }
        return repository;
    }

    /**
     * Parse the credentials XML to produce a stream of HTML elements
     * which can then be displayed on the page.
     * This method builds a set of ChooserField objects that store information
     * about each field to be displayed.
     */
    private java.util.List parseAuthenticationXML(Element elt) {
        // Without a credentials element nothing is prefilled, which is what the add form needs.
        return parseAuthenticationXML(elt, null);
    }


    /**
     * Parse the credentials XML to produce a stream of HTML elements
     * which can then be displayed on the page.
     * This method builds a set of ChooserField objects that store information
     * about each field to be displayed.
     */
    private java.util.List parseAuthenticationXML(Element elt, Element credentialsElement) {
        LinkedList fields = new LinkedList();

        boolean disabled = false;
        boolean authenticationField = true;
        // DOM getAttribute returns an empty string for a missing attribute, so an empty label is
        // turned into null and treated as absent.
        String labelValue = (credentialsElement==null)?(null):(credentialsElement.getAttribute("label"));
        if("".equals(labelValue)) // we want to make this null!
            labelValue=null;

        HashMap authParms = null;
        // Stored values come from the credential element's children as name/value attributes; a
        // repeated name keeps its last value.
        if(credentialsElement != null) {
            authParms = new HashMap();
            Element parameterElement = XmlHelper.getFirstChildElement(credentialsElement);
            while(parameterElement != null) {
                authParms.put(parameterElement.getAttribute("name"), parameterElement.getAttribute("value"));
                parameterElement = XmlHelper.getNextSiblingElement(parameterElement);
            }
        }

	String className = ApplicationOptionsServlet.class.getName();
        String pkgPrefix = className.substring(0, className.lastIndexOf('.'));
	pkgPrefix = "/" + pkgPrefix.replace('.', '/') + "/";

	// Help link for the label field, pointing at Help-label.html under the package path served by
	// /DocumentationServlet.
	String helpURL = "javascript:top.openSmallHelpOrForward('/DocumentationServlet" + pkgPrefix + "Help-label.html')";

        ChooserInputField newlabel = new ChooserInputField("NEW_CREDENTIALS_LABEL",
                                                           "NEW_CREDENTIALS_LABEL",
                                                           "text",
                                                           true,
                                                           labelValue,
                                                           getMessage("CreateNewLoginNamed"),
                                                           helpURL,
                                                           null,
                                                           null,
                                                           false,
                                                           false,
                                                           null);
        // The label field is always first in the list, ahead of the repository's own parameters.
        fields.add(newlabel);

        // One field is added per child of the authentication element, in document order.
        Iterator it = XmlHelper.childrenIterator(elt);
        while(it.hasNext()) {
            Element child = (Element)it.next();
            parseChooserXML(child, fields, disabled, authenticationField, authParms);
        }

        return fields;
    }

    private void parseChooserXML(Element elt, java.util.List fields, boolean disabled, boolean authenticationField, Map authParms) {
        // for lack of anything better, the name is the key
        String name = elt.getAttribute("name");
        if(debug)
            Log.logProgress("Constructing Choose Field for "+name);

        // A parameter without a type attribute is rendered as a text input.
        String type = elt.getAttribute("type");
        if(type == null || type.equals(""))
            type = "text";

        // Echo is on unless the attribute is exactly "false" ignoring case; a missing attribute
        // means echoed.
        boolean echo = !"false".equalsIgnoreCase(elt.getAttribute("echo"));

        String label = elt.getAttribute("prompt");

        // An empty documentationURL means no help link; otherwise the URL is wrapped in the same
        // javascript help call as the other links.
        String helpURL = elt.getAttribute("documentationURL");
        if("".equals(helpURL))
            helpURL = null;
        if(helpURL != null)
            helpURL = "javascript:top.openSmallHelpOrForward('" + helpURL + "')";

        // we find the first child that is called explanationText
        String hint = null;
        // For an Element, DOM getNodeValue returns null, so in practice the hint comes from the
        // first child of explanationText, normally its text node.
        Element explanationChild = XmlHelper.getFirstNamedChildElement(elt, "explanationText");
        if(explanationChild != null) {
            hint = explanationChild.getNodeValue();
            if(hint == null) { // try the children
                Node explanationChildText = explanationChild.getFirstChild();
                if(explanationChildText != null)
                    hint = explanationChildText.getNodeValue();
            }
        }

        // On an edit form, echoed fields show their stored value and non-echoed ones always show
        // the mask; e.g. stored {user=bob, pw=x} with pw unechoed gives user=bob and pw=********.
        // On an add form authParms is null, so all values stay null.
        String value = null;
        if(authParms != null)
            value = (echo)?((String)authParms.get(name)):(PASSWORD_ELIDED_MARK);
        if("".equals(value)) // we want to make this null!
            value = null;

        // Unlike the label field, no id is passed here; the name alone identifies the submitted
        // value.
        ChooserInputField field = new ChooserInputField(name,
                                                        null,
                                                        type,
                                                        echo,
                                                        value,
                                                        label,
                                                        helpURL,
                                                        hint,
                                                        null, // sourcename
                                                        disabled,
                                                        true,
                                                        null);
        fields.add(field);
    }

    /**
     * Given the key, pull up the credentials and save.  If the credentials
     * are not changed and unechoedValues is non-null, then the old unechoed
     * values are just reused.
     */
    private void saveCredential(HttpServletRequest req, HttpServletResponse res, final String key, Map unechoedValues) throws ServletException {
        String repositoryName = req.getParameter(repositoryParm);
        String username = req.getParameter(userParm);
	final boolean editingSharedCredentials = User.userNameEquals(username, "admin");

        if(debug) {
            Enumeration e = req.getParameterNames();
            while(e.hasMoreElements()) {
                String currP = (String)e.nextElement();
                Log.logDebugMessage( "Parameter: " +currP + " has value: " + PASSWORD_ELIDED_MARK);
            }
        }

        final String label = req.getParameter("NEW_CREDENTIALS_LABEL");
        if(debug)
            Log.logDebugMessage("New credentials label: " + label);

        // AUTHENTICATIONFIELD lists the names of the submitted authentication inputs; each name's
        // own parameter then holds its value.
        String[] authFields = req.getParameterValues("AUTHENTICATIONFIELD");
        HashMap credentialsMap = new HashMap();

        for(int i=0; i<authFields.length; i++) {
            String parmValue = req.getParameter(authFields[i]);
            // If unechoedValues is non-null, then this is an edit.  If the
            // parmValue is empty or the elided mark, just use the old value
            // for unechoed values.
            if(unechoedValues != null &&
               (parmValue == null ||
                parmValue.length() == 0 ||
                parmValue.equals(PASSWORD_ELIDED_MARK)))
                parmValue = (String)unechoedValues.get(authFields[i]);

            credentialsMap.put(authFields[i], parmValue);
        }

        CredentialsFactory cf = CredentialsFactory.getCredentialsFactory(repositoryName, username);
        // The same add call serves new keys and edits of an existing key.
        cf.add(key, label, credentialsMap);

        final String userPrettyName = (String)new UserPrettyName(username).executeInWrapper();

	// return to the main page
	new CredentialsSavedPage(res, editingSharedCredentials, username, userPrettyName, label)
		.executeResponse();

        return ;
    }

    /**
     * Reads from the per-user labels bundle regardless of who is editing.
     */
    private static String getMessage(String message) {
	return I18N.getMessage(message,LabelsBundleName);
    }

    /**
     * Picks the shared bundle for admin, the per-user bundle otherwise.
     */
    static String getMessage(boolean editingSharedCredentials, String message) {
	return I18N.getMessage(message,editingSharedCredentials?sharedLabelsBundleName:LabelsBundleName);
    }

} //ApplicationOptionsServlet
