// Stand-in for the DAE host: a parsed XML document.
package COM.cymelia.dae.extensions.XML;

import org.w3c.dom.Document;

public class XmlDocument {
	private final XmlElement root;

	XmlDocument(Document document) {
		root = new XmlElement(document.getDocumentElement());
	}

	public XmlElement getRoot() {
		return root;
	}
}
