/*
 * Parcelable summary of a message together with its category and box, so a single list entry can
 * travel between screens in an Intent or in fragment arguments. The Parcel constructor and
 * writeToParcel handle the same fields in the same order. setMessage refreshes the message fields
 * from a Message and keeps the identity, user name, category and box.
 */
package com.obrovio.core.activities.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import com.obrovio.data.services.messages.Message;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;

public class MessageWithCategoryItem implements Parcelable {

	private long id;
	private String source;
	private String destination;
	private String userName;
	private String subject;
	private String timestamp;
	private boolean downloaded;
	private long categoryId;
	private String categoryName;
	private String categoryColor;
	/**
	 * Written to the parcel as its enum ordinal, so it must not be null when the item is written.
	 */
	MessagingConnector.BoxType boxType;

	public MessageWithCategoryItem(long id, String source, String destination, String userName, String subject, String timestamp, boolean downloaded, long categoryId, String categoryName, String categoryColor, MessagingConnector.BoxType boxType) {
		this.id = id;
		this.source = source;
		this.destination = destination;
		this.userName = userName;
		this.subject = subject;
		this.timestamp = timestamp;
		this.downloaded = downloaded;
		this.categoryId = categoryId;
		this.categoryName = categoryName;
		this.categoryColor = categoryColor;
		this.boxType = boxType;
	}

	/**
	 * Must read the fields in exactly the order writeToParcel writes them, since a mismatch shifts
	 * every later value. The box type is rebuilt by ordinal, so reordering the BoxType constants
	 * between writing and reading maps it to a different box.
	 */
	protected MessageWithCategoryItem(Parcel in) {
		id = in.readLong();
		source = in.readString();
		destination = in.readString();
		userName = in.readString();
		subject = in.readString();
		timestamp = in.readString();
		// The flag travels as a byte: 1 for true, 0 for false, and any nonzero byte reads back as
		// true.
		downloaded = in.readByte() != 0;
		categoryId = in.readLong();
		categoryName = in.readString();
		categoryColor = in.readString();
		boxType = MessagingConnector.BoxType.values()[in.readInt()];
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String destination) {
		this.destination = destination;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}

	public String getCategoryColor() {
		return categoryColor;
	}

	public void setCategoryColor(String categoryColor) {
		this.categoryColor = categoryColor;
	}

	public MessagingConnector.BoxType getBoxType() {
		return boxType;
	}

	public void setBoxType(MessagingConnector.BoxType boxType) {
		this.boxType = boxType;
	}

	/**
	 * Copies only source, destination, subject, timestamp and the downloaded flag; id, userName,
	 * the category fields and boxType keep their values.
	 */
	public void setMessage(Message message) {
		source = message.getSource();
		destination = message.getDestination();
		subject = message.getSubject();
		timestamp = message.getTimestamp();
		downloaded = message.getDownloaded();
	}

	/**
	 * Required by the Parcelable contract so Android can rebuild items from a Parcel and create
	 * arrays of them.
	 */
	public static final Parcelable.Creator<MessageWithCategoryItem> CREATOR = new Parcelable.Creator<MessageWithCategoryItem>() {
		@Override
		public MessageWithCategoryItem createFromParcel(Parcel in) {
			return new MessageWithCategoryItem(in);
		}

		@Override
		public MessageWithCategoryItem[] newArray(int size) {
			return new MessageWithCategoryItem[size];
		}
	};

	/**
	 * 0 means the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(source);
		dest.writeString(destination);
		dest.writeString(userName);
		dest.writeString(subject);
		dest.writeString(timestamp);
		dest.writeByte((byte) (downloaded ? 1 : 0));
		dest.writeLong(categoryId);
		dest.writeString(categoryName);
		dest.writeString(categoryColor);
		// The ordinal is written rather than the name, and the reading side indexes
		// BoxType.values() with it.
		dest.writeInt(boxType.ordinal());
	}
}
