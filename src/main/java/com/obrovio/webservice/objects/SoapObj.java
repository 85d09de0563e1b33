/*
 * Describes a named SOAP element wrapping an ISerializable, with an optional schema, a param flag
 * with a value, and a namespace type. Only serialize does any work: it writes the wrapped object
 * with false into a fresh Serializer and returns that object's XML alone.
 */
package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

public class SoapObj
{
	String mName;
	ISerializable mObject;
	String mSchema;
	boolean mIsParam;
	String mValue;
	NamespaceType mType;
	
	/**
	 * This constructor and the next one default the namespace type to Global; only the third
	 * constructor takes it as an argument.
	 */
	public SoapObj(String aName, ISerializable aObj, boolean aIsParam, String aValue)
	{
		mName = aName;
		mObject = aObj;
		mIsParam = aIsParam;
		mValue = aValue;
		mType = NamespaceType.Global;
	}
	
	public SoapObj(String aName, ISerializable aObj, String aSchema, boolean aIsParam, String aValue)
	{
		mName = aName;
		mObject = aObj;
		mSchema = aSchema;
		mIsParam = aIsParam;
		mValue = aValue;
		mType = NamespaceType.Global;
	}
	
	public SoapObj(String aName, ISerializable aObj, String aSchema, boolean aIsParam, String aValue, NamespaceType aType)
	{
		mName = aName;
		mObject = aObj;
		mSchema = aSchema;
		mIsParam = aIsParam;
		mValue = aValue;
		mType = aType;
	}
	
	public String getName() {
		return mName;
	}

	public void setName(String aName) {
		mName = aName;
	}
	
	public String getSchema() {
		return mSchema;
	}

	public void setSchema(String aSchema) {
		mSchema = aSchema;
	}

	public boolean isParam() {
		return mIsParam;
	}

	/**
	 * This setter shares the isParam name with the getter; the boolean argument is what tells the
	 * two overloads apart.
	 */
	public void isParam(boolean aIsParam) {
		mIsParam = aIsParam;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String aValue) {
		mValue = aValue;
	}
	
	public NamespaceType getNamespaceType() {
		return mType;
	}

	public void setNamespaceType(NamespaceType aType) {
		mType = aType;
	}
	
	/**
	 * Needs a non-null wrapped object; the name, schema, value and flags do not appear in the
	 * returned XML.
	 */
	public String serialize()
	{
		Serializer serializer = new Serializer();
		mObject.serialize(serializer, false);
		return serializer.toXML();
	}
	
	public enum NamespaceType
	{
		Self,
		Global
	}
}
