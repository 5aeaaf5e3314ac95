/*
 * Looks up the named user inside a transaction and returns its pretty name as the body's result.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.storage.User;
import COM.cymelia.dae.storage.WithTransaction;

class UserPrettyName extends WithTransaction
{
    private final String username;
    UserPrettyName(String username) {
        this.username = username;
    }
	public Object Body() {
		return(User.lookupUser(username).getPrettyName());
	}
}
