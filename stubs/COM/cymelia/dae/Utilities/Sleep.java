// Stand-in for the DAE host: sleeps a number of seconds.
package COM.cymelia.dae.Utilities;

public class Sleep {
	public static void sleep(int seconds) {
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
