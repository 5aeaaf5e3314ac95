package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.repository.UserAuthorization;
import COM.cymelia.dae.storage.User;

import java.io.Serializable;

/**
 * Instances of this class encapsulate the information about the {@link User}
 * that will be used for Credentials authentication.
 * @see CredentialsFactory
 */
public class DBUserAuthorization implements UserAuthorization, Serializable {

  /**
   * Package-private access keeps construction and reading of the user within this package.
   */
  User user;
  
  DBUserAuthorization(User user) {
    this.user = user;
  }

  User getUser() {
    return user;
  }
}
