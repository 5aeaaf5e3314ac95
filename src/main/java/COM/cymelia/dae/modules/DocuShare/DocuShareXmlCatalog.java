package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.XmlElement;
import COM.cymelia.dae.repository.RepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

class DocuShareXmlCatalog extends DocuShareXmlDocument {

  /**
   * <P>
   * Create a Catalog XML structure by querying the members of a DocuShare location.
   * </P>
   * 
   * @param url
   *          DocuShare command addressing the location
   * @param authentication
   *          authentication used for the query
   * @param locale
   *          locale of the documents
   */
  DocuShareXmlCatalog(DocuShareCommand url, DocuShareAuthentication authentication, Locale locale) throws RepositoryException {
    super();

    if (debug) Log.logDebugMessage("Constructing DocuShareXmlCatalog: " + url);
    // Depth 1 returns the addressed location plus its direct members, each with the listed
    // properties.
    DocuShareXmlPropfind propfind = new DocuShareXmlPropfind(
        url, authentication,
        "<document/>\n" +
        "<url/>\n" +
        "<displayname/>\n" +
        "<summary/>\n" +
        "<creationdate/>\n" +
        "<size/>\n" +
        "<entityowner/>\n" +
        "<getcontenttype/>\n",
        1,
        locale);

    String dvers = propfind.getDocuShareVersion();
    XmlElement root = propfind.getXmlDocument().getRoot();

    // The catalog describes the location itself before its members are read.
    initDocument(root, dvers, url, locale);

    initCatalog(root.getChildren(), dvers,
                url.getDocuShareBaseUrl(), url.isCollection());
  } //*** DocuShareXmlCatalog **//

  //*
  //*  Catalog
  //*

  /** List of documents constructed from XML */
  private Collection documents;

  /**
   * <P>
   * Returns the documents of this catalog.
   * </P>
   * 
   * @return the collection of <code>DocuShareXmlDocuments</code>
   */
  Collection getDocuments() {
    return documents;
  } //*** getDocuments **//

  /**
   * <P>
   * This method parses the vector passed in parameter and fills the documents of this catalog.
   * </P>
   * 
   * @param catalogXml
   *          vector (enumeration) to parse
   */
  private void initCatalog(Vector catalogXml, String versionDocuShare, String baseUrl, boolean isCollection) {
    // This builds a fresh list on every call. It stays empty when no "response" children follow.
    documents = new ArrayList();

    Enumeration eResponses = catalogXml.elements();

    // The first child is skipped without checking its name. An empty child list makes nextElement
    // throw NoSuchElementException.
    if (isCollection)
      eResponses.nextElement(); // item representing the collection itself

    while (eResponses.hasMoreElements()) {
      XmlElement response = (XmlElement) eResponses.nextElement();
      // Each member document gets this catalog's locale and the DocuShare version reported by the
      // query.
      if (response.getName().equals("response"))
        documents.add(new DocuShareXmlDocument(response, versionDocuShare, baseUrl, getLocale()));
      // other elements are skipped
    }
  } //*** initCatalog **//

} //*** CLASS DocuShareXmlCatalog **//
