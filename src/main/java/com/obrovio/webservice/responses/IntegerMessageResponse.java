/*
 * Carries one int under the property value, written as decimal text and parsed back from it.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class IntegerMessageResponse implements ISerializable
{ 
	int mValue;
	
	public IntegerMessageResponse()
	{		
	}
	
	public IntegerMessageResponse(int value)
	{
		this.mValue = value;
	}

	public int getValue()
	{
		return mValue;
	}

	public void setValue(int value)
	{
		this.mValue = value;
	}
	
	@Override
	public void serialize(Serializer serializer, boolean writeName) 
	{
		serializer.initData(writeName ? "IntegerMessage" : "");
		
		// String.valueOf gives text such as "-5", which deserialize parses back to -5.
		serializer.addProperty("value",  String.valueOf(mValue));
		
		serializer.endData(writeName);
	}	

	@Override
	public void deserialize(ArrayList<SerializedNode> nodes) 
	{
		if(nodes != null)
		{
	        for(SerializedNode node : nodes)
			{
				if(node.name.equals("value"))
				{
					// Nothing catches the failure here: a null value, a non-numeric one, or one
					// outside int range such as "3000000000" throws NumberFormatException to the
					// caller.
					mValue = Integer.parseInt(node.value);
				}
			}
		}
	}

}
