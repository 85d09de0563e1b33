/*
 * Carries a single token string under the property token, written by serialize and read back by
 * deserialize.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class IssueResponse implements ISerializable
{ 
    /**
     * No constructor sets this, so it stays null until setToken or deserialize assigns it.
     */
    String mToken;

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		this.mToken = token;
	}

	
	@Override
	public void serialize(Serializer serializer, boolean writeName) 
	{
		serializer.initData(writeName ? "IssueResponse" : "");
		
		serializer.addProperty("token", mToken);
		
		serializer.endData(writeName);
	}	

	@Override
	public void deserialize(ArrayList<SerializedNode> nodes) 
	{
		if(nodes != null)
		{
	        for(SerializedNode node : nodes)
			{
				if(node.name.equals("token"))
				{
					// Copied as is, so a token node without a value sets null; when nodes repeat,
					// the last one wins.
					mToken = node.value;
				}
			}
		}
	}

}
