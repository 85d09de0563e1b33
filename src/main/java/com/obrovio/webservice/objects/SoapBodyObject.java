/*
 * One entry of a request body, of one of three kinds: a single SoapParam, a named Serializable, or
 * a named raw list. The isParam and isList flags record which constructor was used.
 * SoapRequest.serialize checks isParam first, then isList, and otherwise treats the entry as an
 * object.
 */
package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.webservice.SoapParam;

import java.util.ArrayList;

@SuppressWarnings("rawtypes")
public class SoapBodyObject extends Serializable
{
	public String name;
	public Serializable object;
	public SoapParam param;
	public ArrayList list;
	public boolean isParam;
	public boolean isList;
	
	public String namespace;
	
	public SoapBodyObject(Serializable aObj, String aName)
	{
		object = aObj;
		name = aName;
		isParam = false;
		isList = false;
	}
	
	
	public SoapBodyObject(SoapParam aParam)
	{
		param = aParam;
		isParam = true;
		isList = false;
	}
	
	public SoapBodyObject(ArrayList aList, String aName)
	{
		name = aName;
		list = aList;
		isParam = false;
		isList = true;
	}
	
	public SoapBodyObject(ArrayList aList, String aName, Namespace namespace)
	{
		name = aName;
		list = aList;
		isParam = false;
		isList = true;
		// Holds a ready-made declaration such as "xmlns:s0=..." that SoapRequest passes to the
		// serializer before writing the list.
		this.namespace = "xmlns:" + namespace.name + "=" + namespace.content;
	}
	
	
}
