/*
 * Keeps the local message store in step with the messaging service. Each download method reads
 * what the local database already holds (the last timestamp or the row count), asks ServiceManager
 * for the matching messages and inserts them into the inbox or sentbox tables of the
 * DatabaseManager taken from Global. Sending tries the server first and saves to the local outbox
 * when the network or the call fails, reporting the outcome as an Exception whose message is
 * localized text. Deletion removes a message on the server and then locally.
 */
package com.obrovio.core.managers;

import android.os.Bundle;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.sqliteprovider.connectors.MessagingConnector.BoxType;
import com.obrovio.utils.DateTime;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.ArrayList;

public class MessagingManager {
	
	public static final String ACTION_BOX_UPDATE	= "com.obrovio.core.BOX_UPDATE";
	
	/**
	 * Key under which getTextBundled stores its text in the Bundle.
	 */
	public static final String TEXT_TAG	=		"TEXT";
	public static final String SYNCHRO_TAG	=	"SYNCHRO";
	
	/**
	 * Starting point used when a box has no stored timestamp; the box refresh methods pass it
	 * through DateTime.getNETDateTime before it reaches the service.
	 */
	static final String DEFAULT_DATE = "01/01/1970 00:00:00";
	/**
	 * Page size for every message request; in the newer-message loops a page of exactly this size
	 * means more may follow.
	 */
	static final int NUMBER_PAGE_MESSAGES = 50;
	
	public static final int STORE_MESSAGES_ERROR = 1;
	
	/**
	 * The server deletion runs first, so if ServiceManager.deleteMessage throws, the local row is
	 * kept and the exception reaches the caller. The flag tells the server whether the receiver
	 * side or the sender side is deleting.
	 */
	private static void deleteMessage(Message message, boolean isForReceiverUser) throws Exception{
		String messageId = String.valueOf(message.getId());
		
		/* Delete in server */
		ServiceManager.deleteMessage(messageId, isForReceiverUser);
		
		/* Delete in local database */
		DatabaseManager dbManager = Global.getDatabaseManager();
		dbManager.deleteMessageById(messageId);
	}
		
	/**
	 * A message goes to the inbox list when its destination equals the current user's compound
	 * user, otherwise to the sentbox list. A null or empty source leaves both lists untouched.
	 * Results reach the caller only through non-null lists it passes in.
	 */
	private static void splitMessagesByBoxType(ArrayList<Message> messages, ArrayList<Message> inboxMessages, ArrayList<Message> sentboxMessages) {

		if (messages != null && messages.size() > 0) {
			
			Message message;
			if (inboxMessages == null) {
				inboxMessages = new ArrayList<Message>();
			}
			if (sentboxMessages == null) {
				sentboxMessages = new ArrayList<Message>();
			}
			
			String compoundUser = Global.getCurrentUser().getCompoundUser();			
			for (int i = 0; i < messages.size(); i++) {
				message = messages.get(i);
				if (message.getDestination().equals(compoundUser)) {
					inboxMessages.add(message);
				} else {
					sentboxMessages.add(message);
				}
			}
		}
	}
	// ////////////////////// CATEGORIES MANAGEMENT ////////////////////////////
	public static void downloadAndInsertMessageCategories() throws Exception {
		ArrayList<MessageCategory> categories = ServiceManager.getClientMessageCategories(LanguageManager.getId());
		DatabaseManager databaseManager = Global.getDatabaseManager();
		databaseManager.insertMessageCategories(categories);
	}

	// ////////////////////// SEEN MANAGEMENT ///////////////////////
	public static int getMessagesCount(BoxType boxType){
		DatabaseManager manager = Global.getDatabaseManager(Global._Context); 
		return manager.getMessagesCountByBoxType(boxType);
	}
	
	public static Bundle getTextBundled(String text){
		Bundle extras = new Bundle();
		extras.putString(TEXT_TAG, text);
		return extras;
	}
	/**
	 * Any code other than STORE_MESSAGES_ERROR, including zero, gets the default text.
	 */
	public static String getErrorMessage(int error){
		switch (error) {
		case STORE_MESSAGES_ERROR:
			return LanguageManager.getText("StoreMessagesError");
		default:
			return LanguageManager.getText("DefaultMessagesError");
		}
	}

