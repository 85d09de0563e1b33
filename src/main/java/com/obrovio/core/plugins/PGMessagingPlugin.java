/*
 * Bridges a Cordova web layer to the app's messaging services. execute matches an action name,
 * records the callback and hands the work to Cordova's thread pool, where each handler replies
 * through that callback. Sending parses a JSON argument and validates it. It then loads the user
 * list from the service, falling back to the local database, and sends one message per recipient,
 * reporting failures as coded error objects. Downloads fetch a page of a box from the service,
 * cache it locally and return it as upper-case-keyed JSON, while body lookups read the stored row
 * back. Push commands queued in preferences are replayed as pushReceived document events and then
 * cleared.
 */
package com.obrovio.core.plugins;

import android.text.TextUtils;
import android.util.Log;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.managers.DatabaseManager;
import com.obrovio.core.managers.MessagingManager;
import com.obrovio.core.managers.PreferencesManager;
import com.obrovio.core.managers.ServiceManager;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.objects.SoapException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PGMessagingPlugin extends BasePlugin {

	/**
	 * Box codes sent by the web layer in a request's boxType; downloadMessages only tells INBOX
	 * (0) apart from every other code, while convertToMessageResponse maps 1 and 2 to their own
	 * labels.
	 */
	private final int INBOX = 0;
	private final int SENTBOX = 1;
	private final int OUTBOX = 2;
	private String TAG = "PGMessaging";
	/**
	 * Set from Global.getCurrentUser() inside sendMessage's runnable before sendMessages runs;
	 * getUser and compoundMessage both read it, so they depend on that assignment having happened
	 * first.
	 */
	UserContract mCurrentUser;
	/**
	 * Recipient directory reloaded by downloadUsersList at the start of every sendMessages call
	 * and searched by getUser.
	 */
	ArrayList<UserContract> mUsersList;

	/**
	 * Returns true once a known action's work is queued, and the reply arrives later through the
	 * callback. An unknown action returns false, as does an exception thrown while queueing, which
	 * is first reported via error.
	 */
	@Override
	public synchronized boolean execute(final String action,
			final JSONArray args, final CallbackContext callbackContext)
			throws JSONException {
		this.callbackContext = callbackContext;
		Log.d("Plugin", action);

		try {
	        if (action.equals("SendMessage")) {
	        	sendMessage(action, args, callbackContext);
	            return true;
	        } else if (action.equals("GetPendingMessagesCount")) {
	        	getPendingMessagesCount(action, args, callbackContext);
	            return true;
	        } else if (action.equals("DownloadMessages")) {
	        	downloadMessages(action, args, callbackContext);
	            return true;
	        } else if (action.equals("DownloadMessageBody")) {
	        	downloadMessageBody(action, args, callbackContext);
	            return true;
	        } else if (action.equals("DispatchPushCommands")) {
	        	dispatchPushCommands(action, args, callbackContext);
	            return true;
	        }
		} catch (Exception e) {
			error(callbackContext, action, e);
		}

		return false;
	}

	private void sendMessage(final String action, final JSONArray args, final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				// Only the first argument is read; it must be a JSON string that JsonHelper can
				// turn into SendMessageParams.
				if (args.length() > 0) {
					try {
						String arg = args.getString(0);
						SendMessageParams datos = JsonHelper.fromJson(arg, SendMessageParams.class);
						// On invalid params the ERROR result has already been sent, so nothing
						// more is done.
						if (checkIfCorrectSendMessageParams(callbackContext, datos)) {
							mCurrentUser = Global.getCurrentUser();
							sendMessages(callbackContext, datos);
						}
					} catch (Exception e) {
						error(callbackContext, action, e);
					}
				} else {
					sendInsuficientParams(callbackContext);
				}
			}
		});
	}
	
	private void getPendingMessagesCount(final String action, final JSONArray args, final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					getPendingMessagesCount(callbackContext);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	/**
	 * Checks all three fields before replying, so the caller gets every problem at once; e.g. a
	 * missing subject and body yield an ERROR array with codes 101 and 102. Returns false after
	 * sending that result, and true without sending anything.
	 */
	private boolean checkIfCorrectSendMessageParams(CallbackContext callbackContext, SendMessageParams params) throws JSONException {
		JSONArray error = new JSONArray();
		if(params.getTo() == null || params.getTo().length == 0) {
			error.put(generateError(MessagingError.MissingUser, "Falta indicar usuarios de destino"));
		}
		if(params.getSubject() == null || params.getSubject().length() == 0) {
			error.put(generateError(MessagingError.MissingSubject, "Falta el asunto del mensaje"));
		}
		if(params.getBody() == null || params.getBody().length() == 0) {
			error.put(generateError(MessagingError.MissingBody, "Falta el contenido del mensaje"));
		}
		if(error.length() > 0) {
			PluginResult result = new PluginResult(PluginResult.Status.ERROR, error);
			callbackContext.sendPluginResult(result);
			return false;
		}
		return true;
	}

	private void sendMessages(CallbackContext callbackContext, SendMessageParams params) throws JSONException {
		String[] toList = params.getTo();
		JSONArray errores = new JSONArray();

		// The validation step rejects a null or empty list, so the else branch only runs if this
		// method is reached without it.
		if(toList != null && toList.length > 0) {
			// Se obtiene la lista de usuarios.
			try {
				// downloadUsersList already falls back to the local table, so reaching this catch
				// means both sources failed and the whole send is abandoned with code 106.
				downloadUsersList();
			}
			catch(Exception e) {
				errores.put(0, generateError(MessagingError.UsersNotAvailable, "No se pudo obtener la lista de usuarios"));
				PluginResult result = new PluginResult(PluginResult.Status.ERROR, errores);
				callbackContext.sendPluginResult(result);
				return;
			}

			ArrayList<String> usuariosNoEnviados = new ArrayList<>();

			// Each error kind has its own slot: whichever comes first takes index 0, the other index 1.
			int notFoundIndex = 0;
			// JSONArray.put(index, ...) overwrites, so each kind keeps only its latest error and
			// the array holds at most two entries; e.g. an unknown user followed by a send failure
			// gives [103, 105].
			int sendErrorIndex = 0;
			for (int i = 0, l = toList.length; i < l; i++) {
				final String userTo = toList[i];
				// Matching ignores case and never returns the sender, so addressing yourself is
				// reported as user not found.
				UserContract user = getUser(userTo);
				if(user != null) {
					// Enviar el mensaje a un usuario.
					try {
						sendMessage(user, params.getSubject(), params.getBody());
					} catch (Exception e) {
						// A send failure that arrives first claims slot 0 and moves later
						// not-found errors to slot 1.
						if(errores.length() == 0) {
							notFoundIndex = 1;
						}
						errores.put(sendErrorIndex, generateError(MessagingError.SentBoxStored, e.getMessage()));
					}
				}
				else {
					// No se pudo enviar el mensaje al usuario indicado.
					usuariosNoEnviados.add(userTo);
					if(errores.length() == 0) {
						sendErrorIndex = 1;
					}
					errores.put(notFoundIndex, generateError(MessagingError.UserNotFound, "Usuario no encontrado"));
				}
			}

			// Errors stay empty only when every recipient was found and sent to.
			if(errores.length() == 0) {
				callbackContext.success();
				return;
			}

			// Attaches the whole list of unmatched logins to the not-found error object under
			// userTo.
			if(usuariosNoEnviados.size() > 0) {
				String[] usuariosFallidos = new String[usuariosNoEnviados.size()];
				usuariosNoEnviados.toArray(usuariosFallidos);
				try {
					errores.getJSONObject(notFoundIndex).put("userTo", getJsonArray(usuariosFallidos));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			errores.put(0, generateError(MessagingError.UserNotFound, "Usuario no encontrado"));
			errores.getJSONObject(0).put("userTo", getJsonArray(toList));
		}

		// Partial success still ends in ERROR, and recipients that did succeed are not listed.
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, errores);
		callbackContext.sendPluginResult(result);
	}

	private void sendMessage(UserContract to, String subject, String body) throws Exception {
		Message mensaje = compoundMessage(to, subject, body);
		// Passes MessagingConnector.BoxType.INBOX; any exception propagates to sendMessages, which
		// records it as code 105 with the exception's message.
		MessagingManager.sendMessage(mensaje, MessagingConnector.BoxType.INBOX);
	}

	/**
	 * Prefers the service list and caches it via insertUsers; if either the fetch or the insert
	 * throws, the list already stored in the database is used instead.
	 */
	private void downloadUsersList() throws Exception {
		DatabaseManager databaseManager = Global.getDatabaseManager();

		try {
			mUsersList = ServiceManager.getClientUsers();
			databaseManager.insertUsers(mUsersList);
		} catch (Exception e) {
			mUsersList = databaseManager.getUserList();
		}
	}

	private UserContract getUser(String login) {
		// A null or empty directory means no login can match.
		if (mUsersList != null && mUsersList.size() > 0) {
			for (UserContract user : mUsersList) {
				String lo = user.getLogin().toLowerCase();
				if (lo.equals(login.toLowerCase()) && !lo.equals(mCurrentUser.getLogin().toLowerCase()))
					return user;
			}
		}
		
		return null;
	}

	private Message compoundMessage(UserContract usrTo, String subject,
			String body) {

		Message m = new Message();
		// The local id is the current time in milliseconds, msgId is fixed at 1 and the source is
		// the current user.
		m.setId(System.currentTimeMillis());
		m.setBody(body);
		m.setDestination(usrTo.getCompoundUser());
		m.setMimeType("text/plain");
		m.setClient(usrTo.getClient());
		m.setMsgId(1L);
		m.setSource(mCurrentUser.getCompoundUser());
		m.setSubject(subject);
		m.setType(Message.MessageType.Text);
		m.setTimestamp(DateTime.getAMPlusDateTime());

		return m;
	}
	
	/**
	 * Counts INBOX messages in the local database that are not yet downloaded; no network call is
	 * made.
	 */
	private void getPendingMessagesCount(CallbackContext callbackContext) throws JSONException {
		DatabaseManager databaseManager = Global.getDatabaseManager(getActivity().getApplicationContext());
		int pendingMessagesCount = databaseManager.getNotDownloadedMessagesCountByBoxType(MessagingConnector.BoxType.INBOX);
		PendingMessagesCountResponse response = new PendingMessagesCountResponse(pendingMessagesCount);
		JSONObject jsonResponse = getJsonObject(response);
		callbackContext.success(jsonResponse);
	}

	private void downloadMessages(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					if (args.length() > 0) {
						String arg = args.getString(0);
						DownloadMessagesRequest request = JsonHelper.fromJson(arg, DownloadMessagesRequest.class);
						downloadMessages(callbackContext, request);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	private void downloadMessages(CallbackContext callbackContext, DownloadMessagesRequest request) throws SoapException, IOException, TokenException, JSONException {
		ArrayList<Message> messages;
		// An empty or missing dateTime means everything since the epoch; any other value is
		// converted by DateTime.getNETDateTime before the service call.
		String dateTime = TextUtils.isEmpty(request.getDateTime()) ? "1970-01-01T00:00:00" : DateTime.getNETDateTime(request.getDateTime());
		// Box code 0 fetches received messages; any other code, OUTBOX included, fetches sent
		// ones.
		if (request.getBoxType() == INBOX)
			messages = ServiceManager.getReceivedUserMessagesFromDate(dateTime, request.getPage(), request.getCount(), request.isAsc());
		else
			messages = ServiceManager.getSentUserMessagesFromDate(dateTime, request.getPage(), request.getCount(), request.isAsc());

		// Only non-empty results are cached, into the inbox or sentbox table to match the fetch.
		if (messages != null && messages.size() > 0) {
			DatabaseManager databaseManager = Global.getDatabaseManager(getActivity().getApplicationContext());
			if (request.getBoxType() == INBOX)
				databaseManager.insertInboxMessages(messages);
			else
				databaseManager.insertSentboxMessages(messages);
		}

		// A null result becomes an empty JSON array rather than an error.
		JSONArray jsonResponse = getJsonArray(convertToMessageResponseList(messages != null ? messages : new ArrayList<Message>(), request.getBoxType()));
		callbackContext.success(jsonResponse);
	}

	private void downloadMessageBody(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					if (args.length() > 0) {
						String arg = args.getString(0);
						DownloadMessageRequest request = JsonHelper.fromJson(arg, DownloadMessageRequest.class);
						downloadMessageBody(callbackContext, request);
					} else {
						sendInsuficientParams(callbackContext);
					}
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	private void downloadMessageBody(CallbackContext callbackContext, DownloadMessageRequest request) throws SoapException, IOException, TokenException, JSONException {
		// Fetches and stores the message first, so the select below reads the freshly stored row.
		MessagingManager.downloadAndInsertMessage(request.getMessageId());

		DatabaseManager databaseManager = Global.getDatabaseManager(getActivity().getApplicationContext());
		// Escape single quotes so the id cannot break out of the SQL string literal.
		String messageId = request.getMessageId();
		String safeMessageId = messageId == null ? null : messageId.replace("'", "''");
		String query = "select * from _Messages where ID_MESSAGE='" + safeMessageId + "'";
		HashMap<String, String>[] resultados = databaseManager.executeSelect(query);

		// Only the first matching row is returned, keyed by column name; when nothing matches, the
		// call still succeeds with an empty payload.
		boolean encontrado = resultados != null && resultados.length > 0;

		if (encontrado) {
			JSONObject jsonResponse = getJsonObject(resultados[0]);
			callbackContext.success(jsonResponse);
		}
		else {
			callbackContext.success();
		}
	}

	private void dispatchPushCommands(final String action, final JSONArray args, final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {
			public void run() {
				try {
					dispatchPushCommands(callbackContext);
				} catch (Exception e) {
					error(callbackContext, action, e);
				}
			}
		});
	}

	private void dispatchPushCommands(CallbackContext callbackContext) {
		// Commands are kept as a string set under pushCommands, so a repeated command is delivered
		// once and the Set contract gives no delivery order.
		Set<String> pushCommands = PreferencesManager.getStringSetPreference(getActivity(), "pushCommands", null);
		if (pushCommands != null && pushCommands.size() > 0) {
			for (String pushCommand : pushCommands) {
				// The detail is built before posting, so each UI-thread lambda captures its own
				// final string.
				final String eventDetail = buildPushEventDetail(pushCommand);
				getActivity().runOnUiThread(
						() -> webView.loadUrl("javascript:cordova.fireDocumentEvent('pushReceived', " + eventDetail + ");")
				);
			}
		}

		// Cleared even when nothing was stored; at this point the events are only queued on the UI
		// thread, not necessarily fired.
		PreferencesManager.removePreference(getActivity(), "pushCommands");
		sendNoResult(callbackContext);
	}

	/**
	 * Wraps one command as {"command": value}. Text that parses as a JSON value, such as {"a":1},
	 * is embedded as that value, and text that fails to parse is embedded as a string. If put
	 * rejects the parsed value, the raw text is quoted instead.
	 */
	private String buildPushEventDetail(String pushCommand) {
		Object command;
		try {
			command = new JSONTokener(pushCommand).nextValue();
		} catch (JSONException e) {
			command = pushCommand;
		}
		try {
			return new JSONObject().put("command", command).toString();
		} catch (JSONException e) {
			return "{\"command\":" + JSONObject.quote(pushCommand) + "}";
		}
	}

	private ArrayList<MessageResponse> convertToMessageResponseList(ArrayList<Message> messages, int boxType) {
		ArrayList<MessageResponse> messageResponses = new ArrayList<>();
		for (Message message : messages) {
			messageResponses.add(convertToMessageResponse(message, boxType));
		}
		return messageResponses;
	}

	private MessageResponse convertToMessageResponse(Message message, int boxType) {
		// Codes other than 1 and 2 fall back to INBOX.
		String boxTypeStr = "INBOX";
		if (boxType == SENTBOX) {
			boxTypeStr = "SENTBOX";
		}
		else if (boxType == OUTBOX) {
			boxTypeStr = "OUTBOX";
		}

		return new MessageResponse(
			String.valueOf(message.getId()),
			String.valueOf(message.getMsgId()),
			String.valueOf(message.getClient()),
			message.getSubject(),
			message.getSource(),
			message.getDestination(),
			message.getTimestamp(),
			boxTypeStr,
			message.getMimeType(),
			String.valueOf(message.getDownloaded()),
			message.getBody(),
			String.valueOf(message.getCategory())
		);
	}


	/**
	 * Builds an object with errorCode and errorMessage; a JSONException is ignored, returning
	 * whatever was put so far.
	 */
	private JSONObject generateError(MessagingError codigo, String descripcion) {
		JSONObject respuesta = new JSONObject();

		try {
			respuesta.put("errorCode", codigo.value);
			respuesta.put("errorMessage", descripcion);
		} catch (JSONException e) {
		}

		return respuesta;
	}

	/**
	 * Numeric codes sent to the web layer in errorCode, from 100 to 106.
	 */
	enum MessagingError {
		MissingUser(100),
		MissingSubject(101),
		MissingBody(102),
		UserNotFound(103),
		UnableToSend(104),
		SentBoxStored(105),
		UsersNotAvailable(106);

		private int value;

		MessagingError(int codigo) {
			this.value = codigo;
		}
	}

	/**
	 * Filled by JsonHelper.fromJson from SendMessage's first argument;
	 * checkIfCorrectSendMessageParams checks all three fields.
	 */
	static class SendMessageParams {
		private String[] to;
		private String subject;
		private String body;

		public SendMessageParams(String[] to, String subject, String body) {
			this.to = to;
			this.subject = subject;
			this.body = body;
		}

		public String[] getTo() {
			return to;
		}

		public void setTo(String[] to) {
			this.to = to;
		}

		public String getSubject() {
			return subject;
		}

		public void setSubject(String subject) {
			this.subject = subject;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}
	}

	/**
	 * Serialized by getJsonObject as the GetPendingMessagesCount reply.
	 */
	static class PendingMessagesCountResponse {
		int count;

		public PendingMessagesCountResponse(int count) {
			this.count = count;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}
	}

	/**
	 * Read from DownloadMessages' first argument; page, count and isAsc go straight to the
	 * service, and boxType uses the INBOX, SENTBOX and OUTBOX codes.
	 */
	static class DownloadMessagesRequest {
		private int boxType;
		private String dateTime;
		private int page;
		private int count;
		private boolean isAsc;

		public int getBoxType() {
			return boxType;
		}

		public String getDateTime() {
			return dateTime;
		}

		public int getPage() {
			return page;
		}

		public int getCount() {
			return count;
		}

		public boolean isAsc() {
			return isAsc;
		}
	}

	/**
	 * Carries the id for DownloadMessageBody, used both for the service download and for the
	 * ID_MESSAGE lookup.
	 */
	static class DownloadMessageRequest {
		private String messageId;

		public String getMessageId() {
			return messageId;
		}
	}

	/**
	 * Serialized names are upper-case keys, ID_MESSAGE among them, the column that
	 * downloadMessageBody filters on. Every numeric value is sent as a string.
	 */
	static class MessageResponse {
		@SerializedName("ID_MESSAGE")
		String id;

		@SerializedName("REF_MSGID")
		String refMsgId;

		@SerializedName("REF_CLIENT")
		String client;

		@SerializedName("SUBJECT")
		String subject;

		@SerializedName("SOURCE")
		String source;

		@SerializedName("DESTINY")
		String destination;

		@SerializedName("TIMESTAMP")
		String timestamp;

		@SerializedName("BOX_TYPE")
		String type;

		@SerializedName("MIME_TYPE")
		String mimeType;

		@SerializedName("DOWNLOADED")
		String downloaded;

		@SerializedName("BODY")
		String body;

		@SerializedName("REF_CATEGORY")
		String category;

		public MessageResponse(String id, String refMsgId, String client, String subject, String source, String destination, String timestamp, String type, String mimeType, String downloaded, String body, String category) {
			this.id = id;
			this.refMsgId = refMsgId;
			this.client = client;
			this.subject = subject;
			this.source = source;
			this.destination = destination;
			this.timestamp = timestamp;
			this.type = type;
			this.mimeType = mimeType;
			this.downloaded = downloaded;
			this.body = body;
			this.category = category;
		}
	}
}
