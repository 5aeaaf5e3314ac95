package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.XmlElement;
import COM.cymelia.dae.repository.Handle;
import COM.cymelia.dae.repository.RepositoryAccessException;
import COM.cymelia.dae.repository.RepositoryException;
import COM.cymelia.dae.repository.RepositoryMemberProperty;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Worker for updating DocuShare metadata
 */

class DocuShareXmlProppatch
	extends DocuShareXmlMethod
{
	private static final String msgBundle =
		"COM.cymelia.dae.modules.DocuShare.LabelsBundle";

	/**
	 * Metadata values to write
	 */
	private Set propValues = null;

	/**
	 * Overall status of PROPPATCH operation; if this is false, we failed to write
	 * some property or other
	 */
	private Boolean proppatchStatus = null;

	/**
	 * Constructor.
	 *
	 * @param handle The DocuShare handle representing the DocuShare document
	 * @param propValues Set of RepositoryMemberProperty values to write
	 *
	 * @exception RepositoryException
	 *       Thrown if an exception occurs while getting metadata from DocuShare.
	 */

	DocuShareXmlProppatch (Handle handle, Set propValues, Locale locale)
		throws RepositoryException
	{
		super (
			((BasicDocuShareHandle) handle).getDocuShareCommand (locale),
			"PROPPATCH",
			locale);

		this.propValues = propValues;
		// The same handle is cast to BasicDocuShareHandle for the command and to
		// DietDocuShareHandle for the authentication. It must be an instance of both, or a
		// ClassCastException is thrown here.
		DietDocuShareHandle h = (DietDocuShareHandle) handle;
		init (h.getAuthentication());
	}

	/**
	 * Supplement operation exception with more info
	 *
	 * @param response the failing response from DocuShare
	 * @param logMessage Message to be used for logging
	 */
	public RepositoryException operationException (
		DocuShareResponse response,
		String logMessage)
	{
		String rspMsg = null;
		// Only a response message that begins with "Invalid XML" is remapped. A null response or a
		// null message goes to the superclass handling.
		if (response != null
			&& (rspMsg = response.getMessage()) != null
			&& rspMsg.startsWith ("Invalid XML"))
		{
			// report invalid XML as an invalid property
			return
				new RepositoryAccessException (
					response.appendDocuShareMessage (
						I18N.getMessage (
							"Exception_InvalidProperty",
							msgBundle,
							getLocale())),
					logMessage);

		} else {
			return super.operationException (response, logMessage);
		}
	}

	/**
	 * Return the name of this operation.
	 */

	public String getOperationName () {
		return
			I18N.formatMessage (
				I18N.getMessage ("Operation_Proppatch", msgBundle, getLocale()),
				getLocale(),
				getMemberUrl());
	}

	/**
	 * Generate this operation's input XML
	 */
	public String getInputXml() {
		// The request has the form propertyupdate/set/prop, with one child element per property.
		StringBuffer xmlReqBuf =
			new StringBuffer ("<?xml version=\"1.0\" ?>\n<propertyupdate>\n<set>\n<prop>\n");

		RepositoryMemberProperty prop;
		String name;
		for (Iterator it = propValues.iterator(); it.hasNext(); ) {
			prop = (RepositoryMemberProperty) it.next();
			name = prop.getName();

			// The property name is written unescaped as both the opening and closing tag, so it
			// must be a valid XML element name.
			xmlReqBuf.append ("<");
			xmlReqBuf.append (name);
			// String.valueOf writes a null value as the text "null". For example, the value a]]>b
			// becomes <![CDATA[a]]]]><![CDATA[>b]]>, which a parser reads back as a]]>b.
			xmlReqBuf.append ("><![CDATA[");
			// split any CDATA terminator so the value cannot close the section
			xmlReqBuf.append (String.valueOf (prop.getValue()).replace ("]]>", "]]]]><![CDATA[>"));
			xmlReqBuf.append ("]]></");
			xmlReqBuf.append (name );
			xmlReqBuf.append (">\n");
		}

		xmlReqBuf.append ("</prop>\n</set>\n</propertyupdate>\n");

		return xmlReqBuf.toString();
	}

	public String toString() {
		// This produces output like " Properties[title=x,summary=y]". The i > 0 test puts commas
		// only between entries.
		StringBuffer buf = new StringBuffer(" Properties[");
		RepositoryMemberProperty p;
		int i = 0;
		for (Iterator it = propValues.iterator(); it.hasNext(); ) {
			p = (RepositoryMemberProperty) it.next();
			if (i > 0) {
				buf.append(',');
			}
			buf.append(p.getName());
			buf.append("=");
			buf.append(p.getValue());
			i++;
		}
		return super.toString() + buf.toString() + "]";
	}

	/**
	 * Get results from an PROPPATCH operation.
	 *
	 * @return true if proppatch succeeded; false if failed; true if status couldn't be determined
	 */
	boolean getStatus () {
		// The result is parsed once and cached, so later calls return the same answer without
		// walking the XML again.
		if (proppatchStatus != null) {
			return proppatchStatus.booleanValue();
		}

		XmlElement responses;
		XmlElement response;
		Enumeration children;
		Enumeration propstats;

		// the response is a series of responses, of which we only want propstats
		responses = getXmlDocument().getRoot();
		for (children = responses.getChildren().elements();
			children.hasMoreElements();)
		{
			response = (XmlElement) children.nextElement();
			if (!response.getName().equals ("response")) {
				// ignore anything but response elements
				continue;
			}

			for (propstats = response.getChildren().elements();
				propstats.hasMoreElements();)
			{
				XmlElement propstat = (XmlElement) propstats.nextElement();
				if (!propstat.getName().equals ("propstat")) {
					continue;
				}

				// each propstat describes success or failure of one or more properties
				String status = propstat.getChild ("status").getValue();
				Enumeration props;
				StringBuffer propName = null;
				// Property names are gathered only when they will be logged: on every failure, or
				// on success when debug is on. Otherwise propName stays null.
				if (debug || (status != null && status.indexOf ("200 OK") < 0)) {
					// for logging, get the property element and get it's list of names
					XmlElement propElements = propstat.getChild ("prop");
					props = propElements.getChildren().elements();
					propName = new StringBuffer();
					for (;props.hasMoreElements();) {
						XmlElement prop = (XmlElement) props.nextElement();
						propName.append (prop.getName() + " ");
					}
				}
				// A missing status counts as success. Any other status without "200 OK" sets FALSE
				// for good. The loop keeps going so that every failing propstat is logged.
				if (status != null && status.indexOf ("200 OK") < 0) {
					proppatchStatus = Boolean.FALSE;
					Log.logProgress ("PROPPATCH failed: "
						+ propName
						+ " status="
						+ status
						+ " "
						+ this);
				} else {
					if (debug) {
						Log.logDebugMessage ("PROPPATCH success: "
							+ propName
							+ " status="
							+ status
							+ " "
							+ this);
					}
				}
			}
		}

		// This reaches TRUE when no propstat failed, which includes a response with no response or
		// propstat elements at all.
		if (proppatchStatus == null) {
			// success!
			proppatchStatus = Boolean.TRUE;
		}
		return proppatchStatus.booleanValue();
	}

}  // end of DocuShareXmlProppatch
