/*
 * Stand-in for the app's backend, written from the app's calls alone: the upload of an entity's rows
 * (SynchroThread). SOAP, one row a call: SetDataEntityLang, SetDataEntityLangOp and SaveEntityData store the
 * row by its state (Added, Modified, Deleted) and answer it as stored (EntityData). REST, the package upload
 * (PackageSenderManager): POST v1/entities/datafile takes the parts of a zip (header FileName
 * "<id>.part#<n>.<total>"); with all of them the zip's JSON (PkgSendEntityData) is stored the same way; GET
 * .../{id}/status answers its state and GET .../{id}/result the stored rows (EntityDataResponse).
 */
package stubs.server;

import static stubs.server.AppsOps.el;
import static stubs.server.AppsOps.map;
import static stubs.server.StubServer.v;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import stubs.server.StubServer.El;
import stubs.server.StubServer.Fault;
import stubs.server.StubServer.RestError;

class UploadOps {
	/** PackageStatus: 1 Receiving, 11 Processed */
	static final int RECEIVING = 1, PROCESSED = 11;

	/** A package: its parts as they come, then its result rows */
	static class Package {
		final Map<Integer, byte[]> parts = new TreeMap<>();
		int total;
		Map<String, Object> result;
	}

	static void register(StubServer s) {
		Map<String, Package> packages = new ConcurrentHashMap<>();

		s.soap("SetDataEntityLang", true, r -> r.body.contains(LogsOps.ENTITY)
				? LogsOps.save(s, r.in.get("entityData").get("XmlDataSerialized"), r.in.get("entityData").get("XmlRowState"))
				: saveRows(r.session.client, AppsOps.find(r.in, "entityData")));
		s.soap("SetDataEntityLangOp", true, r -> r.body.contains(LogsOps.ENTITY)
				? LogsOps.save(s, r.in.get("entityData").get("XmlDataSerialized"), r.in.get("entityData").get("XmlRowState"))
				: saveRows(r.session.client, AppsOps.find(r.in, "entityData")));
		s.soap("SaveEntityData", true, r -> r.body.contains(LogsOps.ENTITY)
				? LogsOps.save(s, r.in.get("XmlDataSerialized"), r.in.get("XmlRowState"))
				: saveRows(r.session.client, r.in));

		s.rest("POST v1/entities/datafile", true, r -> {
			String name = r.exchange.getRequestHeaders().getFirst("FileName");
			int at = name == null ? -1 : name.lastIndexOf(".part#");
			if (at < 0)
				throw new RestError(400, 1, "Nombre de fichero no válido: " + name);
			String id = name.substring(0, at);
			String[] part = name.substring(at + 6).split("\\.");
			Package p = packages.computeIfAbsent(id, k -> new Package());
			synchronized (p) {
				p.total = Integer.parseInt(part[1]);
				p.parts.put(Integer.parseInt(part[0]), r.bytes);
				if (p.parts.size() == p.total && p.result == null)
					p.result = savePackage(r.session.client, p);
				return map("Id", id, "Parts", new ArrayList<>(p.parts.keySet()), "Total", p.total);
			}
		});
		s.rest("GET v1/entities/datafile/", true, r -> {
			String[] path = r.rest.split("/");
			Package p = packages.get(path[0]);
			if (p == null)
				throw new RestError(404, 1, "No existe el paquete " + path[0]);
			if (path.length > 1 && path[1].equals("result")) {
				if (p.result == null)
					throw new RestError(409, 1, "El paquete no está procesado");
				return p.result;
			}
			int rows = p.result == null ? 0 : ((List<?>) p.result.get("R")).size();
			return map("Id", path[0], "StatusId", p.result == null ? RECEIVING : PROCESSED, "Processed", rows, "TotalRegs", rows);
		});
	}

