/*
 * Stand-in for the app's backend, written from the app's calls alone: the field services REST operations
 * (PGFieldServicesPlugin through TemplateService, AttachmentService and JobService): the templates of an
 * element, the tasks of a template, the elements of a template's group, an owner's attachments, one
 * attachment with its bytes, and the creation of a job. JSON names as the app's contracts read them.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.StubServer.RestError;

public class FieldServicesOps {
	/** A client's field services data (Data.Client.fieldServices) */
	public static class Store {
		List<Template> templates = new ArrayList<>();
		List<Task> tasks = new ArrayList<>();
		List<Element> elements = new ArrayList<>();
		public List<Attachment> attachments = new ArrayList<>();
		/** What CreateJobMobile was sent, with the id it was given */
		public List<Map<String, Object>> jobs = new ArrayList<>();
	}

	static class Template {
		long id;
		String name;
		int corrective;
		List<Long> tasks = new ArrayList<>();
		List<Group> groups = new ArrayList<>();
	}

	static class Group {
		long id;
		String description;
		List<Long> elements = new ArrayList<>();
	}

	static class Task {
		long id;
		String name;
		int corrective;
	}

	static class Element {
		long id;
		String name;
	}

	/** An attachment; its file's bytes are the UTF-8 bytes of content */
	public static class Attachment {
		public long id, owner;
		String mime, name, content;
	}

	static void register(StubServer s) {
		s.rest("POST GetTemplateAllMobile", true, r -> {
			JsonObject in = JsonParser.parseString(r.body).getAsJsonObject();
			long element = in.get("Element").getAsLong();
			List<Map<String, Object>> out = new ArrayList<>();
			for (Template t : store(r).templates)
				if (t.corrective == in.get("Corrective").getAsInt() && t.groups.stream().anyMatch(g -> g.elements.contains(element)))
					out.add(map("ID_TEMPLATE", t.id, "name", t.name));
			return out;
		});
		s.rest("POST GetTemplateTaskAllMobile", true, r -> {
			JsonObject in = JsonParser.parseString(r.body).getAsJsonObject();
			Template t = template(r, in.get("Template").getAsLong());
			List<Map<String, Object>> out = new ArrayList<>();
			for (Task task : store(r).tasks)
				if (t.tasks.contains(task.id) && task.corrective == in.get("Corrective").getAsInt())
					out.add(map("ID_TASK", task.id, "name", task.name));
			return out;
		});
		s.rest("POST GetGroupElementbyID_GroupElementTemplate", true, r -> {
			JsonObject in = JsonParser.parseString(r.body).getAsJsonObject();
			Template t = template(r, in.get("ID_Template").getAsLong());
			long id = in.get("ID_GroupElementTemplate").getAsLong();
			for (Group g : t.groups)
				if (g.id == id) {
					List<Map<String, Object>> elements = new ArrayList<>();
					for (Element e : store(r).elements)
						if (g.elements.contains(e.id))
							elements.add(map("ID_Element", e.id, "Name", e.name));
					return map("ID_GroupElementTemplate", g.id, "Description", g.description, "Element", elements);
				}
			throw new RestError(404, 1, "No existe el grupo " + id + " en la plantilla " + t.id);
		});
		s.rest("GET GetByOwnerID/", true, r -> {
			long owner = Long.parseLong(r.rest);
			List<Map<String, Object>> out = new ArrayList<>();
			for (Attachment a : store(r).attachments)
				if (a.owner == owner)
					out.add(map("ID_Attachment", a.id, "ID_Owner", a.owner, "Mime", a.mime, "Name", a.name));
			return map("Attachment", out);
		});
		s.rest("GET GetByID/", true, r -> {
			long id = Long.parseLong(r.rest);
			for (Attachment a : store(r).attachments)
				if (a.id == id)
					return map("ID_Attachment", a.id, "ID_Owner", a.owner, "Mime", a.mime, "Name", a.name,
							"File", a.content.getBytes(StandardCharsets.UTF_8));
			throw new RestError(404, 1, "No existe el adjunto " + id);
		});
		s.rest("POST CreateJobMobile", true, r -> {
			JsonObject in = JsonParser.parseString(r.body).getAsJsonObject();
			Template t = template(r, in.get("ID_Template").getAsLong());
			if (!t.tasks.contains(in.get("ID_Task").getAsLong()))
				throw new RestError(400, 1, "La tarea " + in.get("ID_Task") + " no es de la plantilla " + t.id);
			List<Map<String, Object>> jobs = store(r).jobs;
			Map<String, Object> job = new LinkedHashMap<>();
			job.put("ID_Job", jobs.size() + 1);
			in.entrySet().forEach(e -> job.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
			jobs.add(job);
			return map("Result", job.get("ID_Job"));
		});
	}

	private static Store store(StubServer.Req r) {
		return r.session.client.fieldServices;
	}

	private static Template template(StubServer.Req r, long id) throws RestError {
		for (Template t : store(r).templates)
			if (t.id == id)
				return t;
		throw new RestError(404, 1, "No existe la plantilla " + id);
	}

	/** A JSON object from name, value pairs, in order */
	private static Map<String, Object> map(Object... pairs) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			m.put((String) pairs[i], pairs[i + 1]);
		return m;
	}
}
