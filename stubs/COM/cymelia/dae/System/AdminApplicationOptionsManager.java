// Stand-in for the DAE host: an application with an options page that admin may edit for a user.
package COM.cymelia.dae.System;

import COM.cymelia.dae.storage.User;

public interface AdminApplicationOptionsManager {
	String getApplicationOptionsUrl();

	String getApplicationOptionsDocumentationUrl();

	String getApplicationOptionsBriefDescription();

	boolean isApplicationOptionsRequired(User u);
}
