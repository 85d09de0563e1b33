/*
 * Stores messages and message categories in two SQLite tables through the mDb handle inherited
 * from BaseConnector. init creates both tables if they are absent, and the data methods require
 * mDb to be open, throwing SQLException "databaseClosed" otherwise. Rows are read back by column
 * position, so the column order in the CREATE statements of Queries must match the read order in
 * getMessageFromCursor and getMessageCategoryFromCursor. Paged, filtered and counting reads take
 * their SQL from the nested Queries class and bind the box type or category as arguments. The
 * batch inserts wrap the single-row inserts in one transaction.
 */
package com.obrovio.sqliteprovider.connectors;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;

import java.util.ArrayList;

import org.sqlite.database.SQLException;

public class MessagingConnector extends BaseConnector {
	
	/**
	 * The paged query builders in Queries spell _Messages literally rather than using this
	 * constant, so a rename must be made in both places.
	 */
	public static final String MESSAGES_TABLE = "_Messages";
	public static final String MESSAGE_CATEGORIES_TABLE = "_MessageCategories";
	
	/**
	 * Stored in BOX_TYPE as the constant's text, and matched exactly by the box queries, so
	 * renaming a constant leaves existing rows unmatched.
	 */
	public enum BoxType{
		INBOX, OUTBOX, SENTBOX;
	}
	
	public MessagingConnector(String name) {
		super(name);
	}

	/**
	 * Calls open with the key, runs the idempotent CREATE TABLE IF NOT EXISTS statements, then
	 * calls close, so a caller must open again before using the data methods.
	 */
	public void init(String key) {
		open(key);
		createTables();
		close();
	}
	
	/**
	 * Inserts only when check finds no row with this ID_MESSAGE; a duplicate is skipped without
	 * error and without updating the stored row.
	 */
	public void insertMessage(Message message, BoxType boxType) throws SQLException {
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		if(!check(MESSAGES_TABLE, "ID_MESSAGE=?", new String[]{String.valueOf(message.getId())})){
			ContentValues values = new ContentValues();
			values.put("ID_MESSAGE", message.getId());
			values.put("SOURCE", message.getSource());
			values.put("DESTINY", message.getDestination());
			values.put("SUBJECT", message.getSubject());
			values.put("BODY", message.getBody());
			values.put("TIMESTAMP", message.getTimestamp());
			// A null type throws NullPointerException here, before anything is written.
			values.put("TYPE", message.getType().toString());
			values.put("MIME_TYPE", message.getMimeType());
			// Stored as the text "true" or "false"; the not-downloaded count compares against the
			// literal 'false', so the two must stay in step.
			values.put("DOWNLOADED", String.valueOf(message.getDownloaded()));
			// The box is written only on insert; updateMessage leaves BOX_TYPE alone and only
			// updateMessageBoxType changes it.
			values.put("BOX_TYPE", boxType.toString());
			values.put("REF_CLIENT", message.getClient());
			values.put("REF_MSGID", message.getMsgId());
			values.put("REF_CATEGORY", message.getCategory());
			// insertOrThrow raises SQLException when a NOT NULL column such as SOURCE, DESTINY,
			// TIMESTAMP, TYPE, MIME_TYPE, REF_CLIENT or REF_CATEGORY gets null.
			mDb.insertOrThrow(MESSAGES_TABLE, null, values);
		}
	}
	
