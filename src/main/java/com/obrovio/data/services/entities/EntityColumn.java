/*
 * Holds one name and value pair, with the value always kept as a string.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class EntityColumn implements ISerializable, Cloneable{
	String mName;
	String mValue;

	public EntityColumn(){
		mName = "";
		mValue = "";
	}

	public EntityColumn(String name, Object value){
		mValue = "";
		mName = name;
		// String.valueOf turns a null value into the text "null" and any other object into its
		// toString result.
		mValue = String.valueOf(value);
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(Object mValue) {
		this.mValue = String.valueOf(mValue);
	}

	@Override
	public EntityColumn clone() {
		EntityColumn result = new EntityColumn();

		try {
			// Both fields are immutable Strings, so the field copy from super.clone is enough; if
			// it fails, the original instance is returned.
			result = (EntityColumn) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			result = this;
		}

		return result;
	}

	@Override
	public void serialize(Serializer serializer, boolean b) {

	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> list) {

	}
}
