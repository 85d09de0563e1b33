/*
 * Stand-in for the app's backend (its SOAP services and REST API), written from the app's calls alone
 * (com.obrovio.webservice). It listens on 127.0.0.1 at a free port, keeps its data in memory (Data,
 * seeded from stubs/server-data.json) and answers from what it holds and what it is sent.
 * SOAP 1.1: POST with a SOAPAction "<Namespace>/<Contract>/<Op>", dispatched on <Op> to the handler
 * registered under that name; the request is read by local names. REST: any other request, dispatched
 * on "<METHOD> <path below /services/>" to the handler with the longest matching prefix.
 * The operations live in the *Ops classes, each registering its handlers.
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer {
	public static final String BASE = "/services";

	/** A SOAP operation: returns the inner XML of <OpResponse> (built with v and el) */
	public interface SoapOp { String run(Req r) throws Exception; }

	/** A REST operation: returns the object sent back as JSON (a byte[] goes as it is) */
	public interface RestOp { Object run(Req r) throws Exception; }

	/** Answered as a SOAP fault: PlatformBaseFault code and description (also the faultstring) */
	public static class Fault extends Exception {
		final int code;
		public Fault(int code, String message) { super(message); this.code = code; }
	}

	/** Answered as a non-2xx REST reply with {"Code":code,"Message":message} */
	public static class RestError extends Exception {
		final int status, code;
		public RestError(int status, int code, String message) { super(message); this.status = status; this.code = code; }
	}

	/** A request: op name, SOAP header and request element (first child of Body), REST path rest and body */
	public static class Req {
		public String op, rest, body;
		public byte[] bytes;
		public El header, in;
		public Session session;
		public HttpExchange exchange;
	}

	/** Who a token belongs to */
	public static class Session {
		public Data.Client client;
		public Data.User user;
		public String device;
	}

	/** An XML element by local name: its text (when it has no child elements) and its child elements */
	public static class El {
		public String name, text = "";
		public List<El> kids = new ArrayList<>();

		public El get(String name) {
			for (El k : kids)
				if (k.name.equals(name))
					return k;
			return null;
		}

		/** Text of the child element, null when there is none */
		public String s(String name) {
			El k = get(name);
			return k == null ? null : k.text;
		}
	}

	private static class Route {
		final boolean token;
		final Object op;
		Route(boolean token, Object op) { this.token = token; this.op = op; }
	}

	public final Data data;
	public final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Map<String, Route> soap = new HashMap<>(), rest = new HashMap<>();
	private HttpServer server;

	public StubServer() throws IOException {
		this(new File("stubs/server-data.json"));
	}

	public StubServer(File dataFile) throws IOException {
		data = Data.load(dataFile);
		LoginOps.register(this);
		AppsOps.register(this);
		SettingsOps.register(this);
		FieldServicesOps.register(this);
		PushOps.register(this);
		MessagingOps.register(this);
		FleetOps.register(this);
		EntityDataOps.register(this);
		LogsOps.register(this);
		UploadOps.register(this);
	}

	/** Registers a SOAP operation; token: whether it needs a valid SecurityToken header */
	public void soap(String op, boolean token, SoapOp handler) {
		soap.put(op, new Route(token, handler));
	}

	/** Registers a REST operation under "<METHOD> <path prefix below /services/>" */
	public void rest(String methodAndPath, boolean token, RestOp handler) {
		rest.put(methodAndPath, new Route(token, handler));
	}

	public StubServer start() throws IOException {
		return start(0);
	}

	/** Listens on a port (0: a free one); the port of a stopped server: the backend back at its address */
	public StubServer start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				handle(ex);
			} catch (Throwable t) {
				t.printStackTrace();
				send(ex, 500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
			} finally {
				ex.close();
			}
		});
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The URL of every service (URLServices, and each ServiceInfo of GetServices) */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + BASE;
	}

	/** Opens a session for a user and answers its token */
	public String newToken(Data.Client client, Data.User user, String device) {
		Session s = new Session();
		s.client = client;
		s.user = user;
		s.device = device;
		String token = UUID.randomUUID().toString();
		sessions.put(token, s);
		return token;
	}

	private void handle(HttpExchange ex) throws Exception {
		Req r = new Req();
		r.exchange = ex;
		r.bytes = ex.getRequestBody().readAllBytes();
		r.body = new String(r.bytes, StandardCharsets.UTF_8);
		String action = ex.getRequestHeaders().getFirst("SOAPAction");
		if (action != null) {
			action = action.replace("\"", "");
			r.op = action.substring(action.lastIndexOf('/') + 1);
			String reply;
			try {
				El envelope = parse(r.body);
				r.header = envelope.get("Header");
				El body = envelope.get("Body");
				r.in = body == null || body.kids.isEmpty() ? null : body.kids.get(0);
				Route route = soap.get(r.op);
				if (route == null) {
					System.err.println("StubServer: no SOAP operation " + r.op);
					throw new Fault(1, "Operación no soportada: " + r.op);
				}
				String token = r.header == null ? null : r.header.s("SecurityToken");
				r.session = token == null ? null : sessions.get(token);
				if (route.token && r.session == null)
					throw new Fault(100101, "El token de seguridad no es válido");
				reply = el(r.op + "Response", ((SoapOp) route.op).run(r));
			} catch (Fault f) {
				reply = "<s:Fault><faultcode>s:Client</faultcode>" + v("faultstring", f.getMessage()) + "<detail><PlatformBaseFault>"
						+ v("FaultCode", f.code) + v("FaultDescription", f.getMessage()) + "</PlatformBaseFault></detail></s:Fault>";
			}
			send(ex, 200, "text/xml; charset=utf-8", ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
					+ reply + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		String path = ex.getRequestURI().getPath();
		String key = ex.getRequestMethod() + " " + (path.startsWith(BASE + "/") ? path.substring(BASE.length() + 1) : path);
		String best = null;
		for (String k : rest.keySet())
			if (key.startsWith(k) && (best == null || k.length() > best.length()))
				best = k;
		Object answer;
		int status = 200;
		try {
			if (best == null) {
				System.err.println("StubServer: no REST operation " + key);
				throw new RestError(404, 1, "Operación no soportada: " + key);
			}
			Route route = rest.get(best);
			r.op = best;
			r.rest = key.substring(best.length());
			String token = ex.getRequestHeaders().getFirst("Authorization");
			r.session = token == null ? null : sessions.get(token);
			if (route.token && r.session == null)
				throw new RestError(401, token == null ? 100103 : 100101, "El token de seguridad no es válido");
			answer = ((RestOp) route.op).run(r);
		} catch (RestError e) {
			status = e.status;
			Map<String, Object> error = new HashMap<>();
			error.put("Code", e.code);
			error.put("Message", e.getMessage());
			answer = error;
		}
		if (answer instanceof byte[])
			send(ex, status, "application/octet-stream", (byte[]) answer);
		else
			send(ex, status, "application/json; charset=utf-8", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
	}

	/** Parses XML into El by local names (prefixes dropped, namespaces ignored) */
	public static El parse(String xml) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		return toEl(doc.getDocumentElement());
	}

	private static El toEl(Node node) {
		El e = new El();
		e.name = node.getNodeName().substring(node.getNodeName().indexOf(':') + 1);
		StringBuilder text = new StringBuilder();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE)
				e.kids.add(toEl(n));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
				text.append(n.getNodeValue());
		}
		if (e.kids.isEmpty())
			e.text = text.toString();
		return e;
	}

	/** An element with a text value, escaped the way the app's Serializer reads it back */
	public static String v(String name, Object value) {
		String s = value == null ? "" : String.valueOf(value);
		return el(name, s.replace("&", "&amp;amp;").replace("<", "&amp;lt;").replace(">", "&amp;gt;"));
	}

	/** An element around ready XML */
	public static String el(String name, String xml) {
		return "<" + name + ">" + (xml == null ? "" : xml) + "</" + name + ">";
	}

	/** Starts the server alone: prints its URL and runs until killed. Argument: the data file (optional) */
	public static void main(String[] args) throws Exception {
		StubServer s = (args.length > 0 ? new StubServer(new File(args[0])) : new StubServer()).start();
		System.out.println(s.getUrl());
		Thread.currentThread().join();
	}
}
