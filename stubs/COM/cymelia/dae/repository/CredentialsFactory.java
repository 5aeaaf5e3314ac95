// Stand-in for the DAE host: the factory of a user's repository credentials; the class
// is the one the system property COM.cymelia.dae.repository.CredentialsFactoryClass names.
package COM.cymelia.dae.repository;

import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;

public abstract class CredentialsFactory {
	public static CredentialsFactory getCredentialsFactory(String repositoryClassName, String userName) {
		CredentialsFactory cf = newFactory(repositoryClassName);
		cf.setUser(userName);
		return cf;
	}

	/** For the signed-in user. */
	public static CredentialsFactory getCredentialsFactory(String repositoryClassName) {
		return getCredentialsFactory(repositoryClassName, (UserAuthorization) null);
	}

	public static CredentialsFactory getCredentialsFactory(String repositoryClassName, UserAuthorization userAuthorization) {
		CredentialsFactory cf = newFactory(repositoryClassName);
		cf.setUser(userAuthorization);
		return cf;
	}

	private static CredentialsFactory newFactory(String repositoryClassName) {
		String factoryClassName = System.getProperty("COM.cymelia.dae.repository.CredentialsFactoryClass");
		try {
			CredentialsFactory cf = (CredentialsFactory) Class.forName(factoryClassName).getConstructor().newInstance();
			cf.setRepositoryKey(repositoryClassName);
			return cf;
		} catch (ReflectiveOperationException | NullPointerException e) {
			throw new RuntimeException("No credentials factory " + factoryClassName, e);
		}
	}

	protected abstract void setRepositoryKey(String repositoryKey);

	protected abstract void setUser(String userName);

	protected abstract void setUser(UserAuthorization userAuthorization);

	public abstract Iterator usableCredentialsElementIterator();

	public abstract Iterator editableCredentialsElementIterator();

	public abstract Map getCredentials(String key);

	public abstract Element getCredentialsElement(String key);

	public abstract void add(String authenticationKey, String label, Map credentials);

	public abstract void delete(String key);

	public abstract UserAuthorization getUserAuthorization();

	public abstract String upgradeCredentials(String suggestedLabel, Map credentials);
}
