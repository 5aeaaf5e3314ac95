// Stand-in for the DAE host: an XML operation.
package COM.cymelia.dae.services.Programmatic;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface Operation {
	Element doOperation(Document doc, Element operation);

	void register(OperationsManager opm);

	String getDTD();
}
