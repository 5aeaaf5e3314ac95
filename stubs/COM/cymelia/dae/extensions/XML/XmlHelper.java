// Stand-in for the DAE host: DOM helpers.
package COM.cymelia.dae.extensions.XML;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlHelper {
	public static String generateXML(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter out = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new RuntimeException("Cannot generate XML", e);
		}
	}

	/** Parses the document from the characters of the String, whatever encoding it declares. */
	public static Document parseXmlDocument(String xml) throws IOException, SAXException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		}
	}

	public static Element getFirstChildElement(Element parent) {
		return nextElement(parent.getFirstChild(), null);
	}

	public static Element getFirstChildElement(Element parent, String name) {
		return nextElement(parent.getFirstChild(), name);
	}

	public static Element getFirstNamedChildElement(Element parent, String name) {
		return nextElement(parent.getFirstChild(), name);
	}

	public static Element getNextSiblingElement(Element element) {
		return nextElement(element.getNextSibling(), null);
	}

	public static Element getFirstChildElementWithAttribute(Element parent, String attribute, String value) {
		for (Element e = getFirstChildElement(parent); e != null; e = getNextSiblingElement(e)) {
			if (e.hasAttribute(attribute) && e.getAttribute(attribute).equals(value)) {
				return e;
			}
		}
		return null;
	}

	public static Iterator childrenIterator(Element parent) {
		ArrayList children = new ArrayList();
		for (Element e = getFirstChildElement(parent); e != null; e = getNextSiblingElement(e)) {
			children.add(e);
		}
		return children.iterator();
	}

	public static String getAttribute(Element element, String name) {
		return element.getAttribute(name);
	}

	public static Element makeSimpleElement(Element parent, String name) {
		return makeSimpleElement(parent, name, null, null, null);
	}

	/** Appends a new element to parent, with its text and one attribute where they are not null. */
	public static Element makeSimpleElement(Element parent, String name, String text, String attributeName, String attributeValue) {
		Element element = parent.getOwnerDocument().createElement(name);
		if (text != null) {
			element.appendChild(parent.getOwnerDocument().createTextNode(text));
		}
		if (attributeName != null) {
			element.setAttribute(attributeName, attributeValue);
		}
		parent.appendChild(element);
		return element;
	}

	// the first element from node on, with the tag name unless it is null
	private static Element nextElement(Node node, String name) {
		for (; node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || name.equals(((Element) node).getTagName()))) {
				return (Element) node;
			}
		}
		return null;
	}
}