	// //////////////// INBOX REFRESH METHODS ///////////
	public static int downloadAndInsertNewerInboxMessages() throws Exception{
		DatabaseManager dbManager = Global.getDatabaseManager();
		String lastTimestamp = dbManager.getLastMessageTimestampByBoxType(BoxType.INBOX);
		boolean isOlderDate = true;
		
		if(lastTimestamp.equals("")){
			lastTimestamp = DEFAULT_DATE;
			isOlderDate = false;
		}
		
		String lastDate = DateTime.getNETDateTime(lastTimestamp);
		ArrayList<Message> messagesDownloaded = new ArrayList<Message>();
		
		if(isOlderDate){
			ArrayList<Message> pageMessages;
			int pageNumber = 0;
			// Example: 120 new messages arrive as pages 0, 1 and 2 holding 50, 50 and 20 messages,
			// and the short third page ends the loop. With exactly 100 new messages, a fourth call
			// returns nothing and the loop stops.
			do{
				pageMessages = ServiceManager.getReceivedUserMessagesFromDate(lastDate, pageNumber, NUMBER_PAGE_MESSAGES, isOlderDate);
				if(pageMessages != null && pageMessages.size() > 0){
					messagesDownloaded.addAll(pageMessages);
				}
				pageNumber++;
			}
			while(pageMessages != null && pageMessages.size() == NUMBER_PAGE_MESSAGES);				
		}else{
			messagesDownloaded = ServiceManager.getReceivedUserMessagesFromDate(lastDate, 0, NUMBER_PAGE_MESSAGES, isOlderDate);
		}
		
		if(messagesDownloaded != null && messagesDownloaded.size() > 0){
			dbManager.insertInboxMessages(messagesDownloaded);
			return messagesDownloaded.size();
		}
		return 0;
	}
	/**
	 * The page index is the stored inbox count divided by 50, rounded down. For example, 120
	 * stored messages give 2, and that value is the second argument of the request from
	 * DEFAULT_DATE. Returns the number inserted, or 0.
	 */
	public static int downloadAndInsertOlderInboxMessages() throws Exception{
		DatabaseManager dbManager = Global.getDatabaseManager();		
		int pageNumber = (dbManager.getMessagesCountByBoxType(BoxType.INBOX))/NUMBER_PAGE_MESSAGES;	
		ArrayList<Message> messagesDownloaded = ServiceManager.getReceivedUserMessagesFromDate(DateTime.getNETDateTime(DEFAULT_DATE), pageNumber, NUMBER_PAGE_MESSAGES, false);		
		if(messagesDownloaded != null && messagesDownloaded.size() > 0){
			dbManager.insertInboxMessages(messagesDownloaded);
			return messagesDownloaded.size();
		}
		return 0;
	}

	// //////////////// SENTBOX REFRESH METHODS ///////////
	public static int downloadAndInsertNewerSentboxMessages() throws Exception{
		DatabaseManager dbManager = Global.getDatabaseManager();
		String lastTimestamp = dbManager.getLastMessageTimestampByBoxType(BoxType.SENTBOX);
		boolean isOlderDate = true;
		
		if(lastTimestamp.equals("")){
			lastTimestamp = DEFAULT_DATE;
			isOlderDate = false;
		}
		
		String lastDate = DateTime.getNETDateTime(lastTimestamp);
		ArrayList<Message> messagesDownloaded = new ArrayList<Message>();
		
		if(isOlderDate){
			ArrayList<Message> pageMessages;
			int pageNumber = 0;
			do{
				pageMessages = ServiceManager.getSentUserMessagesFromDate(lastDate, pageNumber, NUMBER_PAGE_MESSAGES, isOlderDate);
				if(pageMessages != null && pageMessages.size() > 0){
					messagesDownloaded.addAll(pageMessages);
				}
				pageNumber++;
			}
			while(pageMessages != null && pageMessages.size() == NUMBER_PAGE_MESSAGES);				
		}else{
			messagesDownloaded = ServiceManager.getSentUserMessagesFromDate(lastDate, 0, NUMBER_PAGE_MESSAGES, isOlderDate);
		}
		
		if(messagesDownloaded != null && messagesDownloaded.size() > 0){
			dbManager.insertSentboxMessages(messagesDownloaded);
			return messagesDownloaded.size();
		}
		return 0;
	}
	/**
	 * Sentbox counterpart of downloadAndInsertOlderInboxMessages; the page index comes from the
	 * sentbox row count.
	 */
	public static int downloadAndInsertOlderSentboxMessages() throws Exception{
		DatabaseManager dbManager = Global.getDatabaseManager();
		int pageNumber = (dbManager.getMessagesCountByBoxType(BoxType.SENTBOX))/NUMBER_PAGE_MESSAGES;	
		ArrayList<Message> messagesDownloaded = ServiceManager.getSentUserMessagesFromDate(DateTime.getNETDateTime(DEFAULT_DATE), pageNumber, NUMBER_PAGE_MESSAGES, false);		
		if(messagesDownloaded != null && messagesDownloaded.size() > 0){
			dbManager.insertSentboxMessages(messagesDownloaded);
			return messagesDownloaded.size();
		}
		return 0;
	}

