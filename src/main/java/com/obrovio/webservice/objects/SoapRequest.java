/*
 * Writes the ordered body entries of a SOAP request. Each SoapBodyObject becomes one of three
 * things: a name and value property, a named list with its items, or a named property filled by
 * the entry's Serializable. Entries are written in the order they were added.
 */
package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class SoapRequest extends Serializable
{
	String mName;
	ArrayList<SoapBodyObject> mObjects;
	
	public SoapRequest()
	{
		mObjects = new ArrayList<SoapBodyObject>();
	}
	
	public SoapRequest(String aName, ArrayList<SoapBodyObject> aObjects)
	{
		mName = aName;
		mObjects = aObjects;
	}

	public String getName() {
		return mName;
	}

	public void setName(String aName) {
		mName = aName;
	}

	public ArrayList<SoapBodyObject> getObjects() {
		return mObjects;
	}

	public void setObjects(ArrayList<SoapBodyObject> aObjects) {
		mObjects = aObjects;
	}
	
	@Override
	public void serialize(Serializer aSerializer, boolean aFree)
	{
		aSerializer.initData((aFree) ? "Body" : "");
		super.serialize(aSerializer, aFree);
		if (mObjects.size() > 0)
		{
			for (SoapBodyObject obj : mObjects)
			{
				if (obj.isParam)
				{
					aSerializer.addProperty(obj.param.getName(), obj.param.getValue());
				}
				else if (obj.isList)
				{
					// A null or empty list writes nothing, not even its named property.
					if (obj.list != null && obj.list.size() > 0)
					{
						// Set before the list's property; for lists added without a namespace,
						// obj.namespace is null and is passed on as it is.
						aSerializer.setNamespace(obj.namespace);
						aSerializer.addProperty(obj.name, null);
						
						// The type of the first element decides how the whole list is written
						Object val0 = obj.list.get(0);
						// A list with a String first and a Serializable second takes the String
						// branch and throws ClassCastException on the second item. If the first
						// item is neither type, only the named property is written.
						if (val0 instanceof Serializable)
						{
							for (Serializable serializable : (ArrayList<Serializable>)obj.list)
							{
								serializable.serialize(aSerializer, true);
							}		
						}
						else if (val0 instanceof String)
						{
							// Binds the "b" prefix used by each item below. Each String is written
							// as a "string" property with that prefix, inside its own unnamed data
							// block.
							aSerializer.addAttribute("xmlns:b", "http://schemas.microsoft.com/2003/10/Serialization/Arrays");
							
							for (Object o : obj.list)
							{
								String tmp = (String)o;
								aSerializer.initData("");
								aSerializer.addProperty("string", tmp);
								aSerializer.setNamespace("b");
								aSerializer.endData(false);
							}
						}
					}
				}
				else
				{
					aSerializer.addProperty(obj.name, null);
					if (obj.object != null)
					{
						obj.object.serialize(aSerializer, false);
					}
				}
				
			}
		}
		aSerializer.endData(aFree);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> aList)
	{
		
	}
}
