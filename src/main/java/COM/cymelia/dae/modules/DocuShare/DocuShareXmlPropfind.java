package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.repository.RepositoryException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * Worker for retrieving DocuShare properties with a PROPFIND request.
 */

class DocuShareXmlPropfind
	extends DocuShareXmlMethod
{
	/**
	 * DocuShare properties which are returned from collection member
	 */
	String propertiesToGet = null;

	/**
	 * Depth of request
	 */
	private int depth;

	private static final String labelsBundle =
		"COM.cymelia.dae.modules.DocuShare.LabelsBundle";

	/**
	 * Constructor.
	 *
	 * @param docuShareCommand The command responsible for performing the operation.
	 * @param propertiesToGet DocuShare properties which are returned from collection member
	 * @param depth Depth of request
	 *
	 * @exception RepositoryException Thrown if an exception occurs while retrieving the document.
	 */

	DocuShareXmlPropfind (DocuShareCommand docuShareCommand,
		DocuShareAuthentication authentication,
		String propertiesToGet,
		int depth,
		Locale locale)
		throws RepositoryException
	{
		super (docuShareCommand, "PROPFIND", locale);

		// These fields are assigned before init(authentication) is called, so they already hold
		// this request's values when it runs.
		this.maxAttempts = 4;
		this.propertiesToGet = propertiesToGet;
		this.depth = depth;

		init (authentication);
	}

	/**
	 * Return the name of this operation.
	 */
	public String getOperationName () {
		return
			I18N.formatMessage (
				I18N.getMessage ("Operation_Propfind", labelsBundle, getLocale()),
				getLocale(),
				getMemberUrl());
	}

	/**
	 * Generate this operation's input XML
	 */
	public String getInputXml() {
		// propertiesToGet is inserted verbatim, so it must already be XML property elements such
		// as <displayname/>. A null value is concatenated as the text "null".
		return
			"<?xml version=\"1.0\" ?>\n" +
			"<propfind><prop>\n" +
			propertiesToGet +
			"</prop></propfind>\n";
	}

	/**
	 * Overridden HTTP header method.
	 *
	 * @return iterator over the header entries
	 */
	public Iterator getMethodHeaders ()
	{
		// Depth is sent as decimal text; for example, a depth of 1 becomes the header "Depth: 1".
		// The map only ever holds this one entry.
		HashMap headers = new HashMap(1);
		headers.put ("Depth", Integer.toString (depth));
		return headers.entrySet().iterator();
	}

	/**
	 * Returns a String representation of the object.
	 *
	 * @return A string describing the object.
	 */

	public String toString ()
	{
		return
			"#<" +
			super.toString () +
			" depth=" +
			depth +
			" >#";
	}

}  // end of class DocuShareXmlPropfind
