/*
 * Pairs an Identifier with a permission string and maps them to the Id and Permiss properties.
 * serialize opens Id with no value and then writes the Identifier's own fields. deserialize
 * rebuilds the Identifier from the children of the Id node. PermissionType lists three permission
 * strings.
 */
package com.obrovio.data.services;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class PolicyInfo extends Serializable {
	Identifier mId;
	String mPermiss;

	public PolicyInfo() {
		super();
	}

	public PolicyInfo(Identifier id, String permiss) {
		super();

		mId = id;
		mPermiss = permiss;
	}

	public Identifier getId() {
		return mId;
	}

	public void setId(Identifier id) {
		mId = id;
	}

	public String getPermiss() {
		return mPermiss;
	}

	public void setPermiss(String permiss) {
		mPermiss = permiss;
	}

	@Override
	public void serialize(Serializer s, boolean complex) {
		s.initData(complex ? "PolicyInfo" : "");
		super.serialize(s, complex);
		// The Identifier is written with complex false, so it adds no Identifier element name of
		// its own.
		s.addProperty("Id", null);
		if (mId != null) {
			mId.serialize(s, false);
		}
		s.addProperty("Permiss", mPermiss);
		s.endData(complex);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> props) {
		if (props != null) {
			for (Serializer.SerializedNode node : props) {
				if (node.name.equals("Id")) {
					// A new Identifier is made for each Id node, so a later Id node replaces an
					// earlier one.
					mId = new Identifier();
					mId.deserialize(node.list);
				} else if (node.name.equals("Permiss")) {
					mPermiss = node.value;
				}
			}
		}
	}

	public class PermissionType {
		public static final String Forbidden = "Forbidden";
		public static final String Read = "Read";
		public static final String ReadWrite = "ReadWrite";
	}
}
