// Stand-in for the DAE host: a user of the host, kept in memory with its properties; admin always exists.
package COM.cymelia.dae.storage;

import java.util.Iterator;
import java.util.Vector;

public class User {
	private static final Vector users = new Vector();

	static {
		new User("admin", "Administrator");
	}

	private final String name;
	private final String prettyName;
	final Vector properties = new Vector();

	public User(String name, String prettyName) {
		this.name = name;
		this.prettyName = prettyName;
		users.add(this);
	}

	public String getName() {
		return name;
	}

	public String getPrettyName() {
		return prettyName;
	}

	public Property getProperty(String className) {
		for (Iterator it = new Vector(properties).iterator(); it.hasNext();) {
			Property p = (Property) it.next();
			if (p.getClass().getName().equals(className)) {
				return p;
			}
		}
		return null;
	}

	public Iterator getProperties(Class c) {
		Vector found = new Vector();
		for (Iterator it = new Vector(properties).iterator(); it.hasNext();) {
			Object p = it.next();
			if (c.isInstance(p)) {
				found.add(p);
			}
		}
		return found.iterator();
	}

	public boolean userNameEquals(String otherName) {
		return userNameEquals(name, otherName);
	}

	/** A null name equals nothing. */
	public static boolean userNameEquals(String a, String b) {
		return a != null && a.equals(b);
	}

	public static User lookupUser(String name) {
		for (Iterator it = new Vector(users).iterator(); it.hasNext();) {
			User u = (User) it.next();
			if (u.userNameEquals(name)) {
				return u;
			}
		}
		return null;
	}

	static Iterator allUsers() {
		return new Vector(users).iterator();
	}

	public String toString() {
		return "#<User " + name + ">";
	}
}
