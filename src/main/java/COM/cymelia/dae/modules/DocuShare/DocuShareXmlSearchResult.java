package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.XmlElement;
import COM.cymelia.dae.repository.RepositoryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

/**
 * Collects the documents returned by a DocuShare search.
 */

class DocuShareXmlSearchResult
{
	/**
	 * Documents returned from search
	 */
	private Collection documents = new ArrayList();

	/**
	 * Constructor.
	 *
	 * @param docuShareCommand The command responsible for performing the operation.
	 *
	 * @exception RepositoryException Thrown if an exception occurs while retrieving the document.
	 */
	DocuShareXmlSearchResult (DocuShareCommand docuShareCommand,
		String scope,
		int limit,
		String predicate,
		DocuShareAuthentication authentication,
		Locale locale)
		throws RepositoryException
	{
		// The debug flag is static, so setDebug changes logging for every instance.
		if (debug) {
			Log.logDebugMessage ("Constructing DocuShareXmlSearchResult searching: " + scope);
		}

		// here's where the workin' gets done!
		DocuShareXmlSearch xml =
			new DocuShareXmlSearch (
				docuShareCommand, scope, limit, predicate, authentication, locale);
		// The version comes from the search exchange and is passed to each document built below.
		String docuShareVersion = xml.getDocuShareVersion();

		// pick off the response headers and construct XMLDocument objects
		XmlElement root = xml.getXmlDocument().getRoot();
		// Only the direct children of the root are examined.
		initDocuments (
			root.getChildren(),
			docuShareVersion,
			docuShareCommand.getDocuShareBaseUrl(),
			locale);
	}

	/**
	 * Returns Collection of DocuShareXmlDocument's
	 *
	 * @return Documents matching search
	 */
	Collection getDocuments () {
		// This returns the internal list itself, so changes made by a caller alter this result. It
		// is never null, and it is empty when nothing matched.
		return documents;
	}

	/**
	 * diddle response headers into documents
	 *
	 * @param catalogXml contains list of response
	 * @param version version, so we know which metadata to pick off
	 * @param baseUrl base URL from DocuShare connection
	 */
	private void initDocuments (Vector catalogXml,
		String version,
		String baseUrl,
		Locale locale)
	{
		XmlElement response;
		for (Enumeration children = catalogXml.elements();
			children.hasMoreElements();)
		{
			response = (XmlElement) children.nextElement();
			// Children other than response are skipped. The documents keep the order in which they
			// appear in the response.
			if (response.getName().equals ("response")) {
				DocuShareXmlDocument xmlDoc =
					new DocuShareXmlDocument (response, version, baseUrl, locale);
				documents.add (xmlDoc);
				if (debug) {
					Log.logDebugMessage (
						"DocuShareXmlSearchResult found: " + xmlDoc);
				}
			}
		}
	}

	// debug logging flag
	private static boolean debug = false;

	static {
		// register this class as debuggable
		Debug.addDebuggableClass(DocuShareXmlSearchResult.class);
	}

	// enable/disable DEBUG flag
	public static final void setDebug (boolean value){

		debug = value;
	}

	// test DEBUG flag
	public static final boolean getDebug() {
		return debug;
	}

}  // end of class DocuShareXmlSearchResult
