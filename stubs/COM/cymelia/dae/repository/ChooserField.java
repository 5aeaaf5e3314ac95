// Stand-in for the DAE host: a field of a repository parameters form.
package COM.cymelia.dae.repository;

public abstract class ChooserField {
	public abstract void appendHTML(StringBuffer sb);
}
