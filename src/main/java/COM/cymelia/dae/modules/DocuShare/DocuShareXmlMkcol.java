package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.repository.RepositoryException;

class DocuShareXmlMkcol extends DocuShareXmlMethod {
    private static final String msgBundle = "COM.cymelia.dae.modules.DocuShare.LabelsBundle";

    private DocuShareCommand collectionCommand = null;
    private DocuShareCollection newCollection = null;

    private DocuShareCollection container;
    private String collectionName;
    private String collectionDescription;
    private DocuShareAuthentication authentication;

    DocuShareXmlMkcol (DocuShareCollection container, String collectionName, String collectionDescription) throws
        RepositoryException {
        super(container.getDocuShareCommand(), "MKCOL", container.getLocale());
        // Note: MKCOL response contains no XML
        this.expectXmlResponse = false;
        this.container = container;
        this.collectionName = collectionName;
        this.collectionDescription = collectionDescription;

        authentication = container.getAuthentication();

        // Call op to perform operation
        init(authentication);
    }
    public String getOperationName () {
        return I18N.formatMessage(I18N.getMessage("Operation_Mkcol", msgBundle, getLocale()),
                                        getLocale(), getMemberUrl());
    }
    public String getInputXml () {
        String descriptionElement = collectionDescription == null ? "" :
                                    "<summary>" + escapeXml(collectionDescription) + "</summary>";
        return "<?xml version=\"1.0\" ?>\n" + "<propertyupdate><set><prop>" +
                                           "<displayname>" +
                                           escapeXml(collectionName) +
                                           "</displayname>" +
                                           descriptionElement +
                                           "</prop></set>" +
                                           "</propertyupdate>";
    }
    // Escapes markup characters so names are sent as element text
    private static String escapeXml (String text) {
        if (text == null) {
            return null;
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') {
                buf.append("&amp;");
            } else if (c == '<') {
                buf.append("&lt;");
            } else if (c == '>') {
                buf.append("&gt;");
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
    public DocuShareCommand getCollectionCommand () throws RepositoryException {
        if (collectionCommand == null) {
            DocuShareCommand parentCmd = getDocuShareCommand();
            collectionCommand = new DocuShareCommand (parentCmd, getDocuShareHandle());
        }
        return collectionCommand;
    }
    public DocuShareCollection getCollection () throws RepositoryException {
        if (newCollection == null) {
            DocuShareXmlDocument xmlCollection = new DocuShareXmlDocument(getCollectionCommand(), authentication, getLocale());
            DietDocuShareHandle parentHandle = (DietDocuShareHandle)(container.getHandle());
            newCollection = (DocuShareCollection)DocuShareMember.factory(xmlCollection, authentication, null, parentHandle);
        }
        return newCollection;
    }
    public String toString() {
        return super.toString() + "[name=" + collectionName + ",description=" + collectionDescription + "]";
    }
}
