// Stand-in for a DocuShare server, which cannot be had here: a small in-memory server on
// localhost doing what the DocuShare module asks of DocuShare (login, PROPFIND, Search, MKCOL,
// ApplyUpload, Get), read off the module's code. It is not DocuShare.
package docushare;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DocuShareServer implements HttpHandler {
	/** A DocuShare object: a collection or a document. */
	public static class DsObject {
		public final String handle;
		public String title, summary, description, owner, created, parent, fileName, contentType;
		public byte[] content;
		/** The other form fields a document was uploaded with. */
		public final Map fields = new LinkedHashMap();

		DsObject(String handle) {
			this.handle = handle;
		}
	}

	/** The objects by handle; Collection-1 is the home collection. */
	public final Map objects = new LinkedHashMap();
	public final HttpServer server;
	private final Map users = new HashMap();
	private final Map sessions = new HashMap();
	private final boolean autologin;
	private int collections, documents;

	/** java docushare.DocuShareServer PORT [--autologin] name:password[:domain] ... */
	public static void main(String[] args) throws IOException {
		boolean autologin = args.length > 1 && args[1].equals("--autologin");
		String[] users = new String[args.length - (autologin ? 2 : 1)];
		System.arraycopy(args, args.length - users.length, users, 0, users.length);
		System.err.println("DocuShare stand-in serving " + new DocuShareServer(Integer.parseInt(args[0]), autologin, users).url());
	}

	/** Starts the server on localhost:port (0: a free port). */
	public DocuShareServer(int port, boolean autologin, String[] users) throws IOException {
		this.autologin = autologin;
		for (int i = 0; i < users.length; i++) {
			String[] user = users[i].split(":", 3);
			this.users.put(user[0], user);
		}
		newObject("Collection", "Home", null, null);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	private synchronized DsObject newObject(String type, String title, String parent, String owner) {
		DsObject o = new DsObject(type + "-" + (type.equals("Collection") ? ++collections : ++documents));
		o.title = title;
		o.parent = parent;
		o.owner = owner;
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("GMT"));
		o.created = iso.format(new Date());
		objects.put(o.handle, o);
		return o;
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String[] path = ex.getRequestURI().getPath().split("/");
			String user = signedIn(ex);
			byte[] body = ex.getRequestBody().readAllBytes();
			if (path.length == 0) {
				boolean challenge = autologin && user == null;
				if (challenge) {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"DocuShare\"");
				}
				ex.sendResponseHeaders(challenge ? 401 : 200, -1);
			} else if (path.length == 3 && path[1].equals("dsweb") && path[2].equals("Login")) {
				login(ex, body);
			} else if (path.length < 4 || !path[1].equals("dsweb") || !objects.containsKey(path[3])) {
				error(ex, 404, "No such object");
			} else {
				command(ex, path[2], (DsObject) objects.get(path[3]), user, body);
			}
		} catch (Exception e) {
			error(ex, 500, String.valueOf(e));
		}
		ex.close();
	}

	private void command(HttpExchange ex, String command, DsObject o, String user, byte[] body) throws Exception {
		if (command.equals("Get") && o.content != null) {
			ex.getResponseHeaders().set("Content-Type", o.contentType);
			answer(ex, 200, o.content);
		} else if (command.equals("PROPFIND")) {
			StringBuffer xml = new StringBuffer();
			response(xml, o);
			if ("1".equals(ex.getRequestHeaders().getFirst("Depth"))) {
				for (Iterator it = objects.values().iterator(); it.hasNext();) {
					DsObject child = (DsObject) it.next();
					if (o.handle.equals(child.parent)) {
						response(xml, child);
					}
				}
			}
			multistatus(ex, xml);
		} else if (command.equals("Search")) {
			Document search = parse(body);
			String scope = text(search, "href");
			String literal = text(search, "literal");
			StringBuffer xml = new StringBuffer();
			for (Iterator it = objects.values().iterator(); it.hasNext();) {
				DsObject found = (DsObject) it.next();
				if (below(found, scope.substring(scope.lastIndexOf('/') + 1)) && found.title.contains(literal)) {
					response(xml, found);
				}
			}
			multistatus(ex, xml);
		} else if (user == null && (command.equals("MKCOL") || command.equals("ApplyUpload"))) {
			error(ex, 404, "Not found for a guest");
		} else if (command.equals("MKCOL") && o.content == null) {
			Document update = parse(body);
			DsObject collection = newObject("Collection", text(update, "displayname"), o.handle, user);
			collection.summary = text(update, "summary");
			ex.getResponseHeaders().set("DocuShare-handle", collection.handle);
			answer(ex, 200, new byte[0]);
		} else if (command.equals("ApplyUpload") && o.content == null) {
			ex.getResponseHeaders().set("DocuShare-Handle", upload(ex.getRequestHeaders().getFirst("Content-Type"), body, o, user).handle);
			answer(ex, 200, new byte[0]);
		} else {
			error(ex, 404, "No " + command + " for " + o.handle);
		}
	}

	private void login(HttpExchange ex, byte[] body) throws Exception {
		Document authorization = parse(body);
		String name = text(authorization, "username");
		String[] user = (String[]) users.get(name);
		if (!valid(user, text(authorization, "password"), text(authorization, "domain"))) {
			error(ex, 401, "Invalid user name or password");
			return;
		}
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, name);
		ex.getResponseHeaders().set("Set-Cookie", "AmberUser=" + session + "; Path=/");
		ex.getResponseHeaders().set("DocuShare-Version", "3.1");
		ex.getResponseHeaders().set("DocuShare-handle", "User-" + name);
		answer(ex, 200, new byte[0]);
	}

	private static boolean valid(String[] user, String password, String domain) {
		String userDomain = user == null || user.length < 3 ? "" : user[2];
		return user != null && user[1].equals(password) && userDomain.equals(domain == null ? "" : domain);
	}

	// the user of the request's AmberUser session, or of its valid Basic credentials (name[@domain])
	private String signedIn(HttpExchange ex) {
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("AmberUser=([0-9a-f]+)").matcher(cookie == null ? "" : cookie);
		if (m.find() && sessions.containsKey(m.group(1))) {
			return (String) sessions.get(m.group(1));
		}
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			String[] login = pair[0].split("@", 2);
			if (pair.length == 2 && valid((String[]) users.get(login[0]), pair[1], login.length > 1 ? login[1] : "")) {
				return login[0];
			}
		}
		return null;
	}

	// stores the document of the multipart form, whose lines end with CRLF
	private DsObject upload(String contentType, byte[] body, DsObject collection, String user) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
		String[] parts = new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("--" + boundary));
		DsObject document = newObject("Document", null, collection.handle, user);
		for (int i = 1; i < parts.length && !parts[i].startsWith("--"); i++) {
			String eol = "\r\n";
			int headEnd = parts[i].indexOf(eol + eol);
			String head = parts[i].substring(eol.length(), headEnd);
			String value = parts[i].substring(headEnd + 2 * eol.length(), parts[i].length() - eol.length());
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			name.find();
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"[\\s\\S]*Content-Type: (\\S+)").matcher(head);
			if (file.find()) {
				document.fileName = file.group(1);
				document.contentType = file.group(2);
				document.content = value.getBytes(StandardCharsets.ISO_8859_1);
			} else {
				document.fields.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		document.title = (String) document.fields.remove("title");
		document.summary = (String) document.fields.remove("summary");
		document.description = (String) document.fields.remove("description");
		return document;
	}

	private boolean below(DsObject o, String scope) {
		for (DsObject p = (DsObject) objects.get(o.parent); p != null; p = (DsObject) objects.get(p.parent)) {
			if (p.handle.equals(scope)) {
				return true;
			}
		}
		return false;
	}

	private void response(StringBuffer xml, DsObject o) {
		xml.append("<response><href>/dsweb/View/").append(o.handle).append("</href><propstat><prop>");
		element(xml, "document", o.fileName);
		element(xml, "displayname", o.title);
		element(xml, "summary", o.summary);
		element(xml, "creationdate", o.created);
		element(xml, "size", o.content == null ? null : String.valueOf(o.content.length));
		element(xml, "getcontenttype", o.contentType);
		if (o.owner != null) {
			xml.append("<entityowner><dsref handle=\"User-").append(o.owner).append("\">");
			element(xml, "displayname", o.owner);
			element(xml, "username", o.owner);
			xml.append("</dsref></entityowner>");
		}
		if (o.parent != null) {
			xml.append("<parents><dsref handle=\"").append(o.parent).append("\">");
			element(xml, "displayname", ((DsObject) objects.get(o.parent)).title);
			xml.append("</dsref></parents>");
		}
		xml.append("</prop><status>HTTP/1.1 200 OK</status></propstat></response>");
	}

	private static void element(StringBuffer xml, String name, String value) {
		if (value != null) {
			xml.append('<').append(name).append('>')
				.append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				.append("</").append(name).append('>');
		}
	}

	private static void multistatus(HttpExchange ex, StringBuffer responses) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "text/xml");
		ex.getResponseHeaders().set("DocuShare-Version", "3.1");
		answer(ex, 200, ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><multistatus>" + responses + "</multistatus>")
			.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	// the text of the first element with the tag name, or null
	private static String text(Document document, String tagName) {
		NodeList nodes = document.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static void error(HttpExchange ex, int status, String message) throws IOException {
		ex.getResponseHeaders().set("DocuShare-Error", message);
		answer(ex, status, message.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
