// Stand-in for the DAE host: encodes a text as an HTML literal.
package COM.cymelia.dae.Utilities;

public class RFC1866 {
	public static String encodeLiteral(String s) {
		return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
