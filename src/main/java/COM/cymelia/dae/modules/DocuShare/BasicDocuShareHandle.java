package COM.cymelia.dae.modules.DocuShare;

import COM.cymelia.dae.System.TransportSecurity;
import COM.cymelia.dae.System.Transportable;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.repository.Handle;
import COM.cymelia.dae.repository.RepositoryMember;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Handle for a DocuShare repository object.
 *
 */

public abstract class BasicDocuShareHandle implements Handle, Transportable {
	 private static boolean debug = false;
	    public static void setDebug(boolean t) { debug = t; }
	    public static boolean getDebug() { return debug; }

	private boolean isCollection;
	private Locale locale;

	private transient Handle parentHandle = null;

	private transient DocuShareCommand docuShareCommand = null;

	protected String urlString;

	private static final long serialVersionUID = 1L;

	private static final int version = 1;

	public abstract RepositoryMember download(Locale locale);

	/**
	 * Returns the RepositoryMember
	 * @return RepositoryMember
	 */
	public RepositoryMember download() {
		return download(I18N.getLocale());
	}

	/**
	 * Returns true if this is a collection
	 * @return true if this is a collection
	 */
	public boolean isCollection() { return isCollection; }

	/**
	 * Compares this handle with the given one using {@link #equals(Object)}.
	 * @param otherHandle the handle to compare with
	 * @return true if both handles refer to the same url
	 */
	public boolean memberEquals(Handle otherHandle) { return equals(otherHandle); }

	/**
	 * Returns the parentHandle
	 * @return Handle the parentHandle
	 */
	public Handle getParentHandle() { return parentHandle; }

	BasicDocuShareHandle() {}

	/*
	 * The field isCollection is determined by the DocuShareCommand
	 * rather than by inspection of the xml document.
	 */
	/**
	 * @param urlString
	 * @param locale
	 */
	BasicDocuShareHandle(String urlString, Locale locale) {
		this.urlString = urlString;
		this.locale = locale;
		docuShareCommand = new DocuShareCommand(urlString, locale);
		isCollection = docuShareCommand.isCollection();
	}

	/**
	 * @param docuShareCommand
	 * @param parentHandle
	 */
	BasicDocuShareHandle(DocuShareCommand docuShareCommand,  Handle parentHandle) {
		// this constructor does not verify the url or establish the truth wrt isCollection.
		this.docuShareCommand = docuShareCommand;
		urlString = docuShareCommand.getMemberUrl();
		isCollection = docuShareCommand.isCollection();
		this.parentHandle = parentHandle;
	}

	/**
	 * @param member
	 */
	BasicDocuShareHandle(DocuShareMember member) {
		// no verification is performed, the member's info is used as is.
		urlString = member.getMemberUrl();
		locale = member.getLocale();
		docuShareCommand = new DocuShareCommand(urlString, member.getLocale());
		isCollection = member instanceof DocuShareCollection;
		parentHandle = member.getDocuShareParent();
	}

	/**
	 * Tests for equality based on the url.
	 * @param object the object to test
	 * @return true if this object is equal to object
	 */
	public boolean equals(Object object) {
		BasicDocuShareHandle otherHandle = null;

		if(!(object instanceof BasicDocuShareHandle)) {
			return false;
		}

		otherHandle = (BasicDocuShareHandle)object;

		return urlString.equals(otherHandle.urlString);
	}

	/**
	 * @return the hashcode
	 */
	public int hashCode() {
		return urlString.hashCode();
	}

	/**
	 * Returns a string describing this instance
	 * @return a string describing this instance
	 */
	public String toString() {
		return "#<" + super.toString() + " " + getMemberType() + "," + urlString + ">#";
	}

	/**
	 * @return the member type, "collection" or "file"
	 */
	String getMemberType() {
		return isCollection ? "collection" : "file";
	}

	/**
	 * @return DocuShareCommand describing this instance
	 */
	public DocuShareCommand getDocuShareCommand() {
		return getDocuShareCommand(locale);
	}

	public DocuShareCommand getDocuShareCommand(Locale locale) {
		if(docuShareCommand == null) {
			// re-establish docuShareCommand.
			docuShareCommand = new DocuShareCommand(urlString, locale);
		}

		return docuShareCommand;
	}

	/*
	 * Transport support
	 */

	/**
	 * Constructor
	 * @param capability a secure capability used to enforce the values
	 * of the <tt>Transportable</tt> fields of this object.
	 */
	public BasicDocuShareHandle(TransportSecurity capability) { }

	/**
	 * Gets secure values.
	 * For secure serialization of transportable objects.
	 *
	 * @param capability a secure capability used to enforce the values
	 * of the <tt>Transportable</tt> fields of this object.
	 * @param field a transportable field.
	 * @return the value of a transportable field of this object.
	 * @exception IllegalAccessException if the underlying field
	 * is inaccessible.
	 */
	public Object getTransportValue(TransportSecurity capability, Field field)
	throws IllegalAccessException {
		TransportSecurity.validate(capability);
		return field.get(this);
	}


	/*
	 * Sets secure values.
	 * For secure serialization of transportable objects.
	 *
	 * @param capability is used to enforce the values
	 * of the <tt>Transportable</tt> fields of this object.
	 * @param field  a transportable field.
	 * @param object the value to set the field to.
	 * @exception IllegalAccessException if the underlying field
	 * is inaccessible.
	 */
	public void setTransportValue(TransportSecurity capability, Field field, Object object)
	throws IllegalAccessException {
		TransportSecurity.validate(capability);
		field.set(this, object);
	}

	/* ****************************************************************************/
	/* *************************** Static initializer  ****************************/
	/* ****************************************************************************/

    /** 
     * Registers this class with <code>Debug</code>.
     */
    static {
        Debug.addDebuggableClass(BasicDocuShareHandle.class);
    }
}
