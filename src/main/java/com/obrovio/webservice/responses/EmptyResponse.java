/*
 * Stands for a response with no payload: deserialize ignores its input, and serialize writes only
 * an opening and a closing with no properties.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class EmptyResponse implements ISerializable
{    
    
    public EmptyResponse()
    {
    }
    
	@Override
	public void deserialize(ArrayList<SerializedNode> nodes) 
	{

	}

	@Override
	public void serialize(Serializer serializer, boolean writeName) 
	{
		// With writeName false, an empty name is passed to initData.
		serializer.initData(writeName ? "EmptyResponse" : "");
		serializer.endData(writeName);
	}

}
