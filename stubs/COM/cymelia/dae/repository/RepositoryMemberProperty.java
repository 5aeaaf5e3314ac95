// Stand-in for the DAE host: a named property of a repository member.
package COM.cymelia.dae.repository;

import java.util.ArrayList;
import java.util.List;

public class RepositoryMemberProperty {
	private final String name;
	private String value;

	public RepositoryMemberProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** The title, the description and the other properties of an upload, leaving out those that are null. */
	public static List getUploadProperties(RepositoryMemberProperty title, RepositoryMemberProperty description,
		RepositoryMemberProperty[] props) {
		List list = new ArrayList();
		if (title != null) {
			list.add(title);
		}
		if (description != null) {
			list.add(description);
		}
		for (int i = 0; props != null && i < props.length; i++) {
			list.add(props[i]);
		}
		return list;
	}
}
