/*
 * Carries one long under the property value, written as decimal text and parsed back; it works
 * like IntegerMessageResponse but with long range.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class LongMessageResponse implements ISerializable
{ 
	long mValue;
	
	public LongMessageResponse()
	{		
	}
	
	public LongMessageResponse(long value)
	{
		this.mValue = value;
	}

	public long getValue()
	{
		return mValue;
	}

	public void setValue(long value)
	{
		this.mValue = value;
	}
	
	@Override
	public void serialize(Serializer serializer, boolean writeName) 
	{
		serializer.initData(writeName ? "LongMessage" : "");
		
		// For example, 3000000000 is written as "3000000000", a value that IntegerMessageResponse
		// could not hold.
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
					// Long.parseLong throws NumberFormatException for null, non-numeric or
					// out-of-range text, and nothing here catches it.
					mValue = Long.parseLong(node.value);
				}
			}
		}
	}

}
