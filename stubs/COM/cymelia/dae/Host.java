// Stand-in for the DAE host: its start. Creates the users (admin always), installs the
// Credentials application and the DocuShare module as the host's install step does, and
// serves on localhost with Jetty their servlets and the host's /Programmatic and /Repository
// routes. The signed-in user of a request is the user named by its HTTP Basic credentials;
// sign-in itself (passwords) is not rebuilt.
package COM.cymelia.dae;

import COM.cymelia.dae.IO.httpd.Server;
import COM.cymelia.dae.System.JobParameters;
import COM.cymelia.dae.System.Manager;
import COM.cymelia.dae.System.PersistentManagerInterface;
import COM.cymelia.dae.System.ProgrammaticManagerFactory;
import COM.cymelia.dae.System.WithManager;
import COM.cymelia.dae.Utilities.Log;
import COM.cymelia.dae.extensions.XML.XmlHelper;
import COM.cymelia.dae.repository.DataMember;
import COM.cymelia.dae.repository.Handle;
import COM.cymelia.dae.repository.Repository;
import COM.cymelia.dae.repository.RepositoryCollection;
import COM.cymelia.dae.repository.RepositoryException;
import COM.cymelia.dae.repository.RepositoryManager;
import COM.cymelia.dae.repository.RepositoryMember;
import COM.cymelia.dae.repository.RepositoryMemberImageProperty;
import COM.cymelia.dae.repository.RepositoryMemberProperty;
import COM.cymelia.dae.repository.RepositoryParameter;
import COM.cymelia.dae.services.Programmatic.Operation;
import COM.cymelia.dae.storage.User;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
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
		context.addServlet(Host.class, "/*").getRegistration().setMultipartConfig(new MultipartConfigElement(""));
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
			if (path.equals("/Programmatic") && req.getMethod().equals("POST")) {
				programmatic(req, res);
			} else if (path.equals("/Repository")) {
				if (userName == null) {
					answer(res, 401, "Sign in to use a repository");
				} else {
					repository(req, res);
				}
			} else {
				javax.servlet.http.HttpServlet servlet = Server.servletFor(path);
				if (servlet == null) {
					answer(res, 404, "Nothing at " + path);
				} else {
					servlet.service(req, res);
				}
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

	// the host's use of an installed repository module: GET downloads a member, POST uploads to a collection
	private static void repository(HttpServletRequest req, HttpServletResponse res) throws Exception {
		String repositoryName = null;
		Vector parameters = new Vector();
		boolean stored = false;
		String[] query = req.getQueryString() == null ? new String[0] : req.getQueryString().split("&");
		for (int i = 0; i < query.length; i++) {
			String[] pair = query[i].split("=", 2);
			String name = URLDecoder.decode(pair[0], "UTF-8");
			String value = pair.length < 2 ? "" : URLDecoder.decode(pair[1], "UTF-8");
			if (name.equals("repository")) {
				repositoryName = value;
			} else {
				parameters.add(new RepositoryParameter(name, value));
				stored |= name.equals("authentication");
			}
		}
		Repository repository = null;
		for (Enumeration e = PersistentManagerInterface.findPersistentManagers(RepositoryManager.class.getName()); e.hasMoreElements();) {
			Repository r = (Repository) new WithManager((PersistentManagerInterface) e.nextElement(), true) {
				public Object Body(Manager m) {
					return ((RepositoryManager) m).getRepository();
				}
			}.executeInWrapper();
			if (r.getClass().getName().equals(repositoryName)) {
				repository = r;
			}
		}
		if (repository == null) {
			answer(res, 404, "No repository " + repositoryName);
			return;
		}
		RepositoryParameter[] params = (RepositoryParameter[]) parameters.toArray(new RepositoryParameter[0]);
		boolean upload = req.getMethod().equals("POST");
		try {
			if (!stored && upload) {
				repository.verifyUploadDataMemberParameters(params);
			} else if (!stored) {
				repository.verifyDataMemberParameters(params);
			}
			RepositoryMember member = repository.getMember(params).download();
			if (upload) {
				answer(res, 200, upload((RepositoryCollection) member, req).download().getLocation());
			} else if (member instanceof RepositoryCollection) {
				res.setContentType("text/plain; charset=UTF-8");
				for (Enumeration e = ((RepositoryCollection) member).getMembers(); e.hasMoreElements();) {
					RepositoryMember m = (RepositoryMember) e.nextElement();
					res.getWriter().println(m.getTitle().getValue() + "\t" + m.getLabelName() + "\t" + m.getContentType() + "\t"
						+ m.getContentLength() + "\t" + m.getOwnerName() + "\t" + m.getCreationDate() + "\t" + m.getLocation());
				}
			} else {
				InputStream in = ((DataMember) member).getContentStream();
				res.setContentType(member.getContentType());
				in.transferTo(res.getOutputStream());
				in.close();
			}
		} catch (RepositoryException e) {
			Log.logException(e, req.getRequestURI());
			answer(res, 400, e.getMessage());
		}
	}

	// part file is the document, title and description its own properties; any other text
	// part is a custom property and any other file part an image property
	private static Handle upload(RepositoryCollection collection, HttpServletRequest req) throws Exception {
		Part file = null;
		RepositoryMemberProperty title = null;
		RepositoryMemberProperty description = null;
		Vector props = new Vector();
		for (Iterator it = req.getParts().iterator(); it.hasNext();) {
			Part part = (Part) it.next();
			if (part.getName().equals("file")) {
				file = part;
				continue;
			}
			byte[] value = part.getInputStream().readAllBytes();
			String text = new String(value, StandardCharsets.UTF_8);
			if (part.getName().equals("title")) {
				title = new RepositoryMemberProperty("TITLE", text);
			} else if (part.getName().equals("description")) {
				description = new RepositoryMemberProperty("DESCRIPTION", text);
			} else if (part.getSubmittedFileName() == null) {
				props.add(new RepositoryMemberProperty(part.getName(), text));
			} else {
				props.add(new RepositoryMemberImageProperty(part.getName(), "", value, part.getContentType()));
			}
		}
		if (title == null) {
			title = new RepositoryMemberProperty("TITLE", file.getSubmittedFileName());
		}
		return collection.uploadDataMember(file.getSubmittedFileName(), title, description,
			(RepositoryMemberProperty[]) props.toArray(new RepositoryMemberProperty[0]), file.getInputStream(), file.getContentType());
	}

	static void answer(HttpServletResponse res, int status, String message) throws IOException {
		res.setStatus(status);
		res.setContentType("text/plain; charset=UTF-8");
		res.getWriter().println(message);
	}
}
