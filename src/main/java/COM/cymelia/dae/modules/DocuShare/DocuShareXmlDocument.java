package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.ContentType;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.XmlElement;
import COM.cymelia.dae.repository.RepositoryException;

import java.net.URLEncoder;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
* Unmarshalls the XML response sent from DocuShareXmlPropfind.
* <p>
* A structure for DocuShare documents/collections/urls.
* </p>
* The following properties are read from each prop element:
*<pre>{@code
*	<document>{doc name}</document>
*	<url>{doc url}</url>
*	<displayname>{doc/collection title}</displayname>
*	<summary>{doc/collection description}</summary>
*	<creationdate>{date string}</creationdate>
*	<size>{doc size}</size>
*	<entityowner>
*		<dsref handle=...>
*			<displayname>{user display name}</displayname>
*			<username>{user name}</username>
*		</dsref>
*	</entityowner>
*	<getcontenttype>{doc content type}</getcontenttype>
*	<parents>
*		<dsref handle=...>
*			<displayname>{parent title}</displayname>
*		</dsref>
*	</parents>
*}</pre>
*/
public class DocuShareXmlDocument
implements Comparable
{
    protected static boolean debug = false;
    public static final void setDebug(boolean t) {
        debug = t;
    }
    public static final boolean getDebug() {
        return debug;
    }
    static {
        Debug.addDebuggableClass(DocuShareXmlDocument.class);
    }

    // Properties requested for a basic document lookup
    public static final String PROPERTIES_BASIC_XML =
        "<document/>\n" +
        "<url/>\n" +
        "<displayname/>\n" +
        "<summary/>\n" +
        "<creationdate/>\n" +
        "<size/>\n" +
        "<entityowner/>\n" +
        "<getcontenttype/>\n";


    /**
    * Marker that is cut off, together with everything after it,
    * from title and description values.
    */
    private static final String IMAGE_FLAG = "<!-- FlowPortImageProperty -->";
    private static final int IMAGE_FLAG_LEN;
    static {
        IMAGE_FLAG_LEN = IMAGE_FLAG.length();
    }

    private DocuShareCommand docuShareCommand = null;
    private String docuShareVersion = null;
    private Locale locale;

    private String title = null;
    private String description = null;
    private String href = null;
    private String urlAttribute = null;
    private String documentName = null;

    private Owner owner = null;
    private Parents parents = null;

    private String createDate = null;
    private int size = -1;
    private String contentType = null;

    private CollationKey titleCollationKey = null;
    private CollationKey urlCollationKey = null;

    protected DocuShareXmlDocument () {
    }

    DocuShareXmlDocument (DocuShareCommand docuShareCommand,
                          DocuShareAuthentication docuShareAuthentication,
                          Locale locale)
                throws RepositoryException {
        if (debug) {
            Log.logDebugMessage("Constructing DocuShareXmlDocument: " + docuShareCommand);
        }
        DocuShareXmlPropfind xml = new DocuShareXmlPropfind(docuShareCommand,
                                                        docuShareAuthentication,
                                                        PROPERTIES_BASIC_XML,
                                                        0,
                                                        locale);
        initDocument(xml.getXmlDocument().getRoot(), xml.getDocuShareVersion(), docuShareCommand, locale);
    }

    DocuShareXmlDocument (XmlElement xmlelem, String docuShareVersion, Locale locale) {
        this(xmlelem, docuShareVersion, null, locale);
    }

    DocuShareXmlDocument (XmlElement xmlelem, String docuShareVersion, String urlPrefix, Locale locale) {
        initDocument(xmlelem, docuShareVersion, null, locale);
        if (docuShareCommand==null && href!=null) {
            if (href.endsWith("/")) {
                href = href.substring(0,href.length()-1);
            }
            if (urlPrefix!=null) {
                // Map docushare relative url to dae url
                String handle =  href.substring(href.lastIndexOf("/"));
                if (DocuShareCommand.isFileHandle(handle)) {
                    // File handles are fetched with Get
                    href = urlPrefix + "/Get" + handle;
                } else {
                    // Everything else goes to View
                    href = urlPrefix + "/View" + handle;
                }
            }
            docuShareCommand = new DocuShareCommand(href, locale);
        }
    }

    /*
     * Fills the fields from the command alone when there is no response
     * element, otherwise from the response element.
     */
    protected void initDocument(XmlElement xmlelem,
                      String docuShareVersion,
                      DocuShareCommand docuShareCommand,
                      Locale locale) {
        this.docuShareVersion = docuShareVersion;
        this.docuShareCommand = docuShareCommand;
        this.locale = locale;
        if (xmlelem==null && docuShareCommand!=null) {
            title = "DocuShare " + docuShareCommand.getHandleType();
            description = docuShareCommand.getDocuShareBaseUrl();
            int pos = description.indexOf(docuShareCommand.getPathPrefix());
            if (pos > -1) {
                description=description.substring(0, pos);
            }
            href = docuShareCommand.getMemberUrl();
        } else if (xmlelem != null) { // make sure we parsed the xml.
            if (!xmlelem.getName().equals("response")) {
                xmlelem = xmlelem.getChild("response");
            }
            Enumeration e = xmlelem.getChildren().elements();
            while (e.hasMoreElements()) {
                XmlElement elem = (XmlElement) e.nextElement();
                if (debug) {
                    Log.logDebugMessage("XML Element " + elem.getName() + "=" + elem.getValue());
                }
                if (elem.getName().equals("href")) {
                    href = elem.getValue();
                } else if (elem.getName().equals("propstat")) {
                    // Assigns values to the member object.
                    initAttributes (elem);
                }
            }
        }
    }

    public Locale getLocale() {
        return locale;
    }
    public void setLocale(Locale locale) {
        this.locale = locale;
    }
    DocuShareCommand getDocuShareCommand() {
        return docuShareCommand;
    }
    String getDocuShareVersion() {
        return docuShareVersion;
    }
    String getFileName() {
        return documentName;
    }
    String getTitle() {
        return title;
    }
    String getDescription() {
        return description;
    }
    String getDocumentName(){
        return documentName;
    }
    Owner getOwner() {
        return owner;
    }
    Parents getParents() {
        return parents;
    }
    String getOwnerDescription() {
	return owner == null ? null : owner.getDescription();
    }
    String getOwnerName() {
        return owner == null ? null : owner.getUserName();
    }
    String getOwnerHandle() {
        return owner == null ? null : owner.getUserHandle();
    }
    String getCreateDate() {
        return createDate;
    }
    int getSize() {
        return size;
    }
    String getMemberUrl() {
        return docuShareCommand.getMemberUrl();
    }
    /**
    * File names with space/non-ASCII characters are made
    * accessible by URI encoding the file name.
    */
    String getContentUrl() {
        String contentUrl = docuShareCommand.getMemberUrl();
        if (docuShareCommand.isFileMember()) {
            contentUrl = contentUrl + "/" + URLEncoder.encode(documentName);
        } else if (docuShareCommand.isUrlMember()) {
            contentUrl = urlAttribute;
        }
        return contentUrl;
    }
    String getContentType() {
        String realContentType =  null;
        if (docuShareCommand.isUrlMember()) {
            realContentType = ContentType.getMimeType(getContentUrl(),true); // get real type
        } else {
            realContentType = (contentType != null) ?
                contentType : // uses this if present
                "docushare/" + docuShareCommand.getHandleType(); // not a true mime type
        }
        return realContentType;
    }

    /**
    * Return a string representation.
    */

    public String toString () {
        return "DocuShareXmlDocument[" + getTitle() + "," +
                                         getDescription() + "," +
                                         getMemberUrl() + "," +
                                         getCreateDate() + "," +
                                         getSize() + "," +
                                         getContentType() + "," +
                                         getOwner() +
                                         (parents != null ? "," + parents : "") +
                                         "]";
    }

    /**
    * Comparison implemented to support sorted lists.
    * Collections are first, then other objects. Objects
    * of the same type are sorted by title, then by URL.
    * The sort order comes from the collation keys set
    * by calling setCollationKey.
    * */

    public int compareTo(Object rightHandSide) throws
        ClassCastException {
        DocuShareXmlDocument right = (DocuShareXmlDocument)rightHandSide;
        int compareValue = 0;
        boolean leftIsCollection = docuShareCommand.isCollection();
        boolean rightIsCollection = right.docuShareCommand.isCollection();
        if (leftIsCollection && ! rightIsCollection) { // left before right
            compareValue = -1;
        } else if (rightIsCollection && ! leftIsCollection) {
            compareValue = 1;
        } else {
            compareValue = titleCollationKey.compareTo(right.getTitleCollationKey());
            if (compareValue == 0) {
                compareValue = urlCollationKey.compareTo(right.getUrlCollationKey());
            }
        }
        return compareValue;
    }

    /**
     * Set the collation key (sort sequence value based on collator criteria)
     * used for title and url compareTo for the current locale. Set this
     * value as often as needed when the locale changes.
    */
    public void setCollationKey (Collator collator) {
        titleCollationKey = collator.getCollationKey(title != null ? title : "");
        urlCollationKey = collator.getCollationKey(docuShareCommand.getCommandUrl(""));
    }
    public CollationKey getTitleCollationKey() {
        return titleCollationKey;
    }
    public CollationKey getUrlCollationKey() {
        return urlCollationKey;
    }

    /**
    * Initialize from the prop children of a propstat element.
    */
    private void initAttributes (XmlElement propstatElem) {
        // Skip only when a status is present and is not successful.
        XmlElement statusElement = propstatElem.getChild("status");
        String statusValue;
        if (statusElement == null || (statusValue = statusElement.getValue()) == null || statusValue.indexOf("200 OK") >=0) {
            Enumeration e = propstatElem.getChildren().elements();
            while (e.hasMoreElements()) {
	        XmlElement elem = (XmlElement) e.nextElement();
	        if (elem.getName().equals("prop")) {
	            Enumeration e2 = elem.getChildren().elements();
	            while (e2.hasMoreElements()) {
		        XmlElement elem2 = (XmlElement) e2.nextElement();

		        String key = elem2.getName();
		        String value = elem2.getValue();

		        // assign attributes
		        if (key.equals("displayname")) {
                            title = fixRepositoryMemberProperty(elem2.getValue()); // to avoid adding Image tags
                        } else if (key.equals("summary")) {
                            description = fixRepositoryMemberProperty(elem2.getValue()); // to avoid adding Image tags
                        } else if (key.equals("entityowner")) {
                            owner = new Owner(elem2);
                        } else if (key.equals("creationdate")) {
                            createDate = elem2.getValue();
                        } else if (key.equals("getcontentlength") ||
                                   key.equals("size")) {
                            size = parseSize(elem2.getValue());
                        } else if (key.equals("getcontenttype")) {
                            contentType = elem2.getValue();
                        } else if (key.equals("url")) {
                            urlAttribute = elem2.getValue();
                        } else if (key.equals("document")) {
                            documentName = elem2.getValue();
                        } else if (key.equals("parents")) {
                            parents = new Parents(elem2);
                        }
                    }
                }
            } // while loop as part of if
        }
    }

    /* safely parse w/o assuming defaults
    * we just ignore bad data and leaves size as -1
    *
    */
    private int parseSize(String value) {
        int size = -1;
        if (value != null) {
            try {
                size = Integer.parseInt(value);
            } catch (NumberFormatException nfe) {}
        }
        return(size);
    }

    private String fixRepositoryMemberProperty(String value) {
        int pos = -1;
        if (value!=null && (pos=value.indexOf(IMAGE_FLAG)) >= 0) {
            value = value.substring(0, pos);
        }
        return(value);
    }
    class Owner {
        private String description = null;
        private String userName = null;
        private String userHandle = null;

        Owner (XmlElement xmlelem) {
            Enumeration e = xmlelem.getChildren().elements();
            while (e.hasMoreElements()) {
	        XmlElement elem = (XmlElement) e.nextElement();
	        if (!elem.getName().equals("dsref")) {
	            continue;
	        }
	        userHandle = elem.getAttributeStringValue("handle");
                Enumeration e2= elem.getChildren().elements();
	        while (e2.hasMoreElements()) {
		    elem = (XmlElement) e2.nextElement();
		    if (elem.getName().equals("displayname")) {
                        description = elem.getValue();
                    } else if (elem.getName().equals("username")) {
                        userName = elem.getValue();
                    }
	        }
                return;
            }
        }
        String getDescription() {
            return description;
        }
        String getUserName() {
            return userName;
        }
        String getUserHandle() {
            return userHandle;
        }

        /**
        * Return a string representation.
        */
        public String toString () {
            return "DocuShareXmlDocument.Owner[" + getUserName() + "," +
                                                   getUserHandle() + "," +
                                                   getDescription() +
                                                   "]";
        }
    }

    class Parents {
        private HashMap parents = new HashMap();

        Parents (XmlElement xmlelem) {
            Enumeration e = xmlelem.getChildren().elements();
            while (e.hasMoreElements()) {
                XmlElement elem = (XmlElement) e.nextElement();
                if (!elem.getName().equals("dsref")) {
                    continue;
                }
                String handle = elem.getAttributeStringValue("handle");
                String title = null;
                Enumeration e2= elem.getChildren().elements();
                while (e2.hasMoreElements()) {
                    elem = (XmlElement) e2.nextElement();
	            if (elem.getName().equals("displayname")) {
                        title = elem.getValue();
                    }
	        }
                if (handle != null) {
                    parents.put(handle, title);
                }
            }
        }
        Map getMap() {
            return parents;
        }
        public String toString () {
            StringBuffer buf = new StringBuffer("DocuShareXmlDocument.Parents[");
            Iterator it = parents.entrySet().iterator();
            String sep = "";
            while (it.hasNext()) {
               Map.Entry parent = (Map.Entry)it.next();
               buf.append(sep + "(" + parent.getKey() + "," + parent.getValue() + ")");
               sep = ",";
            }
            return buf.append(']').toString();
        }
    }
}
