// Stand-in for the DAE host: a connection for webdav://host:port/path URLs, sending one HTTP
// request to http://host:port/path when its response is first asked for.
package COM.cymelia.dae.protocol.webdav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebDAVURLConnection extends HttpURLConnection {
	private ByteArrayOutputStream body;
	private HttpURLConnection http;

	public WebDAVURLConnection(URL url) {
		super(url);
	}

	/** Sends the user name and password as HTTP Basic credentials. */
	public void setAuthentication(String user, String password, String scheme, boolean prompt) {
		String pair = user + ":" + (password == null ? "" : password);
		setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
	}

	public void resetURL(URL url) {
		this.url = url;
	}

	/** True once the request has been sent: a connection carries one request. */
	public boolean isConnectionClosed() {
		return http != null;
	}

	public void connect() {
	}

	public OutputStream getOutputStream() {
		if (body == null) {
			body = new ByteArrayOutputStream();
		}
		return body;
	}

	private HttpURLConnection exchange() throws IOException {
		if (http == null) {
			HttpURLConnection c = (HttpURLConnection) new URL("http", url.getHost(), url.getPort(), url.getFile()).openConnection();
			c.setRequestMethod(getRequestMethod());
			c.setInstanceFollowRedirects(false);
			for (Iterator it = getRequestProperties().entrySet().iterator(); it.hasNext();) {
				Map.Entry header = (Map.Entry) it.next();
				for (Iterator values = ((List) header.getValue()).iterator(); values.hasNext();) {
					c.addRequestProperty((String) header.getKey(), (String) values.next());
				}
			}
			if (body != null) {
				c.setDoOutput(true);
				c.setFixedLengthStreamingMode(body.size());
				try (OutputStream out = c.getOutputStream()) {
					body.writeTo(out);
				}
			}
			http = c;
			connected = true;
		}
		return http;
	}

	public int getResponseCode() throws IOException {
		return exchange().getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return exchange().getResponseMessage();
	}

	public InputStream getInputStream() throws IOException {
		return exchange().getInputStream();
	}

	public String getHeaderField(String name) {
		try {
			return exchange().getHeaderField(name);
		} catch (IOException e) {
			return null;
		}
	}

	public String getHeaderField(int n) {
		try {
			return exchange().getHeaderField(n);
		} catch (IOException e) {
			return null;
		}
	}

	public String getHeaderFieldKey(int n) {
		try {
			return exchange().getHeaderFieldKey(n);
		} catch (IOException e) {
			return null;
		}
	}

	public void disconnect() {
		if (http != null) {
			http.disconnect();
		}
	}

	public boolean usingProxy() {
		return false;
	}
}
