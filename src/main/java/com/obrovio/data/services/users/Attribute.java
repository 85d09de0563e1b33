/*
 * Holds one numbered name/value pair and converts it to and from serializer nodes; User writes
 * each of its attributes through serialize and rebuilds them through deserialize.
 */
package com.obrovio.data.services.users;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class Attribute extends Serializable {

	int		mId;
	String	mName;
	String	mValue;
	
	public Attribute() {

	}

	public Attribute(int id, String name, String value) {
		mId		= id;
		mName	= name;
		mValue	= value;
	}
	
	public int getId() {
		return mId;
	}
	
	public void setId(int id) {
		this.mId = id;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		this.mName = name;
	}
	
	public String getValue() {
		return mValue;
	}
	
	public void setValue(String value) {
		this.mValue = value;
	}
	
	@Override
	public void serialize(Serializer serializer, boolean isName) {
		serializer.initData(isName?"Attribute":"");
		super.serialize(serializer, isName);
		// The id is written as decimal text, for example 7 becomes "7", which deserialize reads
		// back with Integer.parseInt.
		serializer.addProperty("Id",		String.valueOf(mId));
		serializer.addProperty("Name",		mName);
		serializer.addProperty("Value",		mValue);
		serializer.endData(isName);
	}
	
	@Override
	public void deserialize(ArrayList<SerializedNode> list) {
		if (list!=null) {
			for (SerializedNode node:list) {
				if (node.name.equals("Id")) {
					// A value that is null or not a valid int makes Integer.parseInt throw
					// NumberFormatException, ending the loop with the fields set before it already
					// in place.
					mId = Integer.parseInt(node.value);
				}
				else if (node.name.equals("Name")) {
					mName = node.value;
				}
				else if (node.name.equals("Value")) {
					mValue = node.value;
				}
			}
		}
	}
}