	/**
	 * Either all messages go in or none: if any insert throws, setTransactionSuccessful is skipped
	 * and endTransaction rolls the whole batch back. A null or empty list does nothing.
	 */
	public void insertMessages(ArrayList<Message> messages, BoxType boxType) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		if(messages!=null && messages.size() > 0){
			mDb.beginTransaction();
			try {
				for(Message message: messages){
					insertMessage(message, boxType);
				}
				mDb.setTransactionSuccessful();
			} catch (SQLException e) {
				throw(e);
			} finally{
				mDb.endTransaction();
			}
		}
	}
	
	/**
	 * Rewrites every column except BOX_TYPE on rows whose ID_MESSAGE equals idMessage. Because
	 * ID_MESSAGE is rewritten from message.getId(), a differing id moves the row to a new id; no
	 * matching row is not an error.
	 */
	public void updateMessage(String idMessage, Message message) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		ContentValues values = new ContentValues();
		values.put("ID_MESSAGE", message.getId());
		values.put("SOURCE", message.getSource());
		values.put("DESTINY", message.getDestination());
		values.put("SUBJECT", message.getSubject());
		values.put("BODY", message.getBody());
		values.put("TIMESTAMP", message.getTimestamp());
		values.put("TYPE", message.getType().toString());
		values.put("MIME_TYPE", message.getMimeType());
		values.put("DOWNLOADED", String.valueOf(message.getDownloaded()));
		values.put("REF_CLIENT", message.getClient());
		values.put("REF_MSGID", message.getMsgId());
		values.put("REF_CATEGORY", message.getCategory());
		mDb.update(MESSAGES_TABLE, values, "ID_MESSAGE=?", new String[]{idMessage});
	}
	
	public void updateMessageBoxType(String idMessage, BoxType boxType) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		ContentValues values = new ContentValues();
		values.put("BOX_TYPE", boxType.toString());
		mDb.update(MESSAGES_TABLE, values, "ID_MESSAGE=?", new String[]{idMessage});
	}
	
	/**
	 * Removes every message in every box.
	 */
	public void deleteMessages() throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		mDb.delete(MESSAGES_TABLE, null, null);
	}
	
	/**
	 * Returns how many rows were removed, 0 when the id is unknown.
	 */
	public int deleteMessageById(String id) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		return mDb.delete(MESSAGES_TABLE, "ID_MESSAGE=?", new String[]{id});
	}
	
	/**
	 * Returns null, not an empty list, when the box has no rows; no ORDER BY is given, so row
	 * order is not defined.
	 */
	public ArrayList<Message> getMessagesByBoxType(BoxType boxType) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		ArrayList<Message> messages = null;
		Cursor cursor = mDb.query(MESSAGES_TABLE, null, "BOX_TYPE=?", new String[]{boxType.toString()}, null, null, null);
		if(cursor.moveToFirst()) messages = getMessagesFormCursor(cursor);
		cursor.close();
		return messages;
	}

	/**
	 * Skips offet rows and returns at most range rows, newest first. An exhausted page gives null,
	 * which callers can use to stop paging.
	 */
	public ArrayList<Message> getMessagesByRange(BoxType boxType, int offet, int range) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		ArrayList<Message> messages = null;
		String query = Queries.getMessagesByRange(offet, range);
		Cursor cursor = mDb.rawQuery(query, new String[]{boxType.toString()});
		if(cursor.moveToFirst()) messages = getMessagesFormCursor(cursor);
		cursor.close();
		return messages;
	}

	/**
	 * A null filter or one with blank subject, destination and source gives the same rows as
	 * getMessagesByRange.
	 */
	public ArrayList<Message> getMessagesByRangeFiltered(BoxType boxType, int offet, int range, Message filter) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		ArrayList<Message> messages = null;
		String query = Queries.getMessagesByRangeFiltered(offet, range, filter);
		Cursor cursor = mDb.rawQuery(query, new String[]{boxType.toString()});
		if(cursor.moveToFirst()) messages = getMessagesFormCursor(cursor);
		cursor.close();
		return messages;
	}

	/**
	 * REF_CATEGORY is TEXT, so the id is bound as its decimal string and must match what
	 * insertMessage stored.
	 */
	public ArrayList<Message> getMessagesByCategory(long idCategory) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		ArrayList<Message> messages = null;
		Cursor cursor = mDb.query(MESSAGES_TABLE, null, "REF_CATEGORY=?", new String[]{String.valueOf(idCategory)}, null, null, null);
		if(cursor.moveToFirst()) messages = getMessagesFormCursor(cursor);
		cursor.close();
		return messages;
	}

	public ArrayList<Message> getMessagesByCategoryRange(long idCategory, int offet, int range) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		ArrayList<Message> messages = null;
		String query = Queries.getMessagesByCategoryRange(offet, range);
		Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(idCategory)});
		if(cursor.moveToFirst()) messages = getMessagesFormCursor(cursor);
		cursor.close();
		return messages;
	}

	public ArrayList<Message> getMessagesByCategoryRangeFiltered(long idCategory, int offet, int range, Message filter) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		ArrayList<Message> messages = null;
		String query = Queries.getMessagesByCategoryRangeFiltered(offet, range, filter);
		Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(idCategory)});
		if(cursor.moveToFirst()) messages = getMessagesFormCursor(cursor);
		cursor.close();
		return messages;
	}

	public ArrayList<Message> getMessagesByCategoryAndBoxTypeRangeFiltered(long idCategory, BoxType boxType, int offet, int range, Message filter) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		ArrayList<Message> messages = null;
		String query = Queries.getMessagesByCategoryAndBoxTypeRangeFiltered(offet, range, filter);
		// Argument order must follow the placeholders in the SQL: REF_CATEGORY first, then
		// BOX_TYPE. name() equals toString() for this enum.
		Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(idCategory), boxType.name()});
		if(cursor.moveToFirst()) messages = getMessagesFormCursor(cursor);
		cursor.close();
		return messages;
	}
	
	/**
	 * Returns null when absent; with several rows sharing the id, only the first is returned.
	 */
	public Message getMessageById(String id) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		Message message = null;
		Cursor cursor = mDb.query(MESSAGES_TABLE, null, "ID_MESSAGE=?", new String[]{id}, null, null, null);
		if(cursor.moveToFirst()) message = getMessageFromCursor(cursor);
		cursor.close();
		return message;
	}
	
	/**
	 * The SQL text does not depend on boxType; the box is bound to the placeholder here. An empty
	 * box returns 0.
	 */
	public int getMessagesCountByBoxType(BoxType boxType) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		int quantity = 0;
		String query = Queries.getMessagesCountByBoxType(boxType);
		Cursor cursor = mDb.rawQuery(query, new String[]{boxType.toString()});
		if(cursor.moveToFirst()) quantity = cursor.getInt(0);
		cursor.close();
		return quantity;
	}

	public int getMessagesCountByCategory(long categoryId) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		int quantity = 0;
		String query = Queries.getMessagesCountByCategory();
		Cursor cursor = mDb.rawQuery(query, new String[]{String.valueOf(categoryId)});
		if(cursor.moveToFirst()) quantity = cursor.getInt(0);
		cursor.close();
		return quantity;
	}

	public int getNotDownloadedMessagesCountByBoxType(BoxType boxType) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		int quantity = 0;
		String query = Queries.getNotDownloadedMessagesCountByBoxType();
		Cursor cursor = mDb.rawQuery(query, new String[]{boxType.toString()});
		if(cursor.moveToFirst()) quantity = cursor.getInt(0);
		cursor.close();
		return quantity;
	}
	
	/**
	 * Returns the TIMESTAMP text of the newest message by the day-first ordering in Queries, or ""
	 * when the table is empty.
	 */
	public String getLastMessageTimestamp() throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		String timestamp = "";
		Cursor cursor = mDb.rawQuery(Queries.getLastMessageTimestamp(), null);
		if(cursor.moveToFirst()) timestamp = cursor.getString(0);
		cursor.close();
		return timestamp;
	}
	
	public String getLastMessageTimestampByBoxType(BoxType boxType) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		String timestamp = "";
		Cursor cursor = mDb.rawQuery(Queries.getLastMessageTimestampByBoxType(), new String[]{boxType.toString()});
		if(cursor.moveToFirst()) timestamp = cursor.getString(0);
		cursor.close();
		return timestamp;
	}
	
	// Message Categories
	
	public void insertMessageCategory(MessageCategory messageCategory) throws SQLException {
		// Unlike insertMessage, an existing category is overwritten: check decides between insert
		// and update on the same id.
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		boolean exists = false;
		if(check(MESSAGE_CATEGORIES_TABLE, "ID_MESSAGE_CATEGORY=?", new String[]{String.valueOf(messageCategory.getIdMessageCategory())})) exists = true;
		ContentValues values = new ContentValues();
		// The id is stored as text and read back with Long.parseLong, so it stays numeric.
		values.put("ID_MESSAGE_CATEGORY", String.valueOf(messageCategory.getIdMessageCategory()));
		values.put("COLOR", messageCategory.getColor());
		values.put("NAME", messageCategory.getName());
		// The parent id is written via String.valueOf, so it is never null and parses back in
		// getMessageCategoryFromCursor.
		values.put("REF_PARENT_CATEGORY", String.valueOf(messageCategory.getParentCategory()));
		if(!exists)	mDb.insertOrThrow(MESSAGE_CATEGORIES_TABLE, null, values);
		else mDb.update(MESSAGE_CATEGORIES_TABLE, values, "ID_MESSAGE_CATEGORY=?", new String[]{String.valueOf(messageCategory.getIdMessageCategory())});
	}
	
	/**
	 * Same all-or-nothing transaction as insertMessages; a null or empty list does nothing.
	 */
	public void insertMessageCategories(ArrayList<MessageCategory> messagesCategories) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		if(messagesCategories!=null && messagesCategories.size() > 0){
			mDb.beginTransaction();
			try {
				for(MessageCategory messageCategory: messagesCategories){
					insertMessageCategory(messageCategory);
				}
				mDb.setTransactionSuccessful();
			} catch (SQLException e) {
				throw(e);
			} finally{
				mDb.endTransaction();
			}
		}
	}	
	
	public void deleteMessageCategories() throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		mDb.delete(MESSAGE_CATEGORIES_TABLE, null, null);
	}
	
	/**
	 * Returns null rather than an empty list when no categories are stored.
	 */
	public ArrayList<MessageCategory> getMessageCategories() throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		ArrayList<MessageCategory> messageCategories = null;
		Cursor cursor = mDb.query(MESSAGE_CATEGORIES_TABLE, null, null, null, null, null, null);
		if(cursor.moveToFirst()) messageCategories = getMessageCategoriesFormCursor(cursor);
		cursor.close();
		return messageCategories;
	}
	
	public MessageCategory getMessageCategoryById(long id) throws SQLException{
		if(mDb==null || !mDb.isOpen()) throw new SQLException("databaseClosed");
		MessageCategory projectCategory = null;
		Cursor cursor = mDb.query(MESSAGE_CATEGORIES_TABLE, null, "ID_MESSAGE_CATEGORY=?", new String[]{String.valueOf(id)}, null, null, null);
		if(cursor.moveToFirst()) projectCategory = getMessageCategoryFromCursor(cursor);
		cursor.close();
		return projectCategory;
	}	
	
	/**
	 * Precondition: the caller already moved the cursor to its first row. The do-while reads the
	 * current row before advancing, so an empty cursor must not reach here.
	 */
	private ArrayList<Message> getMessagesFormCursor(Cursor cursor){
		ArrayList<Message> messages = new ArrayList<Message>();
		do {
			Message message = getMessageFromCursor(cursor);
			messages.add(message);
		} while (cursor.moveToNext());
		return messages;
	}
	
	/**
	 * Reads by position assuming SELECT * returns the CREATE order: 0 ID_MESSAGE, 1 SOURCE, 2
	 * DESTINY, 3 SUBJECT, 4 BODY, 5 TIMESTAMP, 6 TYPE, 7 MIME_TYPE, 8 DOWNLOADED, 9 BOX_TYPE, 10
	 * REF_CLIENT, 11 REF_MSGID, 12 REF_CATEGORY. Id columns go through getLong with -1 as second
	 * argument.
	 */
	private Message getMessageFromCursor(Cursor cursor){
		int i=0;
		Message message = new Message();
		message.setId(getLong(cursor.getString(i++), -1));
		message.setSource(cursor.getString(i++));
		message.setDestination(cursor.getString(i++));
		message.setSubject(cursor.getString(i++));
		message.setBody(cursor.getString(i++));
		message.setTimestamp(cursor.getString(i++));
		message.setType(cursor.getString(i++));
		message.setMimeType(cursor.getString(i++));
		message.setDownloaded(getBoolean(cursor.getString(i++)));
		// Index 9 is skipped, so REF_CLIENT is read at 10; a Message carries no box field.
		i++;//Box Type
		message.setClient(getLong(cursor.getString(i++), -1));
		message.setMsgId(getLong(cursor.getString(i++), -1));
		message.setCategory(getLong(cursor.getString(i++), -1));
		return message;
	}
	
	private ArrayList<MessageCategory> getMessageCategoriesFormCursor(Cursor cursor){
		ArrayList<MessageCategory> messageCategories = new ArrayList<MessageCategory>();
		do {
			MessageCategory messageCategory = getMessageCategoryFromCursor(cursor);
			messageCategories.add(messageCategory);
		} while (cursor.moveToNext());
		return messageCategories;
	}
	
	private MessageCategory getMessageCategoryFromCursor(Cursor cursor){
		int i=0;
		MessageCategory messageCategory = new MessageCategory();
		// Long.parseLong throws NumberFormatException when the stored id or parent id text is not
		// a number.
		messageCategory.setIdMessageCaterory(Long.parseLong(cursor.getString(i++)));
		messageCategory.setColor(cursor.getString(i++));
		messageCategory.setName(cursor.getString(i++));
		messageCategory.setParentCategory(Long.parseLong(cursor.getString(i++)));
		return messageCategory;
	}
	
	/**
	 * Both statements use IF NOT EXISTS, so repeating init is harmless, but an existing table with
	 * another layout is left as it is.
	 */
	private void createTables(){
		createMessagesTable();
		createMessageCategoriesTable();
	}

	private void createMessagesTable(){
		// Does nothing when the database is closed, unlike the data methods, which throw.
		if(mDb!=null && mDb.isOpen()){
			mDb.execSQL(Queries.createMessages());
		}
	}
	
	public void createMessageCategoriesTable(){
		if(mDb!=null && mDb.isOpen()){
			mDb.execSQL(Queries.createMessageCategoriesTable());
		}
	}
	
	/**
	 * Builds SQL text. Box type and category are left as ? placeholders bound by the caller;
	 * offset, limit and filter text are written directly into the string.
	 */
	static class Queries{
		
		/**
		 * The ORDER BY rebuilds a sortable number from a timestamp laid out as DD?MM?YYYY
		 * HH?MM?SS: substr(7,4) year, (4,2) month, (1,2) day, (12,2) hour, (15,2) minute, (18,2)
		 * second, joined to YYYYMMDDhhmmss, so numeric order is time order. Timestamps of another
		 * shape sort wrongly. LIMIT offet,range skips offet rows: offet 20, range 10 returns rows
		 * 21 to 30.
		 */
		public static String getMessagesByRange(int offet, int range){
			StringBuilder query = new StringBuilder()
					.append("SELECT * FROM _Messages WHERE BOX_TYPE=?")
					.append(" ORDER BY CAST(substr(TIMESTAMP,7, 4)||substr(TIMESTAMP,4, 2)||substr(TIMESTAMP,1, 2)||")
					.append("substr(TIMESTAMP,12, 2)||substr(TIMESTAMP,15, 2)||substr(TIMESTAMP,18, 2) AS DECIMAL) DESC")
					.append(" LIMIT ").append(offet).append(",").append(range);
			
			return query.toString();
		}

		public static String getMessagesByRangeFiltered(int offet, int range, Message filter){
			
			// Each non-blank field of the filter adds a substring match, joined by OR, so a row
			// matching any one field passes.
			StringBuilder filterBuilder = new StringBuilder();
			
			if(filter != null){
				// Single quotes are doubled so the text stays inside the SQL string literal: a
				// subject it's becomes SUBJECT LIKE '%it''s%'. Percent and underscore in the text
				// still act as LIKE wildcards.
				if(!TextUtils.isEmpty(filter.getSubject())) filterBuilder.append("SUBJECT LIKE '%" + filter.getSubject().replace("'", "''") + "%'");
				if(!TextUtils.isEmpty(filter.getDestination())){ 
					if(filterBuilder.length() > 0) filterBuilder.append(" OR ");
					filterBuilder.append("DESTINY LIKE '%" + filter.getDestination().replace("'", "''") + "%'");
				}
				if(!TextUtils.isEmpty(filter.getSource())){
					if(filterBuilder.length() > 0) filterBuilder.append(" OR ");
					filterBuilder.append("SOURCE LIKE '%" + filter.getSource().replace("'", "''") + "%'");
				}
			}
			
			if(filterBuilder.length() > 0){
				// The parentheses keep the ORs under the box condition; without them BOX_TYPE=?
				// AND A OR B would return B rows from every box.
				filterBuilder.insert(0, " AND (");
				filterBuilder.append(")");
			}
			
			StringBuilder query = new StringBuilder()
					.append("SELECT * FROM _Messages WHERE BOX_TYPE=?")
					.append(filterBuilder.toString())
					.append(" ORDER BY CAST(substr(TIMESTAMP,7, 4)||substr(TIMESTAMP,4, 2)||substr(TIMESTAMP,1, 2)||")
					.append("substr(TIMESTAMP,12, 2)||substr(TIMESTAMP,15, 2)||substr(TIMESTAMP,18, 2) AS DECIMAL) DESC")
					.append(" LIMIT ").append(offet).append(",").append(range);
			
			return query.toString();
		}

		public static String getMessagesByCategoryRange(int offet, int range){
			StringBuilder query = new StringBuilder()
					.append("SELECT * FROM _Messages WHERE REF_CATEGORY=?")
					.append(" ORDER BY CAST(substr(TIMESTAMP,7, 4)||substr(TIMESTAMP,4, 2)||substr(TIMESTAMP,1, 2)||")
					.append("substr(TIMESTAMP,12, 2)||substr(TIMESTAMP,15, 2)||substr(TIMESTAMP,18, 2) AS DECIMAL) DESC")
					.append(" LIMIT ").append(offet).append(",").append(range);
			
			return query.toString();
		}

		/**
		 * Same filter building as getMessagesByRangeFiltered, but the fixed condition is
		 * REF_CATEGORY=?.
		 */
		public static String getMessagesByCategoryRangeFiltered(int offet, int range, Message filter){
			
			StringBuilder filterBuilder = new StringBuilder();
			
			if(filter != null){
				if(!TextUtils.isEmpty(filter.getSubject())) filterBuilder.append("SUBJECT LIKE '%" + filter.getSubject().replace("'", "''") + "%'");
				if(!TextUtils.isEmpty(filter.getDestination())){ 
					if(filterBuilder.length() > 0) filterBuilder.append(" OR ");
					filterBuilder.append("DESTINY LIKE '%" + filter.getDestination().replace("'", "''") + "%'");
				}
				if(!TextUtils.isEmpty(filter.getSource())){
					if(filterBuilder.length() > 0) filterBuilder.append(" OR ");
					filterBuilder.append("SOURCE LIKE '%" + filter.getSource().replace("'", "''") + "%'");
				}
			}
			
			if(filterBuilder.length() > 0){
				filterBuilder.insert(0, " AND (");
				filterBuilder.append(")");
			}
			
			StringBuilder query = new StringBuilder()
					.append("SELECT * FROM _Messages WHERE REF_CATEGORY=?")
					.append(filterBuilder.toString())
					.append(" ORDER BY CAST(substr(TIMESTAMP,7, 4)||substr(TIMESTAMP,4, 2)||substr(TIMESTAMP,1, 2)||")
					.append("substr(TIMESTAMP,12, 2)||substr(TIMESTAMP,15, 2)||substr(TIMESTAMP,18, 2) AS DECIMAL) DESC")
					.append(" LIMIT ").append(offet).append(",").append(range);
			
			return query.toString();
		}

		/**
		 * Same filter building, with both REF_CATEGORY=? and BOX_TYPE=? ahead of the OR group, so
		 * the caller binds two arguments in that order.
		 */
		public static String getMessagesByCategoryAndBoxTypeRangeFiltered(int offet, int range, Message filter){
			
			StringBuilder filterBuilder = new StringBuilder();
			
			if(filter != null){
				if(!TextUtils.isEmpty(filter.getSubject())) filterBuilder.append("SUBJECT LIKE '%" + filter.getSubject().replace("'", "''") + "%'");
				if(!TextUtils.isEmpty(filter.getDestination())){ 
					if(filterBuilder.length() > 0) filterBuilder.append(" OR ");
					filterBuilder.append("DESTINY LIKE '%" + filter.getDestination().replace("'", "''") + "%'");
				}
				if(!TextUtils.isEmpty(filter.getSource())){
					if(filterBuilder.length() > 0) filterBuilder.append(" OR ");
					filterBuilder.append("SOURCE LIKE '%" + filter.getSource().replace("'", "''") + "%'");
				}
			}
			
			if(filterBuilder.length() > 0){
				filterBuilder.insert(0, " AND (");
				filterBuilder.append(")");
			}
			
			StringBuilder query = new StringBuilder()
					.append("SELECT * FROM _Messages WHERE REF_CATEGORY=? AND BOX_TYPE=?")
					.append(filterBuilder.toString())
					.append(" ORDER BY CAST(substr(TIMESTAMP,7, 4)||substr(TIMESTAMP,4, 2)||substr(TIMESTAMP,1, 2)||")
					.append("substr(TIMESTAMP,12, 2)||substr(TIMESTAMP,15, 2)||substr(TIMESTAMP,18, 2) AS DECIMAL) DESC")
					.append(" LIMIT ").append(offet).append(",").append(range);
			
			return query.toString();
		}
		
		/**
		 * Every column is TEXT NOT NULL and there is no primary key, so id uniqueness depends only
		 * on the check in insertMessageCategory.
		 */
		public static String createMessageCategoriesTable(){
			StringBuilder command = new StringBuilder()
			.append("CREATE TABLE IF NOT EXISTS [").append(MESSAGE_CATEGORIES_TABLE).append("] (")
			.append("[").append("ID_MESSAGE_CATEGORY").append("] TEXT NOT NULL,")			
			.append("[").append("COLOR").append("] TEXT NOT NULL,")			
			.append("[").append("NAME").append("] TEXT NOT NULL,")			
			.append("[").append("REF_PARENT_CATEGORY").append("] TEXT NOT NULL")			
			.append(")");
			return command.toString();
		}
		
		/**
		 * The column order here is the order getMessageFromCursor reads by index. SUBJECT, BODY
		 * and REF_MSGID may be null; no constraint makes ID_MESSAGE unique, only the check in
		 * insertMessage.
		 */
		public static String createMessages(){
			StringBuilder command = new StringBuilder()
			.append("CREATE TABLE IF NOT EXISTS [").append(MESSAGES_TABLE).append("] (")
			.append("[").append("ID_MESSAGE").append("] TEXT  NOT NULL,")			
			.append("[").append("SOURCE").append("] TEXT NOT NULL,")			
			.append("[").append("DESTINY").append("] TEXT NOT NULL,")			
			.append("[").append("SUBJECT").append("] TEXT NULL,")			
			.append("[").append("BODY").append("] TEXT NULL,")			
			.append("[").append("TIMESTAMP").append("] TEXT NOT NULL,")			
			.append("[").append("TYPE").append("] TEXT NOT NULL,")			
			.append("[").append("MIME_TYPE").append("] TEXT NOT NULL,")		
			.append("[").append("DOWNLOADED").append("] TEXT DEFAULT 'false' NOT NULL,")	
			.append("[").append("BOX_TYPE").append("] TEXT NOT NULL,")	
			.append("[").append("REF_CLIENT").append("] TEXT NOT NULL,")	
			.append("[").append("REF_MSGID").append("] TEXT DEFAULT NULL,")	
			.append("[").append("REF_CATEGORY").append("] TEXT NOT NULL")	
			.append(")");
			return command.toString();
		}
		
		/**
		 * Same time ordering as the paged queries, limited to the single newest row.
		 */
		public static String getLastMessageTimestamp(){
			StringBuilder querySb = new StringBuilder()
			.append("SELECT TIMESTAMP FROM ").append(MESSAGES_TABLE)
			.append(" ORDER BY CAST(substr(TIMESTAMP,7, 4)||substr(TIMESTAMP,4, 2)||substr(TIMESTAMP,1, 2)||")
			.append("substr(TIMESTAMP,12, 2)||substr(TIMESTAMP,15, 2)||substr(TIMESTAMP,18, 2) AS DECIMAL) DESC")
			.append(" LIMIT 1");
			return querySb.toString();
		}
		
		public static String getLastMessageTimestampByBoxType(){
			StringBuilder querySb = new StringBuilder()
			.append("SELECT TIMESTAMP FROM ").append(MESSAGES_TABLE).append(" WHERE BOX_TYPE=?")
			.append(" ORDER BY CAST(substr(TIMESTAMP,7, 4)||substr(TIMESTAMP,4, 2)||substr(TIMESTAMP,1, 2)||")
			.append("substr(TIMESTAMP,12, 2)||substr(TIMESTAMP,15, 2)||substr(TIMESTAMP,18, 2) AS DECIMAL) DESC")
			.append(" LIMIT 1");
			return querySb.toString();
		}
		
		/**
		 * COUNT(ID_MESSAGE) skips nulls, and since the column is NOT NULL this equals the row
		 * count in the box.
		 */
		public static String getMessagesCountByBoxType(BoxType boxType){
			return "SELECT COUNT(ID_MESSAGE) FROM " + MESSAGES_TABLE + " WHERE BOX_TYPE=?";
		}
		
		public static String getMessagesCountByCategory(){
			return "SELECT COUNT(ID_MESSAGE) FROM " + MESSAGES_TABLE + " WHERE REF_CATEGORY=?";
		}
		
		public static String getNotDownloadedMessagesCountByBoxType(){
			// 'false' matches the text String.valueOf(false) writes in insertMessage and
			// updateMessage.
			return "SELECT COUNT(1) FROM " + MESSAGES_TABLE + " WHERE BOX_TYPE=? AND DOWNLOADED = 'false'";
		}
		
	}
	
}
