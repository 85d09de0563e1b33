/*
 * Stand-in for the app's backend, written from the app's calls alone: the download of an entity's rows
 * (EntityManager.saveEntityData through WSEntities): GetDataEntityLang answers a page of the rows the
 * stand-in holds for the entity that match the filters it is sent, GetDataBlobField the content of a
 * row's BINARY column (its value is the file's name; the content, base64, is held under "<column>$content").
 * The app's incremental filter names FechaHora and TipoOperacion: a row may hold them beside its columns
 * (its UTC change time, yyyy-MM-ddTHH:mm:ss, and its operation); a row without FechaHora is older than any date.
 */
package stubs.server;

import static stubs.server.StubServer.el;
import static stubs.server.StubServer.v;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import stubs.server.StubServer.El;
import stubs.server.StubServer.Fault;

class EntityDataOps {
	/** Length of the name that heads a blob (BlobManager.getBlobFromBase64) */
	static final int BLOB_NAME_LENGTH = 100;

	static void register(StubServer s) {
		// GetDataEntityRequest: entityVersion (Name), filter (filters/Filter: Campo, Valor, operador), idLang, nPagina, nRegistros, sort
		s.soap("GetDataEntityLang", true, r -> {
			Data.Entity e = entity(r);
			List<Map<String, String>> matching = new ArrayList<>();
			for (Map<String, String> row : e.rows)
				if (matches(row, filters(r.in.get("filter"), new ArrayList<>())))
					matching.add(row);
			int count = Integer.parseInt(r.in.s("nRegistros")), from = Integer.parseInt(r.in.s("nPagina")) * count;
			StringBuilder rows = new StringBuilder(), states = new StringBuilder();
			for (Map<String, String> row : matching.subList(Math.min(from, matching.size()), Math.min(from + count, matching.size()))) {
				StringBuilder columns = new StringBuilder();
				for (Data.Column c : e.columns)
					columns.append(v(c.name, row.get(c.name)));
				rows.append(el(e.name, columns + v("_x0024_PK", AppsOps.pk(e, row))));
				states.append(v("string", "Unchanged"));
			}
			return v("FechaHora", AppsOps.now()) + el("entityData", el("XmlDataSerialized", el("DocumentElement", rows.toString()))
					+ el("XmlRowState", states.toString()) + v("RegCount", matching.size()));
		});
		// GetDataBlobFieldRequest: PK, entityVersion (Name), fieldName; data: the file's name in 100 bytes, then its content
		s.soap("GetDataBlobField", true, r -> {
			Data.Entity e = entity(r);
			for (Map<String, String> row : e.rows) {
				if (!AppsOps.pk(e, row).equals(r.in.s("PK")) || row.get(r.in.s("fieldName")) == null)
					continue;
				byte[] name = row.get(r.in.s("fieldName")).getBytes(StandardCharsets.UTF_8);
				String content = row.get(r.in.s("fieldName") + "$content");
				byte[] data = content == null ? new byte[0] : Base64.getDecoder().decode(content);
				byte[] blob = new byte[BLOB_NAME_LENGTH + data.length];
				System.arraycopy(name, 0, blob, 0, Math.min(name.length, BLOB_NAME_LENGTH));
				System.arraycopy(data, 0, blob, BLOB_NAME_LENGTH, data.length);
				return v("data", Base64.getEncoder().encodeToString(blob));
			}
			throw new Fault(404, "Blob not found");
		});
	}

	static Data.Entity entity(StubServer.Req r) throws Fault {
		El version = r.in.get("entityVersion");
		Data.Entity e = version == null ? null : Data.entity(r.session.client, version.s("Name"));
		if (e == null)
			throw new Fault(404, "Entity not found");
		return e;
	}

	/** Every Filter element below the filter group */
	static List<El> filters(El group, List<El> out) {
		if (group != null)
			for (El k : group.kids) {
				if (k.name.equals("Filter"))
					out.add(k);
				else
					filters(k, out);
			}
		return out;
	}

	/** All the filters hold for the row; a column the row lacks counts as empty */
	static boolean matches(Map<String, String> row, List<El> filters) {
		for (El f : filters) {
			String value = row.get(f.s("Campo")) == null ? "" : row.get(f.s("Campo"));
			String wanted = f.s("Valor") == null ? "" : f.s("Valor");
			String op = f.s("operador") == null ? "Igual" : f.s("operador");
			if (op.equals("LIKE")) {
				if (!Pattern.compile(Pattern.quote(wanted).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches())
					return false;
				continue;
			}
			int c = compare(value, wanted);
			boolean ok;
			switch (op) {
				case "Distinto": ok = c != 0; break;
				case "Mayor": ok = c > 0; break;
				case "Menor": ok = c < 0; break;
				case "Mayor_Igual": ok = c >= 0; break;
				case "Menor_Igual": ok = c <= 0; break;
				default: ok = c == 0;
			}
			if (!ok)
				return false;
		}
		return true;
	}

	/** As numbers when both are, else as text */
	static int compare(String a, String b) {
		try {
			return new BigDecimal(a).compareTo(new BigDecimal(b));
		} catch (NumberFormatException e) {
			return a.compareTo(b);
		}
	}
}
