/*
 * Stand-in for the app's backend, written from the app's calls alone: the data the stand-in holds in
 * memory, seeded from a plain JSON file (stubs/server-data.json) read with Gson. Every record belongs
 * to a client (the "client" of the app's credentials).
 */
package stubs.server;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Data {
	/** Answered by GetServices; it selects code paths in the app */
	public String platformVersion = "1.0";
	public List<Client> clients = new ArrayList<>();
	/** The log files devices sent (LogsOps): one map of column to value each, FILE its name and "content" its text */
	public List<Map<String, String>> logFiles = new ArrayList<>();
	/** The resources asked for before the login (GetUpdateFile): the platform's, the languages' and the client's */
	public Resources resources = new Resources();

	public static class Resources {
		public ResourceSet platform = new ResourceSet(), client = new ResourceSet();
		public Languages languages = new Languages();
	}

	/** Files, each answered as a resource; updated: UTC date (yyyy-MM-ddTHH:mm:ss) of their last change */
	public static class ResourceSet {
		public String updated = "1970-01-01T00:00:00";
		public List<ResourceFile> files = new ArrayList<>();
	}

	public static class ResourceFile {
		public long id;
		public String name, mime = "text/xml", content = "";
	}

	/** The languages besides the one the app ships, each answered as its language.xml */
	public static class Languages {
		public String updated = "1970-01-01T00:00:00";
		public List<Language> list = new ArrayList<>();
	}

	public static class Language {
		public long id, resourceId;
		public String name, code, datetimeMask, datetimeRegex, decimalSeparator, decimalRegex;
		/** Text key to text */
		public Map<String, String> texts = new LinkedHashMap<>();
	}

	public static class Client {
		public String code;
		public long id;
		public List<User> users = new ArrayList<>();
		/** Tracking (fleet) devices: RegDevice adds them, GetTrackingConfig reads them */
		public List<Device> devices = new ArrayList<>();
		/** What SendDeviceInfo was sent, one map of field name to value each */
		public List<Map<String, String>> deviceInfos = new ArrayList<>();
		/** Applications, each granted to some of the users */
		public List<Application> applications = new ArrayList<>();
		/** The entities (tables) of the client's applications, with their rows */
		public List<Entity> entities = new ArrayList<>();
		/** Field services: templates, tasks, elements, attachments, jobs (FieldServicesOps) */
		public FieldServicesOps.Store fieldServices = new FieldServicesOps.Store();
		/** Push tokens by device id (RegisterPushDevice) */
		public Map<String, String> pushTokens = new java.util.LinkedHashMap<>();
		/** Messages between its users: SendMessage adds them, the message operations read them */
		public List<Message> messages = new ArrayList<>();
		public List<MessageCategory> messageCategories = new ArrayList<>();
		/** Fleet: the client's vehicles (each with its alarms), vehicle states, and the alarms fired (FireAlarms) */
		public List<Vehicle> vehicles = new ArrayList<>();
		public List<VehicleState> vehicleStates = new ArrayList<>();
		public List<Map<String, String>> alarmLogs = new ArrayList<>();
	}

	/** An application: its version, layout (screens with their data and action bindings) and schema */
	public static class Application {
		public long id, versionId, layoutId, schemaId, schemaVersionId;
		public int number = 1;
		public String name, alias;
		/** UTC date (yyyy-MM-ddTHH:mm:ss) of its last change: definition and screens */
		public String updated;
		/** Logins of the users it is granted to */
		public List<String> users = new ArrayList<>();
		/** Entity names: the principal, its children and the masters */
		public String principal;
		public List<String> children = new ArrayList<>(), masters = new ArrayList<>();
		public List<Relation> relations = new ArrayList<>();
		public List<Screen> screens = new ArrayList<>();
	}

	public static class Relation {
		public String source, sourceField, destination, destinationField;
	}

	/** A screen: <name>.html in the application's folder; main: the one GoToApp opens */
	public static class Screen {
		public String name, html;
		public boolean main;
		public List<Binding> bindings = new ArrayList<>();
		public List<Action> actions = new ArrayList<>();
	}

	/** Data binding of a control: fields of an entity, read ("get") or written ("set") */
	public static class Binding {
		public String control, entity, type = "get";
		public List<String> fields = new ArrayList<>();
	}

	/** Action binding: a control's event calls a method with parameters */
	public static class Action {
		public String control, event, method;
		public Map<String, String> params = new LinkedHashMap<>();
	}

	public static class Entity {
		public long id, versionId;
		public String name;
		/** UTC date (yyyy-MM-ddTHH:mm:ss) of the last change of its rows; whoever changes them sets it */
		public String updated;
		public List<Column> columns = new ArrayList<>();
		/** Column name to value (text); BINARY values are file names */
		public List<Map<String, String>> rows = new ArrayList<>();
	}

	/** type: STRING, INTEGER, DECIMAL, BOOLEAN, DATETIME, LONG, BINARY... */
	public static class Column {
		public long id;
		public String name, title, type = "STRING";
		public int length;
		public boolean pk, required;
	}

	public static class Vehicle {
		public long uid;
		public String registration;
		public List<Alarm> alarms = new ArrayList<>();
	}

	public static class VehicleState {
		public int id;
		public String name;
		public boolean auto;
	}

	/** config: the alarm's parameters as XML, e.g. <cfg><p name="Speed" value="120"/></cfg> (sent in Base64) */
	public static class Alarm {
		public int id;
		public String name, config = "";
		public boolean auto;
	}

	public static class User {
		public String login, password, name, lastName1, lastName2, email;
		public long contract;
	}

	public static class Device {
		public String id, name;
		/** DevConfig mode ordinal: 0 None, 1 Offline, 2 Online; frequencies in seconds */
		public int mode, trace = -1, send = -1;
		/** Positions sent (SetCurrentPosition, SetTracePosition), one map of field name to value each */
		public List<Map<String, String>> positions = new ArrayList<>();
	}

	/** A message; source and destination are compound users "<client>/<contract>/<login>" */
	public static class Message {
		public long id, category = -1, refMsgId;
		public String source, destination, subject, body, timestamp, mimeType;
		public int type;
		public boolean deletedByReceiver, deletedBySender;
	}

	public static class MessageCategory {
		public long id, parent = -1;
		public String name, color;
	}

	public static Data load(File file) throws IOException {
		return new Gson().fromJson(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), Data.class);
	}

	public Client client(String code) {
		for (Client c : clients)
			if (c.code.equalsIgnoreCase(code))
				return c;
		return null;
	}

	public static User user(Client client, String login) {
		for (User u : client.users)
			if (u.login.equalsIgnoreCase(login))
				return u;
		return null;
	}

	public static Application application(Client client, long id) {
		for (Application a : client.applications)
			if (a.id == id)
				return a;
		return null;
	}

	public static Entity entity(Client client, String name) {
		for (Entity e : client.entities)
			if (e.name.equals(name))
				return e;
		return null;
	}

	public static Device device(Client client, String id) {
		for (Device d : client.devices)
			if (d.id.equals(id))
				return d;
		return null;
	}
}