	/**
	 * EntityData (XmlDataSerialized: its XML as text, column names encoded as _xHHHH_; XmlRowState): stores each
	 * row by its state and answers them as stored
	 */
	static String saveRows(Data.Client client, El data) throws Exception {
		El serialized = AppsOps.find(data, "XmlDataSerialized");
		El states = AppsOps.find(data, "XmlRowState");
		if (serialized == null || states == null)
			throw new Fault(1, "Faltan los datos de la entidad");
		El document = serialized.kids.isEmpty() ? StubServer.parse(serialized.text) : serialized.kids.get(0);
		StringBuilder rows = new StringBuilder(), rowStates = new StringBuilder();
		for (int i = 0; i < document.kids.size(); i++) {
			El row = document.kids.get(i);
			Data.Entity e = AppsOps.entity(client, row.name);
			Map<String, String> values = new LinkedHashMap<>();
			for (El column : row.kids)
				values.put(decode(column.name), column.text);
			String state = i < states.kids.size() ? states.kids.get(i).text : "Added";
			Map<String, String> stored = save(e, values, state.equals("Deleted") ? "D" : state.equals("Added") ? "I" : "U");
			StringBuilder columns = new StringBuilder();
			for (Map.Entry<String, String> c : stored.entrySet())
				columns.append(v(c.getKey(), c.getValue()));
			rows.append(el(row.name, columns + v("_x0024_PK", AppsOps.pk(e, stored))));
			rowStates.append(el("string", state));
		}
		return el("entityData", el("XmlDataSerialized", el("DocumentElement", rows.toString())) + el("XmlRowState", rowStates.toString())
				+ v("RegCount", document.kids.size()));
	}

	/** A name with its _xHHHH_ codes as the characters they stand for */
	static String decode(String name) {
		Matcher m = Pattern.compile("_x([0-9a-fA-F]{4})_").matcher(name);
		StringBuffer decoded = new StringBuffer();
		while (m.find())
			m.appendReplacement(decoded, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		return m.appendTail(decoded).toString();
	}

	/**
	 * Stores a row: operation I inserts it (or updates the row of its key), U updates the row of its key
	 * ($PK or the key columns), D removes it. Answers the stored row
	 */
	static Map<String, String> save(Data.Entity e, Map<String, String> values, String operation) {
		Map<String, String> row = null;
		String pk = values.get("$PK");
		for (Map<String, String> r : e.rows)
			if (AppsOps.pk(e, r).equals(pk != null && !pk.isEmpty() ? pk : AppsOps.pk(e, values)))
				row = r;
		if (operation.equals("D")) {
			if (row != null)
				e.rows.remove(row);
			return row != null ? row : values;
		}
		if (row == null) {
			row = new LinkedHashMap<>();
			for (Data.Column c : e.columns)
				if (c.pk && (values.get(c.name) == null || values.get(c.name).isEmpty()) && c.type.equals("INTEGER"))
					values.put(c.name, String.valueOf(nextId(e, c.name)));
			e.rows.add(row);
		}
		for (Data.Column c : e.columns)
			if (values.containsKey(c.name))
				row.put(c.name, values.get(c.name));
		e.updated = AppsOps.now();
		return row;
	}

	static long nextId(Data.Entity e, String column) {
		long max = 0;
		for (Map<String, String> r : e.rows)
			max = Math.max(max, Long.parseLong(r.get(column)));
		return max + 1;
	}

	/** The zip of the parts in order: its JSON (PkgSendEntityData) rows by their aliases, stored by $action_operation */
	static Map<String, Object> savePackage(Data.Client client, Package p) throws IOException, Fault {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		for (byte[] part : p.parts.values())
			zip.write(part);
		Map<String, Object> pkg = null;
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; )
				if (entry.getName().endsWith(".json"))
					pkg = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), new TypeToken<Map<String, Object>>() {}.getType());
		}
		if (pkg == null)
			throw new Fault(1, "El paquete no tiene datos");
		Data.Entity e = AppsOps.entity(client, (String) pkg.get("Name"));
		Map<?, ?> names = (Map<?, ?>) pkg.get("FieldNames");
		List<Object> result = new ArrayList<>();
		for (Object item : (List<?>) pkg.get("Rows")) {
			Map<String, String> values = new LinkedHashMap<>();
			for (Map.Entry<?, ?> value : ((Map<?, ?>) item).entrySet())
				values.put(String.valueOf(names.get(value.getKey())), value.getValue() == null ? "" : String.valueOf(value.getValue()));
			String operation = values.get("$action_operation");
			Map<String, String> stored = save(e, values, operation == null || operation.isEmpty() ? "I" : operation);
			result.add(map("PK", AppsOps.pk(e, stored), "OT", operation, "OI", values.get("$operation_id"), "EDR", new Gson().toJson(stored)));
		}
		return map("EI", e.id, "EVI", e.versionId, "R", result);
	}
}
