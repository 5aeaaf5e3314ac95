// Stand-in for the DAE host: the host's database, kept in memory.
package COM.cymelia.dae.storage;

public class Database {
	private static final Database current = new Database();

	public static Database current() {
		return current;
	}
}
