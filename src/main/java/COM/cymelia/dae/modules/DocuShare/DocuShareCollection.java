/*
 * Represents one DocuShare collection. It lists members and uploads documents with a title,
 * description, abstract and custom properties. Member listing fetches a catalog on first use and
 * caches the sorted result. Upload first merges repeatable properties and rejects other
 * duplicates, ignoring case. Any image-valued property is then uploaded as a separate file into an
 * "Image Properties" subcollection, which is found by search or created, and the property text is
 * rewritten into an HTML reference to that file before the document itself is uploaded.
 */
package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.Utilities.ContentType;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.repository.DuplicatePropertyException;
import COM.cymelia.dae.repository.Handle;
import COM.cymelia.dae.repository.RepositoryCollection;
import COM.cymelia.dae.repository.RepositoryException;
import COM.cymelia.dae.repository.RepositoryMemberImageProperty;
import COM.cymelia.dae.repository.RepositoryMemberProperty;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Representation of DocuShare Collection.
 */
public class DocuShareCollection extends DocuShareMember
		implements RepositoryCollection
{
	private static final String msgBundle =
			"COM.cymelia.dae.modules.DocuShare.LabelsBundle";

	public static final String IMAGE_PROPERTIES = "Image Properties";
	public static final String IMAGE_PROPERTY_FILE = "FlowPortImageProperty";
	public static final String IMAGE_PROPERTY_NAME = "FlowPort Image Property";

	private static final String IMAGE_PROPERTIES_PREDICATE =
			"<contains><prop><displayname/></prop>" +
			"<literal>Image Properties</literal></contains>";

	private static String TITLE = "TITLE";
	private static String DESCRIPTION = "DESCRIPTION";
	private static String ABSTRACT = "ABSTRACT";
	private static String KEYWORDS = "keywords";
	private static String SPACE = " ";

	/**
	 * Only keywords and abstract may be given more than once; each row maps the upper-case name to
	 * the canonical name and the separator used to join repeated values.
	 */
	private static final Object dupPropsArray[][] = {
		{ KEYWORDS.toUpperCase(), new String[] {KEYWORDS, SPACE} },
		{ ABSTRACT.toUpperCase(), new String[] {ABSTRACT, "\n"} }
	};
	private static final HashMap dupableProps = new HashMap(dupPropsArray.length);
	static {
		for (int i = 0; i < dupPropsArray.length; i++) {
			dupableProps.put(dupPropsArray[i][0], dupPropsArray[i][1]);
		}
	}

	private Vector members = null;
	private DocuShareCommand imagePropertiesCollectionCommand = null;

	DocuShareCollection(DocuShareXmlDocument document,
			DocuShareAuthentication authentication,
			DietDocuShareHandle handle, DietDocuShareHandle parentHandle)
	{
		super(document, authentication, handle, parentHandle);
	}


	/* RepositoryCollection methods */

	public Handle uploadDataMember(String filename,
			RepositoryMemberProperty title, RepositoryMemberProperty description,
			RepositoryMemberProperty[] props,
			InputStream content, String contentType)
			throws RepositoryException
	{
		// A description property is supplied even when the caller passes none.
		if (description == null) {
			description = new RepositoryMemberProperty(DESCRIPTION, "");
		}
		List propList = RepositoryMemberProperty.getUploadProperties(title,
				description, props);
		RepositoryMemberProperty titleProp = null;
		RepositoryMemberProperty descriptionProp = null;
		// Abstract defaults to an empty value, so abstractProp.getValue() below has a value to
		// read even when no abstract is passed.
		RepositoryMemberProperty abstractProp = new
				RepositoryMemberProperty(ABSTRACT, "");
		Set customProps = new HashSet(propList.size());
		// For each custom property, holds a copy with a single-space value; image uploads carry
		// these so the image documents get the same custom property names.
		Set vampireProps = new HashSet(propList.size());
		HashMap uppercaseProps = new HashMap(props.length);
		for (Iterator it = propList.iterator(); it.hasNext(); ) {
			RepositoryMemberProperty prop = (RepositoryMemberProperty) it.next();
			// Names are compared in upper case, so "Title" and "TITLE" count as the same property.
			String propKeyUppercase = prop.getName().toUpperCase();
			String[] dupableProp = (String[]) dupableProps.get(propKeyUppercase);
			RepositoryMemberProperty existProp =
					(RepositoryMemberProperty) uppercaseProps.get(propKeyUppercase);
			if (dupableProp != null) {
				if (existProp != null) {
					// Repeated values are appended to the first one: keywords "a" then "Keywords"
					// "b" gives "a b", and abstracts are joined with a newline.
					existProp.setValue(existProp.getValue() + dupableProp[1] +
							prop.getValue());
					continue;
				}
				// The first occurrence is rebuilt under its canonical name, for example "Keywords"
				// becomes "keywords", and any image data and content type are kept.
				prop = (prop instanceof RepositoryMemberImageProperty)
						? new RepositoryMemberImageProperty(
						dupableProp[0], prop.getValue(),
						((RepositoryMemberImageProperty) prop).getImageValue(),
						((RepositoryMemberImageProperty) prop).getContentType())
						: new RepositoryMemberProperty(dupableProp[0], prop.getValue());
			} else if (existProp != null) {
				// Any other name seen twice, ignoring case, fails the whole upload with a
				// localized DuplicatePropertyException.
				throw new DuplicatePropertyException(I18N.formatMessage(
						I18N.getMessage("Exception_DuplicateProperty",
						msgBundle, getLocale()),
						getLocale(), prop.getName()));
			}

			uppercaseProps.put(propKeyUppercase, prop);

			if (propKeyUppercase.equals(TITLE)) {
				titleProp = prop;
			} else if (propKeyUppercase.equals(DESCRIPTION)) {
				descriptionProp = prop;
			} else if (propKeyUppercase.equals(ABSTRACT)) {
				abstractProp = prop;
			} else {
				customProps.add(prop);
				vampireProps.add(new RepositoryMemberProperty(prop.getName(), SPACE));
			}
		}
		// Image properties are stored before the main upload, so their values already contain the
		// image markup when Upload reads them.
		if (titleProp instanceof RepositoryMemberImageProperty) {
			storeImageProperty(
					(RepositoryMemberImageProperty) titleProp, vampireProps);
		}
		if (descriptionProp instanceof RepositoryMemberImageProperty) {
			storeImageProperty(
					(RepositoryMemberImageProperty) descriptionProp, vampireProps);
		}
		if (abstractProp instanceof RepositoryMemberImageProperty) {
			storeImageProperty(
					(RepositoryMemberImageProperty) abstractProp, vampireProps);
		}
		storeImageProperties(customProps, vampireProps);

		// Requires a title among the upload properties, since titleProp.getValue() is called
		// unconditionally.
		Upload uploader = new Upload(this, authentication, filename,
				titleProp.getValue(),
				abstractProp.getValue(),
				descriptionProp.getValue(), customProps);
		return uploader.uploadFile(content, contentType);
	}

	public Enumeration getMembers() throws RepositoryException
	{
		// Once fetched, the same member list is returned on later calls, without contacting the
		// server again.
		if (members != null) {
			return members.elements();
		}
		Locale locale = getLocale();
		// The plain document is replaced by a catalog of this collection's URL, so the member
		// fetch needs no new catalog after the first call.
		if (!(document instanceof DocuShareXmlCatalog)) {
			DocuShareCommand docuShareCommand = new
					DocuShareCommand(document.getMemberUrl(), locale);
			document = new DocuShareXmlCatalog(docuShareCommand,
					authentication, locale);
		}
		Collection documents = ((DocuShareXmlCatalog) document).getDocuments();
		Collator collator = I18N.getCollator(locale);
		ArrayList list = new ArrayList(documents.size());
		for (Iterator it = documents.iterator(); it.hasNext(); ) {
			DocuShareXmlDocument xmlDoc = (DocuShareXmlDocument) it.next();
			// Each document gets a collation key from the locale's collator before the list is
			// sorted by the members' natural ordering.
			xmlDoc.setCollationKey(collator);
			list.add(DocuShareMember.factory(xmlDoc, authentication, null,
					getDocuShareHandle()));
		}
		Collections.sort(list);
		members = new Vector(list);
		return members.elements();
	}


	public String toString()
	{
		return "DocuShareCollection[" + getMemberUrl() + "]";
	}

	DocuShareCommand getImagePropertiesCollectionCommand()
	{
		if (imagePropertiesCollectionCommand == null) {
			// first, see if there is already an "Image Properties" collection
			// scope comes from the collection for this member
			DocuShareCommand collectionCmd = getDocuShareCommand();
			// The search is scoped to this collection's URL.
			String scope = "<scope><href>" + collectionCmd.getCommandUrl(null) +
					"</href></scope>";
			DocuShareXmlSearchResult xmlResult = new DocuShareXmlSearchResult(
					collectionCmd, scope, 0, IMAGE_PROPERTIES_PREDICATE,
					authentication, getLocale());
			Collection documents = xmlResult.getDocuments();
			for (Iterator it = documents.iterator(); it.hasNext(); ) {
				DocuShareXmlDocument found = (DocuShareXmlDocument) it.next();
				DocuShareCommand foundCmd = found.getDocuShareCommand();
				String parentHandleId = collectionCmd.getDocuShareHandleId();
				DocuShareXmlDocument.Parents parents = found.getParents();
				// make sure this is the "Image Properties" collection for
				// this collection
				if (found.getTitle().equals(IMAGE_PROPERTIES) &&
						parents != null) {
					Map parentsMap = parents.getMap();
					if (parentsMap.containsKey(parentHandleId)) {
						// yes; then we have success!
						imagePropertiesCollectionCommand = foundCmd;
						break;
					}
				}
			}
			// If no matching subcollection was found, one is created; either way the command is
			// cached in the field, so later image uploads skip the search.
			if (imagePropertiesCollectionCommand == null) {
				// we need to create one
				DocuShareXmlMkcol mkcol = new
						DocuShareXmlMkcol(this, IMAGE_PROPERTIES, null);
				imagePropertiesCollectionCommand = mkcol.getCollectionCommand();
			}
		}
		return imagePropertiesCollectionCommand;
	}

	/**
	 * Store the image properties as an image.
	 *
	 * @param properties the properties to store
	 * @param customProp custom properties to mimic
	 */
	private void storeImageProperties(Collection properties, Set customProp)
	{
		Object property = null;
		for (Iterator it = properties.iterator(); it.hasNext(); ) {
			 if ((property = it.next()) instanceof RepositoryMemberImageProperty) {
				storeImageProperty((RepositoryMemberImageProperty) property,
						customProp);
			 }
		}
	}

	/**
	 * Store the image property as an image.
	 *
	 * @param prop the property to store
	 * @param customProp custom properties to mimic
	 */
	private void storeImageProperty(RepositoryMemberImageProperty prop,
			Set customProp)
	{
		String contentType = prop.getContentType();
		InputStream content =
				new ByteArrayInputStream(prop.getImageValue());
		// The file name is the fixed prefix plus the suffix ContentType gives for the image's
		// content type.
		String file = IMAGE_PROPERTY_FILE +
				ContentType.getFileSuffix(contentType);
		Locale locale = getLocale();
		// The image document gets a fixed title, single-space abstract and description, and the
		// placeholder custom properties.
		Upload uploader = new Upload(getImagePropertiesCollectionCommand(),
				locale, authentication, file, IMAGE_PROPERTY_NAME,
				SPACE, SPACE, customProp);
		DietDocuShareHandle handle = (DietDocuShareHandle)
				uploader.uploadFile(content, contentType);
		DocuShareCommand imageCmd = handle.getDocuShareCommand(locale);
		String stringValue = prop.getValue();
		// The value becomes the old text, or an empty string if it was null, followed by a marker
		// comment and an img tag. For example "Logo" becomes "Logo<!-- FlowPortImageProperty
		// --><br /><img border=0 src=\"…\">", where the source is the uploaded image's member URL.
		prop.setValue((stringValue == null ? "" : stringValue) +
				"<!-- " + IMAGE_PROPERTY_FILE + " --><br />" +
				"<img border=0 src=\"" + imageCmd.getMemberUrl() + "\">");
	}

	private void setCustomProperties(DietDocuShareHandle handle, Set props)
	{
		DocuShareXmlProppatch xml = new DocuShareXmlProppatch(handle, props, getLocale());
		// A failed property patch is only logged as a warning; no exception reaches the caller.
		if (!xml.getStatus()) {
			Log.logWarning("Adding custom properties failed: " + xml.toString());
		}
	}
}
