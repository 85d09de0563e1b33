/*
 * Stand-in for the app's backend, written from the app's calls alone: the operations of the download of a
 * user's applications (ApplicationDownloadManager): the list of the user's applications
 * (GetUserApplicationsFromDateByPlatform), an application's full version with its layout, bindings and schema
 * (GetFullLastApplicationVersion), and the update package: a zip built from what the stand-in holds
 * (metadata.json, the screens as layout resources, the entities' rows as data pages), answered as a key
 * (GetUpdateFileKeyByApp, then GetUpdateFileURL) or as its URL (GetUpdateFileByApp), and fetched by plain GET;
 * likewise the package of the platform's, the languages' and the client's resources that the start asks for
 * before the login (InitDownloadManager: GetUpdateFile).
 */
package stubs.server;

import static stubs.server.StubServer.v;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.server.StubServer.El;
import stubs.server.StubServer.Fault;
import stubs.server.StubServer.RestError;
import stubs.server.StubServer.Session;

class AppsOps {
	/** PackageUrlStatus: 1 Success, 4 NotFound */
	static final int SUCCESS = 1, NOT_FOUND = 4;

	static void register(StubServer s) {
		Map<String, byte[]> packages = new ConcurrentHashMap<>();

		// AppFromDateRequest: PlatformID, UTCUpdateDate; updated: the applications changed after that date
		s.soap("GetUserApplicationsFromDateByPlatform", true, r -> {
			String from = r.in.s("UTCUpdateDate");
			StringBuilder all = new StringBuilder(), updated = new StringBuilder();
			for (Data.Application a : r.session.client.applications) {
				if (!granted(r.session, a))
					continue;
				all.append(v("long", a.id));
				if (from == null || a.updated == null || a.updated.compareTo(from) > 0)
					updated.append(v("long", a.id));
			}
			return el("AllAppIds", all.toString()) + el("UpdateAppIds", updated.toString()) + v("UTCSynchronizationDate", now());
		});
		// AppVersionFullByApplicationIDRequest: ApplicationID, PlatformID
		s.soap("GetFullLastApplicationVersion", true, r -> el("appVersion", appVersion(r.session.client, application(r.session, r.in.s("ApplicationID")))));
		s.soap("GetUpdateFileKeyByApp", true, r -> {
			String key = UUID.randomUUID().toString();
			packages.put(key, updatePackage(r.session, r.in));
			return v("value", key);
		});
		s.soap("GetUpdateFileByApp", true, r -> {
			String key = UUID.randomUUID().toString();
			packages.put(key, updatePackage(r.session, r.in));
			return v("value", packageUrl(s, key));
		});
		// UpdateInspectorFileRequest (the start, before the login: no token needed): the resources in a package
		s.soap("GetUpdateFile", false, r -> {
			String key = UUID.randomUUID().toString();
			packages.put(key, resourcesPackage(s.data.resources, r.in));
			return v("value", packageUrl(s, key));
		});
		// StringRequest: value = the key; the package is built at once, so it is ready (or unknown)
		s.soap("GetUpdateFileURL", true, r -> {
			String key = r.in.s("value");
			if (!packages.containsKey(key))
				return v("Code", NOT_FOUND) + v("Guid", key) + v("Message", "No existe el paquete " + key);
			return v("Code", SUCCESS) + v("Guid", key) + v("Message", packageUrl(s, key)) + v("UTCStartTime", now()) + v("Step", 1) + v("Total", 1);
		});
		s.rest("GET packages/", false, r -> {
			byte[] zip = packages.get(r.rest.replace(".zip", ""));
			if (zip == null)
				throw new RestError(404, 1, "No existe el paquete " + r.rest);
			return zip;
		});
	}

	static String packageUrl(StubServer s, String key) {
		return s.getUrl() + "/packages/" + key + ".zip";
	}

	static boolean granted(Session session, Data.Application a) {
		for (String login : a.users)
			if (login.equalsIgnoreCase(session.user.login))
				return true;
		return false;
	}

	static Data.Application application(Session session, String id) throws Fault {
		Data.Application a = id == null ? null : Data.application(session.client, Long.parseLong(id));
		if (a == null || !granted(session, a))
			throw new Fault(1, "No existe la aplicación " + id);
		return a;
	}

