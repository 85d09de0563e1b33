package com.obrovio.utils.serializer;

public class SerializerAttribute {
	private String mKey;
	private String mValue;
	
	public SerializerAttribute(String key, String value) {
		mKey = key;
		mValue = value;
	}
	
	public String getKey() {
		return mKey;
	}
	
	public String getValue() {
		return mValue;
	}
}
