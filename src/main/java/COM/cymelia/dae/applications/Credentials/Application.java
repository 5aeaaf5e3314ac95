/*
 * Plugs the Credentials application into the host system and supplies its localized names and
 * descriptions. install adds an options servlet at a path built from the unique servlet path,
 * registers DBCredentialsFactory as the credentials factory system parameter, and a
 * ProgrammaticManager is supplied on request. unInstall works in the opposite order: it first
 * removes per-user credential properties and the factory parameter, then the servlet, then the
 * superclass state. The transport methods give reflective field access guarded by a
 * TransportSecurity capability.
 */
package COM.cymelia.dae.applications.Credentials;

import COM.cymelia.dae.IO.httpd.Server;
import COM.cymelia.dae.System.AdminApplicationOptionsManager;
import COM.cymelia.dae.System.ApplicationManager;
import COM.cymelia.dae.System.ProgrammaticManagerFactory;
import COM.cymelia.dae.System.SimpleApplication;
import COM.cymelia.dae.System.SystemParameter;
import COM.cymelia.dae.System.TransportSecurity;
import COM.cymelia.dae.System.Transportable;
import COM.cymelia.dae.Utilities.Debug;
import COM.cymelia.dae.Utilities.I18N;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.storage.FlowPortEntityProxy;
import COM.cymelia.dae.storage.Property;
import COM.cymelia.dae.storage.User;
import COM.cymelia.dae.storage.WithTransaction;

import java.lang.reflect.Field;
import java.util.Iterator;

public class Application extends SimpleApplication
	implements ApplicationManager, ProgrammaticManagerFactory, Transportable, AdminApplicationOptionsManager
{
	// Debugging /////////////////////////////////////////////////////////////
	static boolean debug = false;
	public static void setDebug(boolean flag) {
		debug = flag;
	}

	public static boolean getDebug() {
		return(debug);
	}

	static {
		Debug.addDebuggableClass(Application.class);
		Log.logDebugMessage("Using Credentials update fp221p05 (2003JUL23)");
	}

	public Application() {
		super();
	}

	public String getName() {
		return getMessage("ApplicationName");
	}

	public String getDescription() {
		return I18N.getLocalizedResourceAsString("/COM/cymelia/dae/applications/Credentials/description.txt");
	}

	public String getBriefDescription() {
		return getMessage("BriefDescription");
	}

	public boolean isHeralded() {
		return true;
	}

	public String getDocumentationUrl() {
		return "documentation.html";
	}

	public String getApplicationOptionsUrl() {
		// install and unInstall both derive the servlet path from this method, so it must return
		// the same value both times for the servlet to be removed.
		return "/application/Options/" + getUniqueServletPath();
	}

	// BEGIN AdminApplicationOptions manager interface
	public String getApplicationOptionsDocumentationUrl() {
		return getDocumentationUrl();
	}

	public String getApplicationOptionsBriefDescription() {
		return getBriefDescription();
	}

	public boolean isApplicationOptionsRequired(User u) {
		return false;
	}
	// END AdminApplicationOptions manager interface //////////////////////////////////////////

	public void install() {
		super.install();
		Server.installServlet(getApplicationOptionsUrl(), ApplicationOptionsServlet.class.getName());

		// Set the system parameter that specifies which credential repository factory implementation to use
		new WithTransaction() {
			public Object Body() {
				// The parameter is written inside its own transaction. The log line afterwards
				// reads the JVM system property of the same name, not the stored parameter.
				SystemParameter.register("COM.cymelia.dae.repository.CredentialsFactoryClass",
					DBCredentialsFactory.class.getName(), false, null, false);
				return(null);
			}
		}.executeInWrapper();
		Log.logProgress("Credentials support provided by " + System.getProperty("COM.cymelia.dae.repository.CredentialsFactoryClass"));
	}

	public void unInstall() {
		// remove every user's credential property, and the factory parameter if it names our factory
		new WithTransaction() {
			public Object Body() {
				Iterator e = FlowPortEntityProxy.getObjects(User.class);
				while (e.hasNext()) {
					User u = (User)e.next();
					Log.logDebugMessage("Inspecting user " + u);
					Property p1 = u.getProperty(Credential.class.getName());
					if (debug) {
						Log.logDebugMessage("Credential " + p1);
					}
					if (p1 != null) {
	                    p1.destroy();
					}
				}
				SystemParameter sp = SystemParameter.getSystemParameter("COM.cymelia.dae.repository.CredentialsFactoryClass");
				// The parameter is destroyed only when the JVM property of that name equals
				// DBCredentialsFactory's class name, so a parameter naming another factory is left
				// in place.
				if (DBCredentialsFactory.class.getName().equals(System.getProperty("COM.cymelia.dae.repository.CredentialsFactoryClass"))) {
                    sp.destroy();
				}
				return(null);
			}
		}.executeInWrapper();

		// The servlet and superclass state are removed only after the transaction has run, the
		// reverse of the order install adds them.
		Server.unInstallServlet(getApplicationOptionsUrl());
		super.unInstall();
	}

	public COM.cymelia.dae.System.ProgrammaticManager createProgrammaticManager() {
		return(new ProgrammaticManager());
	}

	public Application(TransportSecurity capability) {
		super(capability);
	}

	public Object getTransportValue(TransportSecurity capability, Field field) throws IllegalAccessException {
		// Validation runs before any field is touched. For a field this class cannot access
		// reflectively, the superclass handles the read instead.
		TransportSecurity.validate(capability);
		try {
			return(field.get(this));
		} catch (IllegalAccessException accessException) {
			return(super.getTransportValue(capability, field));
		}
	}

	public void setTransportValue(TransportSecurity capability, Field field, Object obj) throws IllegalAccessException {
		// Follows the same pattern as getTransportValue: validate, try a direct reflective set,
		// and fall back to the superclass on IllegalAccessException.
		TransportSecurity.validate(capability);
		try {
			field.set(this, obj);
		} catch (IllegalAccessException accessException) {
			super.setTransportValue(capability, field, obj);
		}
	}

	private static String getMessage(String message) {
		// Looks the key up in the Credentials LabelsBundle resource bundle.
		return(I18N.getMessage(message, labelsBundleName));
	}

	private static final long serialVersionUID = 1L;

	private static final int version = 1;

	private static final String labelsBundleName = "COM.cymelia.dae.applications.Credentials.LabelsBundle";
}
