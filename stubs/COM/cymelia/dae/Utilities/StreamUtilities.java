// Stand-in for the DAE host: stream copying.
package COM.cymelia.dae.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtilities {
	public static long streamCopyUntilEOF(InputStream in, OutputStream out) throws IOException {
		return in.transferTo(out);
	}
}
