// Stand-in for the DAE host: an element of an XmlDocument.
package COM.cymelia.dae.extensions.XML;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlElement {
	private final Element element;

	XmlElement(Element element) {
		this.element = element;
	}

	public String getName() {
		return element.getTagName();
	}

	/** The element's own text, or null when it has none. */
	public String getValue() {
		StringBuffer text = null;
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
				text = (text == null ? new StringBuffer() : text).append(n.getNodeValue());
			}
		}
		return text == null ? null : text.toString();
	}

	public Vector getChildren() {
		Vector children = new Vector();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				children.add(new XmlElement((Element) n));
			}
		}
		return children;
	}

	public XmlElement getChild(String name) {
		Element child = XmlHelper.getFirstChildElement(element, name);
		return child == null ? null : new XmlElement(child);
	}

	public String getAttributeStringValue(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
