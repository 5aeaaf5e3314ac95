// Stand-in for the DAE host: runs its Body in a transaction of the in-memory database.
package COM.cymelia.dae.storage;

public abstract class WithTransaction {
	public abstract Object Body();

	public Object executeInWrapper() {
		synchronized (Database.current()) {
			return Body();
		}
	}
}
