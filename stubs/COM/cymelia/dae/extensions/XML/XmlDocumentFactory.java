// Stand-in for the DAE host: parses an XmlDocument.
package COM.cymelia.dae.extensions.XML;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class XmlDocumentFactory {
	public static XmlDocument makeXmlDocument(InputSource source) throws Exception {
		return new XmlDocument(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source));
	}
}
