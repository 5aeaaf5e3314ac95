// Stand-in for the DAE host: a property of a repository member whose value is an image.
package COM.cymelia.dae.repository;

public class RepositoryMemberImageProperty extends RepositoryMemberProperty {
	private final byte[] imageValue;
	private final String contentType;

	public RepositoryMemberImageProperty(String name, String value, byte[] imageValue, String contentType) {
		super(name, value);
		this.imageValue = imageValue;
		this.contentType = contentType;
	}

	public byte[] getImageValue() {
		return imageValue;
	}

	public String getContentType() {
		return contentType;
	}
}
