/*
 * Holds one name, namespace and value triple, which can move through either the Serializer's
 * property nodes or an Android Parcel. Message writes its header list with writeTypedList and
 * rebuilds it through this class's CREATOR. That makes the field order in writeToParcel and the
 * Parcel constructor part of Message's parcel layout.
 */
package com.obrovio.data.services.messages;

import android.os.Parcel;
import android.os.Parcelable;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class MessageHeader extends Serializable implements Parcelable {

	public MessageHeader() {
		
	}
	
	/*
	 * @param Parcel in Pointer to the Parcel object
	 */
	public MessageHeader( Parcel in ) {
		// Reads the three strings in the order writeToParcel writes them.
		mName = in.readString();
		mNamespace = in.readString();
		mValue = in.readString();
	}
	
	public MessageHeader(String name, String namespace, String value) {
		this.mName = name;
		this.mNamespace = namespace;
		this.mValue = value;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getNamespace() {
		return mNamespace;
	}

	public void setNamespace(String namespace) {
		this.mNamespace = namespace;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value) {
		this.mValue = value;
	}
	
	/*
	 * Virtual Override (Serializable)
	 */
	@Override
	public void serialize(Serializer serializer, boolean IsRoot) {
		
		// The root element is named "MessageHeader" only when IsRoot is true; endData(IsRoot)
		// closes it the same way.
		serializer.initData( IsRoot ? "MessageHeader" : "");
		super.serialize(serializer, IsRoot);
		
		serializer.addProperty("Name", mName);
		serializer.addProperty("Namespace", mNamespace);
		serializer.addProperty("Value", mValue);
		
		serializer.endData(IsRoot);
	}
	
	/*
	 * Virtual Override (Serializable)
	 */
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> renderedNodes) {
		
		// A null node list leaves the fields at their current values.
		if ( renderedNodes == null ) {
			return;
		}
		
		for ( Serializer.SerializedNode node : renderedNodes) {
			
			String property = clearProperty(node.name);
			
			if ( property.equals("Name") ) {
				mName = node.value;
			} else if ( property.equals("Namespace") ) {
				mNamespace = node.value;
			}  else if ( property.equals("Value") ) {
				mValue = node.value;				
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
		// Changing this order breaks both MessageHeader(Parcel) and every Message parcel that
		// carries headers.
		out.writeString(mName);
		out.writeString(mNamespace);
		out.writeString(mValue);
	}
	
	/*
	 * Creator
	 */
	public static final Parcelable.Creator<MessageHeader> CREATOR = new Parcelable.Creator<MessageHeader>() {
		@Override
		public MessageHeader[] newArray(int size) {
			return new MessageHeader[size];
		}
		
		@Override
		public MessageHeader createFromParcel(Parcel in ) {
			// Message's createTypedArrayList calls this once per header.
			return new MessageHeader( in );
		}
	};
	
	/*
	 * Convert an array of Parcelables into an Array of MessageHeader
	 * @param Parcelable[]	array	The array of parcelables
	 */
	public static MessageHeader[] toArray(Parcelable[] array) {
		// Each element is cast, so a non-MessageHeader element throws ClassCastException.
		int nLength = array.length;
		MessageHeader[] oArray = new MessageHeader[array.length];
		for( int nLoop = 0; nLoop < nLength; nLoop++ ) {
			oArray[nLoop] = (MessageHeader) array[nLoop];
		}
		return oArray;
	}

	/**
	 * Empty defaults apply only until deserialize or a setter assigns a value, which may be null.
	 */
	String mName = "";
	String mNamespace = "";
	String mValue = "";
}
