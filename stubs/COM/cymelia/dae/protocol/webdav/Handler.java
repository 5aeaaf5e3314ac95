// Stand-in for the DAE host: the URL handler of the webdav: scheme
// (found through java.protocol.handler.pkgs=COM.cymelia.dae.protocol).
package COM.cymelia.dae.protocol.webdav;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {
	protected URLConnection openConnection(URL url) {
		return new WebDAVURLConnection(url);
	}

	protected int getDefaultPort() {
		return 80;
	}
}
