// Stand-in for the host Maximo's NOTIFY and NOTIFYINFO SOAP web services (.../services/NOTIFY,
// .../services/NOTIFYINFO), which InformerServerCheck calls. It answers only the operations the check
// sends, from the users, passwords and profiles in a properties file; sessions live in memory.
package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Settings (properties file): {@code version}, {@code httpauth} (true: HTTP
 * Basic credentials of a configured user are required), and per user {@code user.<name>.password} and
 * {@code user.<name>.profiles} (comma separated). A {@code MAXAUTH} header, when sent, must carry such a user's
 * name and password (401 otherwise).
 * Usage: {@code java -cp "stubs/target/lib/*" stubs.NotifyServiceStandIn <port> <properties file>}
 */
public class NotifyServiceStandIn {
	private final Properties settings;
	/** session id -> user name */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();

	private NotifyServiceStandIn(Properties settings) {
		this.settings = settings;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: java " + NotifyServiceStandIn.class.getName() + " <port> <properties file>");
			System.exit(1);
		}
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("NOTIFY stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/** Starts the stand-in on 127.0.0.1 at the given port (0: a free one). */
	public static HttpServer start(int port, String propertiesFile) throws IOException {
		Properties settings = new Properties();
		try (FileReader reader = new FileReader(propertiesFile, StandardCharsets.UTF_8)) {
			settings.load(reader);
		}
		NotifyServiceStandIn standIn = new NotifyServiceStandIn(settings);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// any mea path: the check resolves "services/NOTIFY" against its meapath option
		HttpContext context = server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.endsWith("/services/NOTIFYINFO") || path.endsWith("/services/NOTIFY")) {
				standIn.handle(exchange, path.endsWith("INFO"));
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		if (Boolean.parseBoolean(settings.getProperty("httpauth"))) {
			context.setAuthenticator(new BasicAuthenticator("maximo") {
				@Override
				public boolean checkCredentials(String user, String password) {
					return standIn.validCredentials(user, password);
				}
			});
		}
		server.start();
		return server;
	}

	/** True when the user is configured with this password. */
	private boolean validCredentials(String user, String password) {
		return password != null && password.equals(settings.getProperty("user." + user + ".password"));
	}

	private void handle(HttpExchange exchange, boolean infoService) throws IOException {
		String maxauth = exchange.getRequestHeaders().getFirst("MAXAUTH");
		if (maxauth != null) {
			String[] credentials = new String(Base64.getDecoder().decode(maxauth), StandardCharsets.UTF_8).split(":", 2);
			if (credentials.length < 2 || !validCredentials(credentials[0], credentials[1])) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
		}
		String result;
		try {
			Element body = (Element) DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody()).getElementsByTagNameNS("*", "Body").item(0);
			Element call = firstElement(body);
			result = infoService ? info(call) : notify(call);
		} catch (Exception e) {
			result = null;
		}
		String answer = result == null
				? "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>Bad request</faultstring></soapenv:Fault>"
				: result;
		byte[] bytes = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ answer + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(result == null ? 500 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers a NOTIFYINFO call; null for an unknown operation. */
	private String info(Element call) {
		if (!"notifyinfogetVersion".equals(call.getLocalName())) return null;
		return response(call, escape(settings.getProperty("version")));
	}

	/** Answers a NOTIFY call; null for an unknown operation or session. */
	private String notify(Element call) {
		switch (call.getLocalName()) {
			case "notifylogin": {
				String user = param(call, "userName");
				if (!validCredentials(user, param(call, "password"))) {
					return response(call, escape("<login><authenticated>false</authenticated></login>"));
				}
				String sessionId = UUID.randomUUID().toString();
				sessions.put(sessionId, user);
				return response(call, escape("<login><authenticated>true</authenticated><sessionid>" + sessionId + "</sessionid></login>"));
			}
			case "notifygetNotificationDefinitions": {
				String user = sessions.get(param(call, "sessionId"));
				if (user == null) return null;
				StringBuilder definitions = new StringBuilder("<notificationdefinitions>");
				for (String profile : settings.getProperty("user." + user + ".profiles", "").split(",")) {
					if (!profile.isBlank()) {
						definitions.append("<notificationdefinition><notificationname>").append(escape(profile.trim()))
								.append("</notificationname></notificationdefinition>");
					}
				}
				return response(call, escape(definitions.append("</notificationdefinitions>").toString()));
			}
			case "notifylogout":
				return sessions.remove(param(call, "sessionId")) == null ? null : response(call, "true");
			default:
				return null;
		}
	}

	private static String response(Element call, String escapedReturn) {
		String name = call.getLocalName() + "Response";
		return "<" + name + " xmlns=\"http://www.ibm.com/maximo\"><return>" + escapedReturn + "</return></" + name + ">";
	}

	private static String param(Element call, String name) {
		Node node = call.getElementsByTagNameNS("*", name).item(0);
		return node == null ? null : node.getTextContent();
	}

	private static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) return (Element) n;
		}
		throw new IllegalArgumentException("empty SOAP body");
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