	// ///////////////// AFTER LOGIN METHODS //////////
	public static void downloadAndInsertLastMessages() throws Exception{
		DatabaseManager dbManager = Global.getDatabaseManager();
		String lastTimestamp = dbManager.getLastMessageTimestamp();
		
		if(lastTimestamp.equals("")){
			lastTimestamp = DEFAULT_DATE;
		}
		
		ArrayList<Message> messagesDownloaded = ServiceManager.getLastUserMessages(lastTimestamp);
		ArrayList<Message> inboxMessages = new ArrayList<Message>();
		ArrayList<Message> sentboxMessages = new ArrayList<Message>();
		splitMessagesByBoxType(messagesDownloaded, inboxMessages, sentboxMessages);
		if(inboxMessages.size() > 0){
			dbManager.insertInboxMessages(inboxMessages);
		}
		if(sentboxMessages.size() > 0){
			dbManager.insertSentboxMessages(sentboxMessages);
		}
	}
	
	// ///////////////// SENDER METHODS //////////////
	public static void sendMessage(Message message, BoxType boxType) throws Exception{
		DatabaseManager dbManager = Global.getDatabaseManager();
		Message downloadedMessage;
		if(NetworkManager.isNetworkAvailable(Global._Context)){
			try{
				ServiceManager.sendMessage(message);
				// After a successful send, the server copy is fetched so the sentbox stores the
				// server's version. If that fetch fails, the local object is stored instead and
				// only a warning is logged.
				try{
					downloadedMessage = ServiceManager.getMessageById(String.valueOf(message.getId()));
				}catch(Exception e){
					downloadedMessage = message;
					AMPLogManager.warn("Mensajería - Envío de mensaje (descarga): " + e.getMessage());
				}
				downloadedMessage.setDownloaded(true);
				dbManager.insertSentboxMessage(downloadedMessage);
			}catch(Exception e){
				AMPLogManager.warn("Mensajería - Envío de mensaje: " + e.getMessage());				
				if(boxType == BoxType.INBOX){		
					dbManager.insertOutboxMessage(message);
					throw new Exception(LanguageManager.getText("CannotSendMessage") + ". " + LanguageManager.getText("OutboxMessageStore"));
				}else{
					throw new Exception(LanguageManager.getText("CannotSendMessage"));
				}
			}
		}else{
			if(boxType == BoxType.INBOX){						
				dbManager.insertOutboxMessage(message);
				throw new Exception(LanguageManager.getText("NoInternetConnection") + ". " + LanguageManager.getText("OutboxMessageStore"));
			}else{
				throw new Exception(LanguageManager.getText("NoInternetConnection") + ". " + LanguageManager.getText("CannotSendMessage"));
			}
		}
	}
	
	// ///////////////// DELETE MESSAGE METHODS //////
	public static void deleteReceiverMessage(Message message) throws Exception{
		deleteMessage(message, true);
	}	
	public static void deleteSenderMessage(Message message) throws Exception{
		deleteMessage(message, false);
	}

	// DOWNLOAD ONE MESSAGE METHODS
	public static Message downloadAndInsertMessage(String id) throws SoapException, IOException, TokenException {
		Message message = ServiceManager.getMessageById(String.valueOf(id));
		message.setDownloaded(true);

		if(message.getBody() == null){
			message.setBody("");
		}

		DatabaseManager dbManager = Global.getDatabaseManager();
		try{
			dbManager.updateMessage(String.valueOf(id), message);
		}catch (Exception e){
			// Local update failures are ignored; the downloaded message is still returned
		}

		return message;
	}
}
