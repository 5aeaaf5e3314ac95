package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.System.TransportSecurity;
import COM.cymelia.dae.System.Transportable;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.storage.Property;
import COM.cymelia.dae.storage.User;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * Credentials encapsulate the user, quota and other access information for
 * performing a search operation in a repository.
 * 
 * They take the form of properties and are stored in User objects.
 */
public class Credential extends Property
       implements Cloneable, Transportable, Serializable {
	private static boolean debug = false;

	private static final String REPOSITORYCLASSNAME_SLOT =
		"RepositoryClassName";
	private static final String INFO_SLOT = "InfoSlot";
	private static final int version = 1;

    public static boolean getDebug() {
        return debug;
    }

    public static void setDebug(boolean t) {
        debug = t;
    }

	/**
	 * simple encrytption routine; applying it twice restores the input.
	 * 
	 * @param x
	 *            String to encrypt
	 * @return encrypted String
	 *  
	 */
	private static String hide(String x) {
		// Null passes through unchanged, so an unset info slot reads back as null instead of
		// failing.
		if (x == null) {
			return x;
		}
		int l = x.length();

		char[] hide = new char[l];

		// Each char is XORed with the same fixed char, so length is kept and a second pass
		// restores the input. setInfo and getInfo depend on this.
		for (int i = 0; i < l; i++) {
			hide[i] = (char) (x.charAt(i) ^ '&');
		}
		return new String(hide);
	}

    /**
     * Construct a credential to be used to query a particular
     * RepositoryClass with a particular user.
     * @param db database to put the credential in.
     * @param user user to attach the credential to.
     * @param repositoryClassName name of the repository class for which
     * this credential is to be used.
     * @param info a catch all for other information needed by the
     * repository in order to use the credential.
     */
	public Credential(
		COM.cymelia.dae.storage.Database db,
		COM.cymelia.dae.storage.User user,
		String repositoryClassName,
		String info) {
		super(db, user);
		entityData.set(REPOSITORYCLASSNAME_SLOT, repositoryClassName);
		// Info is kept only in hidden form. getInfo reverses it, and getRawInfo returns it as
		// stored.
		entityData.set(INFO_SLOT, hide(info));
	}

	/**
	 * For retrieval internal use only.
	 */
	protected Credential(
		com.xerox.jalopy.EntityContainer container,
		com.xerox.jalopy.EntityData data) {
		super(container, data);
	}

	/**
	 * Credential's do not depend on a workflow project to be useful, so they
	 * are stored in users.
	 * 
	 * @see COM.cymelia.dae.storage.User
	 * @param user
	 *            user whose credentials are desired.
	 * @param repositoryClassName
	 *            class of repository needing credential.
	 * @return list of matching credentials for user.
	 */
	public static java.util.List getCredentials(
		User user,
		String repositoryClassName) {
		// Only Credential properties are returned, which is what makes the cast below hold.
		java.util.Iterator it = user.getProperties(Credential.class);
		java.util.List list = new java.util.LinkedList();
		Credential c;
		while (it.hasNext()) {
			c = (Credential) it.next();
			// This is an exact, case-sensitive match on the stored class name, and a null argument
			// matches nothing.
			if (c.getRepositoryClassName().equals(repositoryClassName)) {
				list.add(c);
			}
		}
		return list;
	}

	/**
	 * Return all credentials.
	 * 
	 * @param user
	 *            user whose credentials are desired.
	 * @return list of credentials for user.
	 * @see #getCredentials(User, String)
	 */
	public static java.util.List getCredentials(User user) {
        // Every credential is copied into a new list, so callers can change the result without
        // altering the user's properties.
        java.util.Iterator it = user.getProperties(Credential.class);
		java.util.List list = new java.util.LinkedList();
		Credential c;
		while (it.hasNext()) {
			c = (Credential) it.next();
			list.add(c);
		}
		return list;
	}

	/**
	 * Give the credential additional information to be used by the repository.
	 * Set or replace the current info string.
	 * 
	 * @param info
	 *            new info string.
	 */
	public void setInfo(String info) {
		// This replaces any previous value, and hiding it here means the slot never holds the
		// plain string.
		entityData.set(INFO_SLOT, hide(info));
	}

	/**
	 * Return the info string.
	 * 
	 * @return info string.
	 */
	public String getInfo() {
		// This undoes the hiding applied on store, and a null slot yields null.
		return hide(entityData.getString(INFO_SLOT));
	}

	/**
	 * Return the info string as stored, still encrypted.
	 * For internal use only.
	 * 
	 * @return stored info string.
	 */
	String getRawInfo() {
		return entityData.getString(INFO_SLOT);
	}

	/**
	 * Return the name of the repository class supposed to use this credential.
	 * 
	 * @return name of repository class.
	 */
	public String getRepositoryClassName() {
		return entityData.getString(REPOSITORYCLASSNAME_SLOT);
	}

	/**
	 * Generate addtional information to appear within parens of toString().
	 * Models Lisp value of printing out only "interesting" information... You
	 * know, the stuff that goes wrong when you're debugging the system but is
	 * not needed in user interfaces.
	 * 
	 * @returns the string to print after the normal toString() stuff.
	 * @see #toString
	 */
	public String toStringAddin() { // This method is for Debugging Purposes
		return super.toStringAddin()
			+ " repositoryClassName="
			+ getRepositoryClassName();
	}

	/**
	 * Make a copy of this one; only used to simplify client-server transport.
	 * 
	 * @param capability
	 *            the transport capability asking to make the copy.
	 */
	public Credential(TransportSecurity capability) {
		super(capability);
	}

	/**
	 * Override superclass to handle secret slot. Warning: transport of entity
	 * data objects is still a problem!!! It needs to be changed to avoid the
	 * need for this function.
	 *  
	 */
	public Object getTransportValue(TransportSecurity capability, Field field)
		throws IllegalAccessException {
		// Must be a valid transport capability.
		TransportSecurity.validate(capability);
		// The capability is validated before any field is touched. Fields this class can access
		// are read directly, and the rest go to the superclass.
		try {
			return field.get(this);
		} catch (IllegalAccessException e) {
			return super.getTransportValue(capability, field);
		}
	}

	public void setTransportValue(
		TransportSecurity capability,
		Field field,
		Object obj)
		throws IllegalAccessException {
		TransportSecurity.validate(capability);
		// This mirrors getTransportValue: it writes directly when the field is accessible and
		// otherwise lets the superclass handle it.
		try {
			field.set(this, obj);
		} catch (IllegalAccessException e) {
			super.setTransportValue(capability, field, obj);
		}
	}

    static {
        // Runs once at class load so this class's debug flag can be toggled through Debug.
        Debug.addDebuggableClass(Credential.class);
    }
}
