// Stand-in for the DAE host: globally unique identifiers, used as credentials keys.
package COM.cymelia.dae.IO.Lock;

import java.nio.ByteBuffer;
import java.util.UUID;

public class GlobalIDGenerator {
	public static byte[] getNextGlobalID() {
		UUID id = UUID.randomUUID();
		return ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
	}

	public static String globalIDToString(byte[] id) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < id.length; i++) {
			sb.append(Character.forDigit((id[i] >> 4) & 0xf, 16));
			sb.append(Character.forDigit(id[i] & 0xf, 16));
		}
		return sb.toString();
	}
}
