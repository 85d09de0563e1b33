/*
 * Stand-in for the app's backend, written from the app's calls alone: the operations of the login
 * (PGLoginPlugin.checkLogin): the service list, the token (Login, Issue), the user and the client's
 * users, the system date, the device info, and the tracking device (GetTrackingConfig, RegDevice).
 */
package stubs.server;

import static stubs.server.StubServer.el;
import static stubs.server.StubServer.v;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import stubs.server.StubServer.El;
import stubs.server.StubServer.Fault;

class LoginOps {
	/** Every service name the app looks up (WebServiceConnector); wsSGF before wsSGFAdmin (matched by find()) */
	static final String[] SERVICES = {"wsURLs", "BasicTokenService", "wsApplications", "wsEntities", "wsUsers", "wsResources",
			"wsSchemas", "wsDevices", "wsMessages", "wsSGF", "wsSGFAdmin", "wsCompatibility", "wsUpdateInspector",
			"wsFSAttachment", "wsFSTemplate", "wsFSJob", "wsSystem", "wsApi"};

	static void register(StubServer s) {
		s.soap("GetServices", false, r -> {
			StringBuilder services = new StringBuilder();
			for (String name : SERVICES)
				services.append(el("ServiceInfo", v("ContractName", "I" + name) + v("Description", name) + v("Name", name)
						+ v("Namespace", "http://stub.local/" + name) + v("URL", s.getUrl())));
			return el("Services", services.toString()) + v("PlatformVersion", s.data.platformVersion);
		});
		// Login: LoginRequest with the device's fields; Issue (token renewal): IssueRequest, device in the IMEI header
		s.soap("Login", false, r -> v("token", login(s, r.in.get("credentials"), r.in.s("DeviceUid"))));
		s.soap("Issue", false, r -> v("token", login(s, r.in.get("credentials"), r.header == null ? null : r.header.s("IMEI"))));
		s.soap("GetUser", true, r -> {
			Data.User u = r.session.user;
			return el("user", v("rfContract", u.contract) + v("rfClient", r.session.client.id) + v("Nombre", u.name)
					+ v("Apellido1", u.lastName1) + v("Apellido2", u.lastName2) + v("Login", u.login) + v("Email", u.email));
		});
		s.soap("GetClientUsers", true, r -> {
			StringBuilder users = new StringBuilder();
			for (Data.User u : r.session.client.users)
				users.append(el("UserContract", v("apellido1", u.lastName1) + v("apellido2", u.lastName2) + v("email", u.email)
						+ v("login", u.login) + v("nombre", u.name) + v("rfClient", r.session.client.id) + v("rfContract", u.contract)));
			return el("users", users.toString());
		});
		s.soap("getSystemUTCDate", true, r -> {
			SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			return v("value", format.format(new Date()));
		});
		s.soap("SendDeviceInfo", true, r -> {
			Map<String, String> info = new LinkedHashMap<>();
			for (El field : r.in.get("deviceInfo").kids)
				info.put(field.name, field.text);
			r.session.client.deviceInfos.add(info);
			return "";
		});
		s.soap("GetTrackingConfig", true, r -> {
			Data.Device d = Data.device(r.session.client, r.in.s("value"));
			if (d == null)
				throw new Fault(1, "No existe el dispositivo " + r.in.s("value"));
			return el("value", v("SentFrecuency", d.send) + v("TraceFrecuency", d.trace) + v("Mode", d.mode) + v("TraceErrors", ""));
		});
		// Answers a DeviceSGF.RegisterDeviceResult ordinal: 0 Success, 1 NullDeviceId, 2 NullName, 4 DeviceAllraryExists
		s.soap("RegDevice", true, r -> {
			El in = r.in.get("device");
			Data.Device d = new Data.Device();
			d.id = in.s("IdDevice");
			d.name = in.s("Name");
			int result = d.id == null || d.id.isEmpty() ? 1 : d.name == null || d.name.isEmpty() ? 2
					: Data.device(r.session.client, d.id) != null ? 4 : 0;
			if (result == 0) {
				d.mode = Integer.parseInt(in.s("Mode"));
				d.trace = Integer.parseInt(in.s("TraceFrecuency"));
				d.send = Integer.parseInt(in.s("SentFrecuency"));
				r.session.client.devices.add(d);
			}
			return v("value", result);
		});
	}

	/** Checks the credentials (Client, Login, Passwd) and answers a new token; none sent: an empty token */
	private static String login(StubServer s, El credentials, String device) throws Fault {
		if (credentials == null || credentials.kids.isEmpty()) // before the login (the start): no user, so no session
			return "";
		Data.Client client = s.data.client(credentials.s("Client"));
		if (client == null)
			throw new Fault(30001, "No se ha encontrado el cliente " + credentials.s("Client"));
		Data.User user = Data.user(client, credentials.s("Login"));
		if (user == null || !user.password.equals(credentials.s("Passwd")))
			throw new Fault(30004, "Usuario o contraseña incorrectos");
		return s.newToken(client, user, device);
	}
}
