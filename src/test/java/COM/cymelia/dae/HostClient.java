package COM.cymelia.dae;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;

/** Starts the host on a free port and sends it requests as a signed-in user. */
public class HostClient {
	public final Server server;
	public final String base;
	/** The content type and the bytes of the last answer. */
	public String contentType;
	public byte[] body;

	/**
	 * Port 0 lets the host pick a free port, and base is built from the port it actually bound. A
	 * user is given as "name" or "name:pretty name".
	 */
	public HostClient(String... users) throws Exception {
		server = Host.start(0, users);
		base = "http://localhost:" + server.getURI().getPort();
	}

	/** The status, then the body, of the answer. */
	public String call(String method, String path, String user, String type, byte[] content) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		c.setRequestMethod(method);
		if (user != null) {
			// Every user signs in with the password x, so only the name varies.
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
		}
		// With null content, no body and no Content-Type are sent.
		if (content != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(content);
			}
		}
		// Answers with status 400 or above carry their body on the error stream, and
		// getInputStream throws for them.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		body = in.readAllBytes();
		contentType = c.getContentType();
		// For example "200\n<addCredentials ...>". Tests match against this one string, while body
		// and contentType remain for binary checks.
		return c.getResponseCode() + "\n" + new String(body, StandardCharsets.UTF_8);
	}

	public String get(String path, String user) throws Exception {
		return call("GET", path, user, null, null);
	}

	public String post(String path, String user, String contentType, String body) throws Exception {
		return call("POST", path, user, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs an operation element through /Programmatic. */
	public String operation(String user, String xml) throws Exception {
		return post("/Programmatic", user, "text/xml", xml);
	}
}
