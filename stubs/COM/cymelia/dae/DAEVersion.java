// Stand-in for the DAE host: its build name, sent as the User-Agent of repository requests.
package COM.cymelia.dae;

public class DAEVersion {
	public static String BuildName() {
		return "DAE host stand-in";
	}
}
