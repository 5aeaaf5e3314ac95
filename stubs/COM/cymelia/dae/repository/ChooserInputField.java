// Stand-in for the DAE host: an input field of a repository parameters form, written as one form row.
package COM.cymelia.dae.repository;

import COM.cymelia.dae.Utilities.RFC1866;

public class ChooserInputField extends ChooserField {
	private final String name;
	private final String type;
	private final boolean echo;
	private final String value;
	private final String label;
	private final String hint;
	private final boolean disabled;
	private final boolean authenticationField;

	public ChooserInputField(String name, String formName, String type, boolean echo, String value, String label,
		String helpURL, String hint, String sourceName, boolean disabled, boolean authenticationField, String last) {
		this.name = name;
		this.type = type;
		this.echo = echo;
		this.value = value;
		this.label = label;
		this.hint = hint;
		this.disabled = disabled;
		this.authenticationField = authenticationField;
	}

	/** The label, the input named after the field and, for an authentication field, the hidden AUTHENTICATIONFIELD naming it. */
	public void appendHTML(StringBuffer sb) {
		sb.append("<th align=\"right\">").append(label).append("</th><td>");
		sb.append("<input type=\"").append(echo ? type : "password").append("\" name=\"").append(name).append("\"");
		if (value != null) {
			sb.append(" value=\"").append(RFC1866.encodeLiteral(value)).append("\"");
		}
		if (disabled) {
			sb.append(" disabled");
		}
		sb.append(">");
		if (authenticationField) {
			sb.append("<input type=\"hidden\" name=\"AUTHENTICATIONFIELD\" value=\"").append(name).append("\">");
		}
		if (hint != null) {
			sb.append(" <small>").append(hint).append("</small>");
		}
		sb.append("</td>");
	}
}
