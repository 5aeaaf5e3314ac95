// Stand-in for the DAE host: MIME types and file suffixes.
package COM.cymelia.dae.Utilities;

import java.net.URLConnection;

public class ContentType {
	private static final String[][] suffixes = {
		{"image/png", ".png"}, {"image/jpeg", ".jpg"}, {"image/gif", ".gif"}, {"image/tiff", ".tif"},
		{"application/pdf", ".pdf"}, {"text/plain", ".txt"}, {"text/html", ".html"}, {"text/xml", ".xml"}
	};

	/** The file suffix, with its dot, of a MIME type; empty when it is not known. */
	public static String getFileSuffix(String mimeType) {
		for (int i = 0; i < suffixes.length; i++) {
			if (suffixes[i][0].equalsIgnoreCase(mimeType)) {
				return suffixes[i][1];
			}
		}
		return "";
	}

	/** The MIME type of the file a URL names, from its suffix. */
	public static String getMimeType(String url, boolean real) {
		String type = url == null ? null : URLConnection.guessContentTypeFromName(url);
		return type == null ? "application/octet-stream" : type;
	}
}
