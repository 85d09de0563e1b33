/*
 * Wraps a boolean array for the project's Serializer, which writes the superclass data first and
 * then one "boolean" property per element. deserialize passes the nodes only to the superclass.
 */
package com.obrovio.webservice.rest.request;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class BooleanArrayRequest extends Serializable {
	
	boolean[] data;

	public BooleanArrayRequest(boolean[] data) {
		this.data = data;
	}

	public boolean[] getData() {
		return data;
	}

	public void setData(boolean[] data) {
		this.data = data;
	}

	public void serialize(Serializer s, boolean asProperty) {
		// The wrapper takes the name "BooleanArrayRequest" only when asProperty is true, and the
		// closing endData call gets the same flag.
		s.initData(asProperty ? "BooleanArrayRequest" : "");
		super.serialize(s, asProperty);
		// A null or empty array writes no elements, but initData and endData still enclose the
		// output.
		if(data != null && data.length > 0) {
			for(boolean b: data)
				s.addProperty("boolean", Boolean.toString(b));
		}
		s.endData(asProperty);
	}

	public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
		super.deserialize(nodes);
	}
	
}
