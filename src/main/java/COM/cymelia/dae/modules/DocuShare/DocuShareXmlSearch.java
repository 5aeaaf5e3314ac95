package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.repository.RepositoryException;

import java.util.Locale;

/**
 * Worker for performing a DocuShare search request.
 */

class DocuShareXmlSearch
	extends DocuShareXmlMethod
{
	private static final String msgBundle =
		"COM.cymelia.dae.modules.DocuShare.LabelsBundle";

	/**
	 * the URL for the entire search collection
	 */
	private String scope;

	/**
	 * max number of results to retrieve from the query (zero for all)
	 */
	private int limit;

	/**
	 * Condition for selecting documents.
	 */
	private String predicate;

	/**
	 * Constructor.
	 *
	 * @param docuShareCommand The command responsible for performing the operation.
	 * @param scope The URL for the entire search collection.
	 * @param predicate Condition for selecting documents.
	 *
	 * @exception RepositoryException Thrown if an exception occurs while performing the search.
	 */
	DocuShareXmlSearch (
		DocuShareCommand docuShareCommand,
		String scope,
		int limit,
		String predicate,
		DocuShareAuthentication authentication,
		Locale locale)
		throws RepositoryException
	{
		super (docuShareCommand, "Search", locale);

		// wrap a bare URL in scope/href elements
		this.scope =
			scope.startsWith ("<scope>")
			? scope
			: "<scope><href>" + scope + "</href></scope>";

		this.limit = limit;
		this.predicate = predicate;

		init (authentication);
	}

	/**
	 * Return the name of this operation.
	 */

	public String getOperationName () {
		return
			I18N.formatMessage (
				I18N.getMessage ("Operation_Search", msgBundle, getLocale()),
				getLocale(),
				getMemberUrl());
	}

	/**
	 * Generate this operation's input XML
	 */
	public String getInputXml() {
		// A limit of 0 omits the element. A limit of 25 gives
		// <limit><nresults>25</nresults></limit>.
		String limitElement =
			limit == 0 ? "" : ("<limit><nresults>" + limit + "</nresults></limit>");
		// The select list is fixed. The scope and predicate are inserted verbatim, so the
		// predicate must already be a well-formed fragment for the where element.
		return
			"<?xml version=\"1.0\" ?>\n" +
			"<searchrequest><simplesearch><select>\n" +
			"<prop>\n" +
			"<document/>\n" +
			"<url/>\n" +
			"<displayname/>\n" +
			"<summary/>\n" +
			"<creationdate/>\n" +
			"<size/>\n" +
			"<entityowner/>\n" +
			"<getcontenttype/>\n" +
			"<parents/>\n" +
			"</prop>\n" +
			"</select>\n" +
			"<from>" +
			scope +
			"</from>" +
			limitElement +
			"<where>" +
			predicate +
			"</where>" +
			"</simplesearch></searchrequest>";
	}

	/**
	 * Returns a String representation of the object.
	 *
	 * @return A string describing the object.
	 */
	public String toString () {
		return
			super.toString() + "[scope=" + scope + ",limit=" + limit + ",predicate=" + predicate + "]";
	}

}  // end of class DocuShareXmlSearch
