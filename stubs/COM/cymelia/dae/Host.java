// Stand-in for the DAE host: its start. Creates the users (admin always), installs the
// Credentials application and the DocuShare module as the host's install step does, and
// serves on localhost with Jetty their servlets and the host's /Programmatic route. The
// signed-in user of a request is the user named by its HTTP Basic credentials; sign-in
// itself (passwords) is not rebuilt.
package COM.cymelia.dae;

import COM.cymelia.dae.IO.httpd.Server;
import COM.cymelia.dae.System.JobParameters;
import COM.cymelia.dae.System.Manager;
import COM.cymelia.dae.System.PersistentManagerInterface;
import COM.cymelia.dae.System.ProgrammaticManagerFactory;
import COM.cymelia.dae.System.WithManager;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.XmlHelper;
import COM.cymelia.dae.services.Programmatic.Operation;
import COM.cymelia.dae.storage.User;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Host extends HttpServlet {
	/** java COM.cymelia.dae.Host PORT [user[:Full Name]] ... */
	public static void main(String[] args) throws Exception {
		String[] users = new String[args.length - 1];
		System.arraycopy(args, 1, users, 0, users.length);
		start(Integer.parseInt(args[0]), users).join();
	}

	/** Starts the host on localhost:port (0: a free port). */
	public static org.eclipse.jetty.server.Server start(int port, String[] users) throws Exception {
		System.setProperty("java.protocol.handler.pkgs", "COM.cymelia.dae.protocol");
		for (int i = 0; i < users.length; i++) {
			String[] user = users[i].split(":", 2);
			if (User.lookupUser(user[0]) == null) {
				new User(user[0], user.length > 1 ? user[1] : user[0]);
			}
		}
		Manager[] managers = {new COM.cymelia.dae.applications.Credentials.Application(), new COM.cymelia.dae.modules.DocuShare.Module()};
		for (int i = 0; i < managers.length; i++) {
			managers[i].install();
			Log.logProgress("Installed " + managers[i].getName() + ": " + managers[i].getBriefDescription());
		}
		org.eclipse.jetty.server.Server server = new org.eclipse.jetty.server.Server(new InetSocketAddress("localhost", port));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(Host.class, "/*");
		server.setHandler(context);
		server.start();
		Log.logProgress("DAE host stand-in serving " + server.getURI());
		return server;
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		JobParameters jp = JobParameters.current();
		String userName = signedIn(req);
		jp.setParameter("UserName", userName);
		jp.setParameter("User", User.lookupUser(userName));
		jp.setParameter("Locale", req.getLocale());
		try {
			String path = req.getRequestURI();
			javax.servlet.http.HttpServlet servlet = Server.servletFor(path);
			if (path.equals("/Programmatic") && req.getMethod().equals("POST")) {
				programmatic(req, res);
			} else if (servlet != null) {
				servlet.service(req, res);
			} else {
				answer(res, 404, "Nothing at " + path);
			}
		} catch (Exception e) {
			Log.logException(e, req.getRequestURI());
			answer(res, 500, e.getMessage());
		} finally {
			jp.setParameter("UserName", null);
			jp.setParameter("User", null);
			jp.setParameter("Locale", null);
		}
	}

	// the user named by the request's Basic credentials, when the host knows that user
	private static String signedIn(HttpServletRequest req) {
		String authorization = req.getHeader("Authorization");
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		String name = pair.substring(0, pair.indexOf(':') < 0 ? pair.length() : pair.indexOf(':'));
		return User.lookupUser(name) == null ? null : name;
	}

	// runs the posted operation element through the operations of the installed managers
	private static void programmatic(HttpServletRequest req, HttpServletResponse res) throws Exception {
		final Element request = XmlHelper.parseXmlDocument(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
			.getDocumentElement();
		Enumeration e = PersistentManagerInterface.findPersistentManagers(ProgrammaticManagerFactory.class.getName());
		while (e.hasMoreElements()) {
			Operation operation = (Operation) new WithManager((PersistentManagerInterface) e.nextElement(), true) {
				public Object Body(Manager m) {
					return ((ProgrammaticManagerFactory) m).createProgrammaticManager().getOperationsManager()
						.getOperation(request.getTagName());
				}
			}.executeInWrapper();
			if (operation != null) {
				Document answer = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				answer.appendChild(operation.doOperation(answer, request));
				res.setContentType("text/xml; charset=UTF-8");
				res.getWriter().print(XmlHelper.generateXML(answer));
				return;
			}
		}
		answer(res, 404, "No operation " + request.getTagName());
	}

	static void answer(HttpServletResponse res, int status, String message) throws IOException {
		res.setStatus(status);
		res.setContentType("text/plain; charset=UTF-8");
		res.getWriter().println(message);
	}
}
