/*
 * Stand-in for the app's backend, written from the app's calls alone: the sending of the device's log
 * files (AMPLogManager.sendLogFiles). Logged in with the log credentials, the app asks for the entity
 * _DEVICE_LOG_FILES (GetEntity), for the rows already held for its files (GetDataEntityWithGroupedFilter,
 * "PK In IMEI|name,..."), then sends one row a file by SaveEntityData (or SetDataEntityLang(Op) on an older
 * backend), the file going in the required BINARY column FILE as base64 of a 100-byte name and its bytes.
 * Every column goes on any connection (Channel GPRS, the lowest). The rows received are kept in
 * Data.logFiles, FILE holding the file's name and "content" its text.
 */
package stubs.server;

import static stubs.server.StubServer.el;
import static stubs.server.StubServer.v;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.El;
import stubs.server.StubServer.Fault;

class LogsOps {
	static final String ENTITY = "_DEVICE_LOG_FILES";
	static final long ENTITY_ID = 900, VERSION_ID = 901;
	/** Columns: name, type, part of the key; FILE is the log file */
	static final String[][] COLUMNS = {{"IMEI", "STRING", "true"}, {"NAME", "STRING", "true"}, {"CLIENT", "STRING", "false"},
			{"USER", "STRING", "false"}, {"CREATE_DATE", "DATETIME", "false"}, {"MODIFIED_DATE", "DATETIME", "false"},
			{"DESCRIPTION", "STRING", "false"}, {"FILE", "BINARY", "false"}};

	static void register(StubServer s) {
		s.soap("GetEntity", true, r -> {
			if (!ENTITY.equals(r.in.s("name")))
				throw new Fault(1, "No existe la entidad " + r.in.s("name"));
			return v("FechaHora", "") + el("entityVersion", entityVersion());
		});
		s.soap("GetDataEntityWithGroupedFilter", true, r -> {
			List<String> pks = null;
			El clauses = r.in.get("filter") == null ? null : r.in.get("filter").get("Clauses");
			if (clauses != null)
				for (El clause : clauses.kids)
					if ("PK".equals(clause.s("Field")))
						pks = Arrays.asList(clause.s("Value").split(","));
			StringBuilder rows = new StringBuilder(), states = new StringBuilder();
			int count = 0;
			for (Map<String, String> row : s.data.logFiles)
				if (pks == null || pks.contains(row.get("$PK"))) {
					rows.append(row(row));
					states.append(v("string", "Unchanged"));
					count++;
				}
			return v("FechaHora", "") + el("entityData", el("XmlDataSerialized", el("DocumentElement", rows.toString()))
					+ el("XmlRowState", states.toString()) + v("RegCount", count));
		});
		// the uploads of the log rows come through UploadOps' SaveEntityData / SetDataEntityLang(Op), which hand them here
	}

	static String entityVersion() {
		StringBuilder columns = new StringBuilder();
		for (int i = 0; i < COLUMNS.length; i++)
			columns.append(el("FieldVersion", el("IdField", v("value", ENTITY_ID + 10 + i)) + v("Name", COLUMNS[i][0]) + v("Title", COLUMNS[i][0])
					+ v("fieldType", COLUMNS[i][1]) + el("IdFieldVersion", v("value", ENTITY_ID + 10 + i)) + v("longitud", 0)
					+ v("required", COLUMNS[i][1].equals("BINARY")) + v("obligatory", COLUMNS[i][1].equals("BINARY")) + v("PK", COLUMNS[i][2]) + v("Channel", "GPRS")
					+ v("Autonumerico", 0) + v("Calculado", false)));
		return el("IdEntity", v("value", ENTITY_ID)) + el("IdEntityVersion", v("value", VERSION_ID)) + v("Name", ENTITY)
				+ v("Number", 1) + v("Published", true) + el("Columns", columns.toString());
	}

	/** Stores (or replaces, or deletes by the row state) the rows sent and answers them with their $PK */
	static String save(StubServer s, El data, El states) throws Exception {
		// SaveEntityData sends the rows as XML text, the older operations as elements
		El document = data == null ? null : data.kids.isEmpty() && !data.text.isEmpty() ? StubServer.parse(data.text) : data.get("DocumentElement");
		if (document == null)
			throw new Fault(1, "Sin datos");
		StringBuilder answer = new StringBuilder(), answerStates = new StringBuilder();
		for (int i = 0; i < document.kids.size(); i++) {
			if (!ENTITY.equals(document.kids.get(i).name))
				throw new Fault(1, "No existe la entidad " + document.kids.get(i).name);
			Map<String, String> row = new LinkedHashMap<>();
			for (El column : document.kids.get(i).kids)
				row.put(column.name.replace("_x0024_", "$"), column.text);
			String file = row.get("FILE");
			if (file != null && !file.isEmpty()) {
				byte[] bytes = Base64.getDecoder().decode(file.replaceAll("\\s", ""));
				String name = new String(bytes, 0, Math.min(100, bytes.length), StandardCharsets.UTF_8).replace("\0", "");
				row.put("FILE", name.substring(name.lastIndexOf('/') + 1));
				row.put("content", bytes.length > 100 ? new String(bytes, 100, bytes.length - 100, StandardCharsets.UTF_8) : "");
			}
			row.put("$PK", row.get("IMEI") + "|" + row.get("NAME"));
			String state = states != null && i < states.kids.size() ? states.kids.get(i).text : "Added";
			s.data.logFiles.removeIf(held -> held.get("$PK").equals(row.get("$PK")));
			if (!"Deleted".equals(state))
				s.data.logFiles.add(row);
			answer.append(row(row));
			answerStates.append(v("string", "Unchanged"));
		}
		return el("entityData", el("XmlDataSerialized", el("DocumentElement", answer.toString())) + el("XmlRowState", answerStates.toString())
				+ v("RegCount", document.kids.size()));
	}

	/** A row as the app reads it back: its columns (FILE by name; $ written _x0024_) */
	static String row(Map<String, String> row) {
		StringBuilder columns = new StringBuilder();
		for (Map.Entry<String, String> c : row.entrySet())
			if (!c.getKey().equals("content"))
				columns.append(v(c.getKey().replace("$", "_x0024_"), c.getValue()));
		return el(ENTITY, columns.toString());
	}
}
