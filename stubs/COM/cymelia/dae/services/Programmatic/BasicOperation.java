// Stand-in for the DAE host: the base of an XML operation.
package COM.cymelia.dae.services.Programmatic;

public abstract class BasicOperation implements Operation {
	protected String name;
	protected String description;
	protected OperationsManager operationsManager;
}
