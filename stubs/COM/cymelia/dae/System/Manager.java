// Stand-in for the DAE host: a manager (application or module) that the host installs.
package COM.cymelia.dae.System;

public interface Manager {
	String getName();

	String getBriefDescription();

	void install();

	void unInstall();
}
