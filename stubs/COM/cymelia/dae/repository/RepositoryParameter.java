// Stand-in for the DAE host: a named parameter of a repository request.
package COM.cymelia.dae.repository;

public class RepositoryParameter {
	private final String name;
	private final String value;

	public RepositoryParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
