/*
 * Unwraps a DevConfig from the node named value, and leaves DevConfig to read its own fields from
 * that node's children.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.sgf.DevConfig;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class DevConfigResponse implements ISerializable 
{
	DevConfig mConfig;
	
	public DevConfigResponse() 
	{
	}
	
	public DevConfigResponse(DevConfig config)
	{
		this.mConfig = config;
	}

	public DevConfig getConfig() 
	{
		return mConfig;
	}

	public void setConfig(DevConfig config) 
	{
		this.mConfig = config;
	}
	
	@Override
	public void deserialize(ArrayList<SerializedNode> nodes)
	{
		if(nodes != null && !nodes.isEmpty())
		{
	        for(SerializedNode node : nodes)
			{
	        	// Null entries and unnamed nodes are skipped.
	        	if(node != null && node.name != null)
	        	{
	        		if(node.name.equals("value"))
	        		{
	        			// Each value node builds a new DevConfig, so when nodes repeat, the last
	        			// one wins. With no such node, mConfig keeps what it held, which is null
	        			// after the no-argument constructor.
	        			mConfig = new DevConfig();
	        			mConfig.deserialize(node.list);
	        		}
	        	}	
			}
		}
	}

	@Override
	public void serialize(Serializer serializer, boolean writeName)
	{
		
	}
}
