// Stand-in for the DAE host: escapes a text for a double-quoted script string.
package COM.cymelia.dae.Utilities;

public class EscapeQuote {
	public static String escapeDoubleQuote(String s) {
		return s == null ? null : s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
