/*
 * Stand-in for the app's backend, written from the app's calls alone: the messages service (wsMessages,
 * com.obrovio.webservice.services.WSMessages). It keeps the messages its users send each other and answers
 * the received and sent boxes, one message, the last messages, deletion and the client's categories.
 * Users are compound users "<client>/<contract>/<login>" (UserContract.getCompoundUser); dates go as
 * "yyyy-MM-ddTHH:mm:ss.SSS" in the local time zone; the body goes in Base64, as Message.serialize writes it.
 */
package stubs.server;

import static stubs.server.StubServer.el;
import static stubs.server.StubServer.v;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import stubs.server.StubServer.El;
import stubs.server.StubServer.Fault;
import stubs.server.StubServer.Req;

class MessagingOps {

	static void register(StubServer s) {
		// MessageRequest/Message: one destination each call; answers the new id (LongMessageResponse)
		s.soap("SendMessage", true, r -> {
			El in = r.in.get("Message");
			Data.Client client = r.session.client;
			String destination = in.s("destination");
			if (destination == null || Data.user(client, login(destination)) == null)
				throw new Fault(1, "No existe el usuario destino " + destination);
			Data.Message m = new Data.Message();
			synchronized (client.messages) {
				for (Data.Message old : client.messages)
					m.id = Math.max(m.id, old.id);
				m.id++;
				m.source = me(r);
				m.destination = destination;
				m.subject = in.s("subject");
				m.body = in.s("body") == null || in.s("body").isEmpty() ? "" : new String(Base64.getDecoder().decode(in.s("body").trim()), StandardCharsets.UTF_8);
				m.mimeType = in.s("mimeType");
				m.type = in.s("type") == null ? 0 : Integer.parseInt(in.s("type"));
				m.category = in.s("refCategory") == null ? -1 : Long.parseLong(in.s("refCategory"));
				m.refMsgId = in.s("refMsgId") == null ? 0 : Long.parseLong(in.s("refMsgId"));
				m.timestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
				client.messages.add(m);
			}
			return v("value", m.id);
		});
		// MessageUserDateRequest: Date (from), isASC, nPage (page number), nRecords; headers without body
		s.soap("GetReceivedUserMessagesFromDate", true, r -> page(r, true));
		s.soap("GetSentUserMessagesFromDate", true, r -> page(r, false));
		// StringMessage: value = the date of the last message held (either date form); both boxes, with body
		s.soap("GetLastUserMessages", true, r -> {
			String from = date(r.in.s("value"));
			StringBuilder list = new StringBuilder();
			for (Data.Message m : sorted(r, true))
				if (date(m.timestamp).compareTo(from) > 0 && (isReceiver(r, m) || isSender(r, m)))
					list.append(message(m, true));
			return el("Messages", list.toString());
		});
		// LongMessage: value = id; the whole message, body included
		s.soap("GetMessageById", true, r -> message(find(r, r.in.s("value")), true));
		// DeleteMessageRequest: DeleteReceiver / DeleteSender say which side removes it
		s.soap("DeleteMessage", true, r -> {
			Data.Message m = find(r, r.in.s("IdMessage"));
			if (Boolean.parseBoolean(r.in.s("DeleteReceiver")) && isReceiver(r, m))
				m.deletedByReceiver = true;
			else if (Boolean.parseBoolean(r.in.s("DeleteSender")) && isSender(r, m))
				m.deletedBySender = true;
			else
				throw new Fault(1, "El mensaje " + m.id + " no es del usuario");
			return "";
		});
		// MessageCategoriesRequest: LanguageID (the categories are the same in every language here)
		s.soap("GetClientMessageCategories", true, r -> {
			StringBuilder list = new StringBuilder();
			for (Data.MessageCategory c : r.session.client.messageCategories)
				list.append(el("MessageCategory", v("IdMessageCaterory", c.id) + v("color", c.color) + v("name", c.name)
						+ v("refClient", r.session.client.id) + v("refLanguage", r.in.s("LanguageID")) + v("refParentCategory", c.parent)));
			return el("Categories", list.toString());
		});
	}

	private static String page(Req r, boolean received) {
		String from = date(r.in.s("Date"));
		int page = Integer.parseInt(r.in.s("nPage")), count = Integer.parseInt(r.in.s("nRecords"));
		List<Data.Message> box = new ArrayList<>();
		for (Data.Message m : sorted(r, Boolean.parseBoolean(r.in.s("isASC"))))
			if ((received ? isReceiver(r, m) : isSender(r, m)) && date(m.timestamp).compareTo(from) >= 0)
				box.add(m);
		StringBuilder list = new StringBuilder();
		for (int i = page * count; i < box.size() && i < (page + 1) * count; i++)
			list.append(message(box.get(i), false));
		return el("Messages", list.toString());
	}

	private static List<Data.Message> sorted(Req r, boolean asc) {
		List<Data.Message> all;
		synchronized (r.session.client.messages) {
			all = new ArrayList<>(r.session.client.messages);
		}
		all.sort(Comparator.comparing((Data.Message m) -> m.timestamp).thenComparingLong(m -> m.id));
		if (!asc)
			java.util.Collections.reverse(all);
		return all;
	}

	private static Data.Message find(Req r, String id) throws Fault {
		synchronized (r.session.client.messages) {
			for (Data.Message m : r.session.client.messages)
				if (String.valueOf(m.id).equals(id) && (isReceiver(r, m) || isSender(r, m)))
					return m;
		}
		throw new Fault(1, "No existe el mensaje " + id);
	}

	/** A Message as Message.deserialize reads it; headers only (empty body: not downloaded) unless withBody */
	private static String message(Data.Message m, boolean withBody) {
		return el("Message", v("Id", m.id)
				+ (withBody ? v("body", Base64.getEncoder().encodeToString(m.body.getBytes(StandardCharsets.UTF_8))) : "<body/>")
				+ v("channel", 1) + v("destination", m.destination) + v("downloaded", false) + v("mimeType", m.mimeType)
				+ v("refCategory", m.category) + v("refClient", m.source.substring(0, m.source.indexOf('/')))
				+ v("refMsgId", m.refMsgId) + v("source", m.source) + v("subject", m.subject) + v("timestamp", m.timestamp)
				+ v("type", m.type));
	}

	private static boolean isReceiver(Req r, Data.Message m) {
		return !m.deletedByReceiver && m.destination.equalsIgnoreCase(me(r));
	}

	private static boolean isSender(Req r, Data.Message m) {
		return !m.deletedBySender && m.source.equalsIgnoreCase(me(r));
	}

	/** The session user as a compound user */
	private static String me(Req r) {
		return r.session.client.id + "/" + r.session.user.contract + "/" + r.session.user.login;
	}

	private static String login(String compoundUser) {
		return compoundUser.substring(compoundUser.lastIndexOf('/') + 1);
	}

	/** "yyyy-MM-ddTHH:mm:ss" of a .NET date (any fraction or zone dropped) or of "dd/MM/yyyy HH:mm:ss[.SSS]" */
	private static String date(String value) {
		if (value == null || value.isEmpty())
			return "";
		if (value.charAt(2) == '/')
			return value.substring(6, 10) + "-" + value.substring(3, 5) + "-" + value.substring(0, 2) + "T" + value.substring(11, 19);
		return value.substring(0, Math.min(19, value.length()));
	}
}
