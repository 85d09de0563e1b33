/*
 * Holds one message and moves it through two formats: the project Serializer's property nodes and
 * Android's Parcel. serialize writes selected fields as strings, with the body Base64-encoded and
 * the type as its enum ordinal. deserialize walks the nodes, matches each cleaned name to a field
 * and applies per-field defaults when a value is null. writeToParcel and the Parcel constructor
 * must handle the same fields in the same order, and CREATOR links them for Android. Headers
 * travel only through the Parcel path; the serializer path writes them as null and skips them on
 * reading.
 */
package com.obrovio.data.services.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class Message extends Serializable implements Parcelable {
	
	/*
	 *  Type Definition
	 */
	public enum MessageType { Text, Binary, Command }; 
	
	/*
	 *	Constants
	 */
	final static String NET_DATETIME_REGEX = "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d{1,3}){0,1}";
	
	public Message() {
		
	}
	
	/**
	 * The headers list is stored by reference, so later addHeader calls also change the caller's
	 * list.
	 */
	public Message(long id, long msgId, long client, String subject, String source,
			String destination, String timestamp, MessageType type, String mimeType,
			int channel, boolean downloaded, ArrayList<MessageHeader> headers,
			String body, long category) {
		mId = id;
		mMsgId = msgId;
		mClient = client;
		mSubject = subject;
		mSource = source;
		mDestination = destination;
		mTimestamp = timestamp;
		mType = type;
		mMimeType = mimeType;
		mChannel = channel;
		mDownloaded = downloaded;
		mHeaders = headers;
		mBody = body;
		mCategory = category;
	}
	
	public long getId() {
		return mId;
	}

	public void setId(long id) {
		this.mId = id;
	}

	public long getMsgId() {
		return mMsgId;
	}

	public void setMsgId(long msgId) {
		this.mMsgId = msgId;
	}

	public long getClient() {
		return mClient;
	}

	public void setClient(long client) {
		this.mClient = client;
	}

	public String getSubject() {
		return mSubject;
	}

	public void setSubject(String subject) {
		this.mSubject = subject;
	}

	public String getSource() {
		return mSource;
	}

	public void setSource(String source) {
		this.mSource = source;
	}

	public String getDestination() {
		return mDestination;
	}

	public void setDestination(String destination) {
		this.mDestination = destination;
	}

	public String getTimestamp() {
		return mTimestamp;
	}

	public void setTimestamp(String timestamp) {
		this.mTimestamp = timestamp;
	}

	public MessageType getType() {
		return mType;
	}

	public void setType(MessageType type) {
		this.mType = type;
	}

	/**
	 * Enum.valueOf needs the exact, case-sensitive constant name, such as "Binary". An unknown
	 * name throws IllegalArgumentException and null throws NullPointerException.
	 */
	public void setType(String messageType) {
		this.mType = MessageType.valueOf( messageType );
	}
	
	public String getMimeType() {
		return mMimeType;
	}

	public void setMimeType(String mimeType) {
		this.mMimeType = mimeType;
	}

	public int getChannel() {
		return mChannel;
	}

	public void setChannel(int channel) {
		this.mChannel = channel;
	}

	public boolean getDownloaded() {
		return mDownloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.mDownloaded = downloaded;
	}

	public ArrayList<MessageHeader> getHeaders() {
		return mHeaders;
	}

	public void setHeaders(ArrayList<MessageHeader> headers) {
		this.mHeaders = headers;
	}

	public String getBody() {
		return mBody;
	}

	public void setBody(String body) {
		this.mBody = body;
	}

	public long getCategory() {
		return mCategory;
	}

	public void setCategory(long category) {
		this.mCategory = category;
	}

	/**
	 * The no-arg and node-based paths leave mHeaders null, so the list is created on the first
	 * add.
	 */
	public void addHeader(MessageHeader header) {
		if ( mHeaders == null ) { 
			mHeaders = new ArrayList<MessageHeader>();
		}
		mHeaders.add(header);
	}
	
	/**
	 * Returns null when there is no list or when the index is at or past the end. For example,
	 * with two headers, index 2 gives null.
	 */
	public MessageHeader getHeaderAt(int nIndex) {
		if ( mHeaders != null && nIndex < mHeaders.size() ) {
			return mHeaders.get(nIndex);
		} else {
			return null;
		}
	}
	
	public int getHeaderCount() {
		if ( mHeaders != null ) {
			return mHeaders.size();
		} else {
			return 0;
		}
	}
	
	/*
	 * Virtual Override (Serializable)
	 */
	@Override
	public void serialize(Serializer serializer, boolean IsRoot) {
		
		// IsRoot names the root element "Message"; a nested use passes an empty name, and
		// endData(IsRoot) closes the matching element.
		serializer.initData( IsRoot ? "Message" : "");
		super.serialize(serializer, IsRoot);
		
		// The body is Base64-encoded here. deserialize decodes it only if the value passes
		// isBase64Encoded, and otherwise sets the body to null.
		serializer.addProperty("body", Base64Helper.encodeToString(mBody));
		serializer.addProperty("destination", mDestination);
		serializer.addProperty("headers", null);		// headers are not serialized
		serializer.addProperty("mimeType", mMimeType);
		serializer.addProperty("refCategory", String.valueOf(mCategory) );
		serializer.addProperty("refClient", String.valueOf(mClient) );
		serializer.addProperty("refMsgId", String.valueOf(mMsgId) );
		serializer.addProperty("source", mSource);
		serializer.addProperty("subject", mSubject);
		// The type is stored as its ordinal, e.g. Command becomes "2". Reordering MessageType
		// changes how stored values and parcels are read back.
		serializer.addProperty("type", String.valueOf( mType.ordinal() ) );
		
		serializer.endData(IsRoot);
	}
	
	/*
	 * Virtual Override (Serializable)
	 */
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> renderedNodes) {
		
		// A null node list leaves every field unchanged.
		if ( renderedNodes == null ) {
			return;
		}
		
		for ( Serializer.SerializedNode node : renderedNodes) {			
			
			// Names are compared after clearProperty, and nodes with unrecognised names are
			// ignored.
			String property = clearProperty(node.name);
			
			if ( property.equals("Id") ) {
				// There is no null guard here: Long.parseLong throws on a null or non-numeric
				// value.
				mId = Long.parseLong( node.value );
			} else if ( property.equals("body") ) {
				if ( node.value == null || !Base64Helper.isBase64Encoded(node.value) ) {
					mBody = null;
				} else {
					mBody = Base64Helper.decodeToString( node.value );
				}
			} else if ( property.equals("channel") ) {
				// A missing channel value becomes 1, which differs from the field's initial 0.
				mChannel = ( node.value == null ) ? 1 : Integer.parseInt( node.value );
			} else if ( property.equals("destination") ) {
				mDestination = node.value;
			} else if ( property.equals("downloaded") ) {
				mDownloaded = ( node.value == null ) ? false : Boolean.parseBoolean( node.value );
			} else if ( property.equals("headers") )  {
				// headers are not read
			} else if ( property.equals("mimeType") ) {
				mMimeType = node.value;
			} else if ( property.equals("refClient") ) {
				mClient = ( node.value == null ) ? 0L : Long.parseLong( node.value );
			} else if ( property.equals("refMsgId") ) {
				mMsgId = ( node.value == null ) ? 0L : Long.parseLong( node.value );
			} else if ( property.equals("source") ) {
				mSource = node.value;
			} else if ( property.equals("subject") ) {
				mSubject = node.value;
			} else if ( property.equals("timestamp") ) {
				// The pattern accepts a date and time joined by "T", with an optional fraction of
				// one to three digits. Matching values go through DateTime.getAMPlusDateTime, and
				// anything else is kept as given.
				if ( Regex.validate( NET_DATETIME_REGEX, node.value ) ) {
					mTimestamp = DateTime.getAMPlusDateTime( node.value );
				} else {
					mTimestamp = node.value;
				}
			} else if ( property.equals("type") ) {
				// The value indexes MessageType.values(), so "1" gives Binary. A null, non-numeric
				// or out-of-range value throws.
				mType = MessageType.values()[ Integer.parseInt(node.value) ];
			} else if ( property.equals("refCategory") ) {
				// A null category becomes -1, whereas null refClient and refMsgId fall back to 0.
				mCategory = ( node.value == null ) ? -1 : Long.parseLong( node.value );
			}
			
		}
	}

	/*
	 * Parcelable
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * Writes the object into a Parcel
	 * @param Parcel out	Pointer to the Parcel object
	 * @param int flags	How to write this object 
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		// The write order must match the reads in Message(Parcel) exactly, or every later field is
		// read from the wrong position.
		out.writeLong(mId);
		out.writeLong(mMsgId);
		out.writeLong(mClient);
		out.writeString(mSubject);
		out.writeString(mSource);
		out.writeString(mDestination);
		out.writeString(mTimestamp);
		out.writeInt( mType.ordinal() );
		out.writeString(mMimeType);
		out.writeInt(mChannel);
		// The boolean is written as a byte 1 or 0, and the reader treats only 1 as true.
		out.writeByte( (byte) (mDownloaded ? 1 : 0) );
		// a null list is written as a marker so the reader stays in step
		out.writeTypedList(mHeaders);
		out.writeString(mBody);
		out.writeLong(mCategory);
		
	}
	
	/*
	 * Creator
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
		
		@Override
		public Message createFromParcel(Parcel in ) {
			return new Message( in );
		}
	};
	
	/*
	 * Convert an array of Parcelables into an Array of Message
	 * @param Parcelable[]	array	The array of parcelables
	 */
	public static Message[] toArray(Parcelable[] array) {
		// Each element is cast, so a non-Message element throws ClassCastException.
		int nLength = array.length;
		Message[] oArray = new Message[array.length];
		for( int nLoop = 0; nLoop < nLength; nLoop++ ) {
			oArray[nLoop] = (Message) array[nLoop];
		}
		return oArray;
	}

	/*
	 * @param Parcel in Pointer to the Parcel object
	 */
	public Message( Parcel in ) {
		// Fields are read in the same sequence writeToParcel wrote them.
		mId = in.readLong();
		mMsgId = in.readLong();
		mClient = in.readLong();
		mSubject = in.readString();
		mSource = in.readString();
		mDestination = in.readString();
		mTimestamp = in.readString();
		int nType = in.readInt();
		mType = MessageType.values()[ nType ];
		mMimeType = in.readString();
		mChannel = in.readInt();
		mDownloaded = ( in.readByte() == (byte)1 ) ? true : false;
		// When the writer's list was null, createTypedArrayList returns null, so mHeaders stays
		// null rather than empty.
		mHeaders = in.createTypedArrayList(MessageHeader.CREATOR);
		mBody = in.readString();
		mCategory = in.readLong();
	}
	
	/*
	 *  Local Member Variables
	 */
	long mId;
	long mMsgId;
	long mClient;
	/**
	 * These defaults apply only to the no-arg constructor; deserialize overwrites just the fields
	 * whose nodes are present.
	 */
	String mSubject = ""; 
	String mSource = ""; 
	String mDestination = ""; 
	String mTimestamp = "";
	MessageType mType = MessageType.Text;
	String mMimeType = "";
	int mChannel = 0; 
	boolean mDownloaded = false;
	ArrayList<MessageHeader> mHeaders;
	String mBody = "";
	long mCategory;
}
