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
import java.util.List;
import java.util.Map;

public class Data {
	/** Answered by GetServices; it selects code paths in the app */
	public String platformVersion = "1.0";
	public List<Client> clients = new ArrayList<>();
	/** The log files devices sent (LogsOps): one map of column to value each, FILE its name and "content" its text */
	public List<Map<String, String>> logFiles = new ArrayList<>();

	public static class Client {
		public String code;
		public long id;
		public List<User> users = new ArrayList<>();
		/** Tracking (fleet) devices: RegDevice adds them, GetTrackingConfig reads them */
		public List<Device> devices = new ArrayList<>();
		/** What SendDeviceInfo was sent, one map of field name to value each */
		public List<Map<String, String>> deviceInfos = new ArrayList<>();
	}

	public static class User {
		public String login, password, name, lastName1, lastName2, email;
		public long contract;
	}

	public static class Device {
		public String id, name;
		/** DevConfig mode ordinal: 0 None, 1 Offline, 2 Online; frequencies in seconds */
		public int mode, trace = -1, send = -1;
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

	public static Device device(Client client, String id) {
		for (Device d : client.devices)
			if (d.id.equals(id))
				return d;
		return null;
	}
}
