/*
 * Stand-in for the app's backend, written from the app's calls alone: the fleet operations (wsSGFAdmin: the client's
 * vehicles, vehicle states and alarms, the alarms fired, the device's tracking configuration; wsSGF: the positions
 * the tracking service sends, stored per device). RegDevice and GetTrackingConfig are in LoginOps.
 */
package stubs.server;

import static stubs.server.StubServer.el;
import static stubs.server.StubServer.v;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.server.StubServer.El;
import stubs.server.StubServer.Fault;

class FleetOps {
	static void register(StubServer s) {
		s.soap("GetVehiclesClientDevice", true, r -> {
			StringBuilder values = new StringBuilder();
			for (Data.Vehicle vh : r.session.client.vehicles)
				values.append(el("Vehicle", v("UIDVehiculo", vh.uid) + v("Matricula", vh.registration)));
			return el("values", values.toString());
		});
		s.soap("GetVehicleStatesClientDevice", true, r -> {
			StringBuilder values = new StringBuilder();
			for (Data.VehicleState st : r.session.client.vehicleStates)
				values.append(el("VehicleState", v("IdEstado", st.id) + v("Nombre", st.name) + v("Automatico", st.auto)));
			return el("values", values.toString());
		});
		s.soap("GetAlarmsByVehicle", true, r -> {
			Data.Vehicle vh = vehicle(r.session.client, r.in.s("value"));
			StringBuilder values = new StringBuilder();
			for (Data.Alarm a : vh.alarms)
				values.append(el("VehicleAlarm", v("IdAlarma", a.id) + v("Nombre", a.name) + v("Auto", a.auto)
						+ v("Config", Base64.getEncoder().encodeToString(a.config.getBytes(StandardCharsets.UTF_8)))));
			return el("values", values.toString());
		});
		// AlarmaLogListMessageMobile: values/AlarmaLogMobile*, each for an alarm of the vehicle it names
		s.soap("FireAlarms", true, r -> {
			for (El log : r.in.get("values").kids) {
				Map<String, String> fired = fields(log);
				Data.Vehicle vh = vehicle(r.session.client, fired.get("refUIDVehiculo"));
				if (vh.alarms.stream().noneMatch(a -> String.valueOf(a.id).equals(fired.get("refAlarma"))))
					throw new Fault(1, "No existe la alarma " + fired.get("refAlarma") + " del vehículo " + vh.uid);
				r.session.client.alarmLogs.add(fired);
				System.out.println("StubServer: alarm fired " + fired);
			}
			return "";
		});
		// Answers 0 when set, 3 for an unknown mode, 4 for invalid frequencies (as PGFleetPlugin reads it), 1 for an unknown device
		s.soap("SetConfig", true, r -> {
			Data.Device d = Data.device(r.session.client, r.in.s("idDevice"));
			int sent = Integer.parseInt(r.in.s("frecuencySent")), trace = Integer.parseInt(r.in.s("frecuencyTrace"));
			int mode = Integer.parseInt(r.in.s("mode"));
			int result = d == null ? 1 : mode < 0 || mode > 2 ? 3 : trace < 10 || sent < trace ? 4 : 0;
			if (result == 0) {
				d.mode = mode;
				d.trace = trace;
				d.send = sent;
			}
			return v("value", result);
		});
		// Both answer the device's configuration, which the tracking service then follows
		s.soap("SetCurrentPosition", true, r -> position(r.session.client, fields(r.in.get("DevicePosition"))));
		s.soap("SetTracePosition", true, r -> {
			String answer = "";
			for (El p : r.in.get("DevicePositionInfo").kids)
				answer = position(r.session.client, fields(p));
			return answer;
		});
	}

	private static String position(Data.Client client, Map<String, String> position) throws Fault {
		Data.Device d = Data.device(client, position.get("IdDevice"));
		if (d == null)
			throw new Fault(1, "No existe el dispositivo " + position.get("IdDevice"));
		d.positions.add(position);
		System.out.println("StubServer: position of " + d.id + " " + position);
		return el("value", v("SentFrecuency", d.send) + v("TraceFrecuency", d.trace) + v("Mode", d.mode) + v("TraceErrors", ""));
	}

	private static Data.Vehicle vehicle(Data.Client client, String uid) throws Fault {
		for (Data.Vehicle vh : client.vehicles)
			if (String.valueOf(vh.uid).equals(uid))
				return vh;
		throw new Fault(1, "No existe el vehículo " + uid);
	}

	private static Map<String, String> fields(El e) {
		Map<String, String> map = new LinkedHashMap<>();
		for (El field : e.kids)
			map.put(field.name, field.text);
		return map;
	}
}
