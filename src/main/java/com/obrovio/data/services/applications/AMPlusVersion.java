/*
 * Pairs an Identifier with a name and writes them as the Id and Name properties, with the
 * Identifier's fields placed under Id. deserialize reads them back by the same node names. clone
 * copies the object and then gives the copy its own clone of the Identifier. Changing the copy's
 * Id object therefore leaves the original untouched.
 */
package com.obrovio.data.services.applications;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class AMPlusVersion extends Serializable implements Cloneable {
	Identifier mId;
	String mName;

	public AMPlusVersion() {
		super();
	}

	public AMPlusVersion(Identifier id, String name) {
		super();

		mId = id;
		mName = name;
	}

	public Identifier getId() {
		return mId;
	}

	public void setId(Identifier id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	@Override
	public void serialize(Serializer s, boolean complex) {
		s.initData(complex ? "AMPlusVersion" : "");
		super.serialize(s, complex);
		s.addProperty("Id", null);
		if (mId != null) {
			mId.serialize(s, false);
		}
		s.addProperty("Name", mName);
		s.endData(complex);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> props) {
		if (props != null) {
			for (Serializer.SerializedNode node : props) {
				if (node.name.equals("Id")) {
					mId = new Identifier();
					mId.deserialize(node.list);
				} else if (node.name.equals("Name")) {
					mName = node.value;
				}
			}
		}
	}
	
	@Override
	public AMPlusVersion clone() {
		AMPlusVersion that = new AMPlusVersion();
		try {
			that = (AMPlusVersion) super.clone();
			// Runs only when an Id exists; a null Id stays null in the copy.
			if(mId != null) {
				that.setId(mId.clone());
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			// If cloning is refused, the same instance is returned, so callers cannot count on
			// getting a separate copy.
			that = this;
		} 
		
		return that;
	}

}