	static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	static String id(String name, long value) {
		return el(name, v("value", value));
	}

	/** An element with attributes (name, value pairs) around ready XML */
	static String el(String name, String xml, String... attributes) {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (int i = 0; i < attributes.length; i += 2)
			sb.append(' ').append(attributes[i]).append("=\"").append(attributes[i + 1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;")).append('"');
		return sb.append('>').append(xml).append("</").append(name).append('>').toString();
	}

	/** ApplicationVersion as its deserializer reads it */
	static String appVersion(Data.Client client, Data.Application a) throws Fault {
		StringBuilder screens = new StringBuilder(), data = new StringBuilder(), actions = new StringBuilder();
		for (Data.Screen screen : a.screens) {
			screens.append(el("screen", "", screen.main ? new String[]{"name", screen.name, "main", "true"} : new String[]{"name", screen.name}));
			StringBuilder controls = new StringBuilder();
			for (Data.Binding b : screen.bindings) {
				StringBuilder fields = new StringBuilder();
				int order = 0;
				for (String field : b.fields)
					fields.append(el("field", "", "name", field, "entity", b.entity, "type", b.type, "order", String.valueOf(order++)));
				controls.append(el("control", el("fields", fields.toString()), "name", b.control));
			}
			data.append(el("screen", el("controls", controls.toString()), "name", screen.name));
			StringBuilder actionControls = new StringBuilder();
			for (Data.Action action : screen.actions) {
				StringBuilder params = new StringBuilder();
				for (Map.Entry<String, String> p : action.params.entrySet())
					params.append(el("param", p.getValue(), "name", p.getKey()));
				actionControls.append(el("control", el("events", el("event", el("method", el("params", params.toString()), "name", action.method),
						"name", action.event)), "name", action.control));
			}
			actions.append(el("screen", el("controls", actionControls.toString()), "name", screen.name));
		}
		StringBuilder children = new StringBuilder(), masters = new StringBuilder(), relations = new StringBuilder();
		for (String child : a.children)
			children.append(el("EntityWork", el("entity", entityVersion(client, child)) + el("childrens", "")));
		for (String master : a.masters)
			masters.append(el("EntityVersion", entityVersion(client, master)));
		for (Data.Relation rel : a.relations)
			relations.append(el("RelationSchema", v("SourceEntity", rel.source) + v("SourceField", rel.sourceField)
					+ v("DestinationEntity", rel.destination) + v("DestinationField", rel.destinationField)));
		String schema = id("IdSchema", a.schemaId) + v("Name", a.name) + id("IdSchemaVersion", a.schemaVersionId) + v("Number", a.number)
				+ v("Published", true) + el("definitionSchema", el("Principal", el("entity", entityVersion(client, a.principal))
				+ el("childrens", children.toString())) + el("Masters", masters.toString()) + el("Relations", relations.toString()));
		return v("Alias", a.alias) + v("Complementary", false) + id("IdApplication", a.id) + v("Name", a.name)
				+ el("ActionBinding", el("screens", actions.toString())) + el("DataBinding", el("screens", data.toString()))
				+ v("DeleteDelay", 0) + id("IdApplicationVersion", a.versionId)
				+ el("Layout", id("Id", a.layoutId) + el("LayoutDefinition", el("screens", screens.toString(), "alias", a.alias)))
				+ v("Number", a.number) + v("Online", false) + v("Published", true) + v("SendDelay", 0) + el("schemaVersion", schema);
	}

	static Data.Entity entity(Data.Client client, String name) throws Fault {
		Data.Entity e = Data.entity(client, name);
		if (e == null)
			throw new Fault(1, "No existe la entidad " + name);
		return e;
	}

	/** EntityVersion with its columns (FieldVersion) */
	static String entityVersion(Data.Client client, String name) throws Fault {
		Data.Entity e = entity(client, name);
		StringBuilder columns = new StringBuilder();
		for (Data.Column c : e.columns)
			columns.append(el("FieldVersion", id("IdField", c.id) + v("Name", c.name) + v("Title", c.title != null ? c.title : c.name)
					+ v("fieldType", c.type) + id("IdFieldVersion", c.id) + v("longitud", c.length) + v("required", c.required)
					+ v("obligatory", c.required) + v("PK", c.pk) + v("Channel", "GPRS") + v("Autonumerico", 0) + v("Calculado", false)));
		return id("IdEntity", e.id) + id("IdEntityVersion", e.versionId) + v("Name", e.name) + v("Number", 1) + v("Published", true)
				+ el("Columns", columns.toString());
	}

	/** The first element of that name below el (depth first), null when there is none */
	static El find(El el, String name) {
		if (el == null)
			return null;
		for (El k : el.kids) {
			El found = k.name.equals(name) ? k : find(k, name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** id to SynchronizationDate of the items of an inspector list (by the name of their id element) */
	static Map<String, String> dates(El list, String idName) {
		Map<String, String> dates = new HashMap<>();
		if (list != null)
			for (El item : list.kids)
				dates.put(item.s(idName), item.s("SynchronizationDate"));
		return dates;
	}

	/**
	 * UpdateInspectorFileAppRequest: for each application of the ApplicationsInspector, its resources and layout
	 * (screens) unless the inspector holds their current date, and the rows of each of its entities unless the
	 * inspector holds the entity's current date; RecordsPerFile rows a page.
	 */
	static byte[] updatePackage(Session session, El in) throws Fault, IOException {
		El inspector = find(in, "Applications");
		Map<String, String> appDates = dates(find(in, "AppVersionResourcesInspector"), "AppVersionID");
		Map<String, String> layoutDates = dates(find(in, "LayoutResourcesInspector"), "LayoutID");
		El perFile = find(in, "RecordsPerFile");
		int recordsPerFile = perFile == null ? 1000 : Integer.parseInt(perFile.text);
		List<Object> applications = new ArrayList<>(), layouts = new ArrayList<>(), entities = new ArrayList<>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Gson gson = new Gson();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (El appEntities : inspector == null ? new ArrayList<El>() : inspector.kids) {
				Data.Application a = application(session, appEntities.s("ApplicationID"));
				if (!a.updated.equals(appDates.get(String.valueOf(a.versionId))))
					applications.add(map("AppVersionID", a.versionId, "Resources", resources(a.updated, new ArrayList<>())));
				if (!a.updated.equals(layoutDates.get(String.valueOf(a.layoutId)))) {
					List<Object> screens = new ArrayList<>();
					for (int i = 0; i < a.screens.size(); i++) {
						long resourceId = a.layoutId * 100 + i + 1;
						zip.putNextEntry(new ZipEntry("resources/" + resourceId));
						zip.write(a.screens.get(i).html.getBytes(StandardCharsets.UTF_8));
						screens.add(map("ResourceID", resourceId, "Name", a.screens.get(i).name + ".html", "Path", "resources\\" + resourceId, "Mime", "text/html"));
					}
					layouts.add(map("LayoutID", a.layoutId, "Resources", resources(a.updated, screens)));
				}
				Map<String, String> entityDates = dates(find(appEntities, "Entities"), "EntityID");
				List<String> names = new ArrayList<>();
				names.add(a.principal);
				names.addAll(a.children);
				names.addAll(a.masters);
				for (String name : names) {
					Data.Entity e = entity(session.client, name);
					String date = entityDates.get(String.valueOf(e.id));
					if (date != null && date.equals(e.updated))
						continue;
					for (int from = 0, page = 1; from < e.rows.size(); from += recordsPerFile, page++) {
						List<Map<String, String>> rows = new ArrayList<>();
						List<String> states = new ArrayList<>();
						for (Map<String, String> row : e.rows.subList(from, Math.min(from + recordsPerFile, e.rows.size()))) {
							Map<String, String> values = new LinkedHashMap<>(row);
							values.put("$PK", pk(e, row));
							rows.add(values);
							states.add("Added");
						}
						zip.putNextEntry(new ZipEntry("data/" + e.id + "/" + page));
						zip.write(gson.toJson(map("RegCount", e.rows.size(), "Entity", map("Rows", rows), "RowState", states)).getBytes(StandardCharsets.UTF_8));
					}
					entities.add(map("EntityID", e.id, "Path", "data\\" + e.id, "SynchronizationDate", e.updated));
				}
			}
			zip.putNextEntry(new ZipEntry("metadata.json"));
			zip.write(gson.toJson(map("Applications", applications, "Layouts", layouts, "Entities", entities)).getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	/**
	 * UpdateInspectorFileRequest: the platform's, the languages' and the client's resources, each kind only when its
	 * date is after the one its inspector holds (SynchronizationDate; the app sends back the date it was answered)
	 */
	static byte[] resourcesPackage(Data.Resources resources, El in) throws IOException {
		Map<String, Object> metadata = new LinkedHashMap<>();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			if (newer(resources.platform.updated, find(in, "PlatformResourcesInspector")))
				metadata.put("PlatformResources", resources(resources.platform.updated, files(zip, resources.platform.files)));
			if (newer(resources.client.updated, find(in, "ClientResourcesInspector")))
				metadata.put("ClientResources", resources(resources.client.updated, files(zip, resources.client.files)));
			if (newer(resources.languages.updated, find(in, "LanguageResourcesInspector"))) {
				List<Object> updates = new ArrayList<>();
				for (Data.Language l : resources.languages.list) {
					Map<String, Object> update = file(zip, l.resourceId, "language.xml", "text/xml", languageXml(l));
					update.put("LanguageID", l.id);
					updates.add(update);
				}
				Map<String, Object> languages = resources(resources.languages.updated, updates);
				languages.put("LanguageResourcesToUpdate", languages.remove("ResourcesToUpdate"));
				metadata.put("LanguageResources", languages);
			}
			zip.putNextEntry(new ZipEntry("metadata.json"));
			zip.write(new Gson().toJson(metadata).getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	static boolean newer(String updated, El inspector) {
		String date = inspector == null ? null : inspector.s("SynchronizationDate");
		return date == null || updated.compareTo(date) > 0;
	}

	static List<Object> files(ZipOutputStream zip, List<Data.ResourceFile> files) throws IOException {
		List<Object> updates = new ArrayList<>();
		for (Data.ResourceFile f : files)
			updates.add(file(zip, f.id, f.name, f.mime, f.content));
		return updates;
	}

	/** Puts a resource in the package (resources/<id>) and answers its PkgResourceUpdate */
	static Map<String, Object> file(ZipOutputStream zip, long id, String name, String mime, String content) throws IOException {
		zip.putNextEntry(new ZipEntry("resources/" + id));
		zip.write(content.getBytes(StandardCharsets.UTF_8));
		return map("ResourceID", id, "Name", name, "Path", "resources\\" + id, "Mime", mime);
	}

	/** A language's language.xml as the app reads it (LanguageConfig) */
	static String languageXml(Data.Language l) {
		StringBuilder xml = new StringBuilder();
		String[] fields = {"id", String.valueOf(l.id), "name", l.name, "code", l.code, "datetimeMask", l.datetimeMask,
				"datetimeRegex", l.datetimeRegex, "decimalSeparator", l.decimalSeparator, "decimalRegex", l.decimalRegex};
		for (int i = 0; i < fields.length; i += 2)
			xml.append(el(fields[i], fields[i + 1].replace("&", "&amp;").replace("<", "&lt;")));
		for (Map.Entry<String, String> text : l.texts.entrySet())
			xml.append(el("param", "", "key", text.getKey(), "value", text.getValue()));
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + el("language", xml.toString());
	}

	/** PkgResource: every resource is sent, so all of them are to update */
	static Map<String, Object> resources(String date, List<Object> updates) {
		List<Object> ids = new ArrayList<>();
		for (Object update : updates)
			ids.add(((Map<?, ?>) update).get("ResourceID"));
		return map("SynchronizationDate", date, "ResourcesToUpdate", updates, "AllResourceIDs", ids);
	}

	/** $PK of a row: the values of its key columns joined by '|' */
	static String pk(Data.Entity e, Map<String, String> row) {
		List<String> values = new ArrayList<>();
		for (Data.Column c : e.columns)
			if (c.pk)
				values.add(row.get(c.name) != null ? row.get(c.name) : "");
		return String.join("|", values);
	}

	static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}
}
