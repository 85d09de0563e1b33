/*
 * Carries a value tagged with an XML Schema type name, using the b: prefix bound to the XML Schema
 * namespace. The factories String, Long and Int tag a value with b:string, b:long or b:int.
 * serialize writes it as a value property whose i:type attribute holds that tag, or flags a null
 * value with i:nil. deserialize reads the value text and the i:type attribute back from the same
 * node shape.
 */
package com.obrovio.data.services;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.SerializerAttribute;

import java.util.ArrayList;

public class Identifier extends Serializable implements Cloneable {
	String mType;
	Object mValue;

	public Identifier() {
		super();
	}

	public Identifier(String type, Object value) {
		super();

		mType = type;
		mValue = value;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public Object getValue() {
		return mValue;
	}

	public void setValue(String value) {
		mValue = value;
	}

	public String getString() {
		// Throws if the value is null; getLong parses this text, so a non-numeric value throws
		// NumberFormatException.
		return mValue.toString();
	}

	public long getLong() {
		String data = getString();
		return Long.parseLong(data);
	}

	/**
	 * The value is stored as given; Long(42) later serializes as value 42 with i:type b:long.
	 */
	public static Identifier String(Object value) {
		return new Identifier(IdentifierType.STRING, value);
	}

	public static Identifier Long(Object value) {
		return new Identifier(IdentifierType.LONG, value);
	}

	public static Identifier Int(Object value) {
		return new Identifier(IdentifierType.INT, value);
	}

	@Override
	public void serialize(Serializer s, boolean complex) {
		s.initData(complex ? "Identifier" : "");
		super.serialize(s, complex);
		if( mValue == null) {
			s.addProperty("value", "");
			s.addAttribute("i:nil", "true");
		} else {
			s.addProperty("value", String.valueOf(mValue));
			s.addAttribute("i:type", mType);
			s.addAttribute("xmlns:b", "http://www.w3.org/2001/XMLSchema");
		}
		s.endData(complex);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> props) {
		if (props != null) {
			for (Serializer.SerializedNode node : props) {
				if (node.name.equals("value")) {
					// The value arrives as node text, so after a round trip mValue holds a String
					// even if a Long was stored.
					mValue = node.value;

					if (node.attrs != null && node.attrs.size() > 0) {
						for(SerializerAttribute attr : node.attrs) {
							if( attr.getKey().equals("i:type")) {
								mType = attr.getValue();
							}
						}
					}
				}
			}
		}
	}
	
	@Override
	public Identifier clone() {
		Identifier that = new Identifier();
		
		try {
			that = (Identifier)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			// If cloning is refused, the same instance is returned, so the result may not be a
			// separate object.
			that = this;
		} 
		
		return that;
	}
	
	private class IdentifierType {
		public static final String STRING = "b:string";
		public static final String LONG = "b:long";
		public static final String INT = "b:int";
	}
}
