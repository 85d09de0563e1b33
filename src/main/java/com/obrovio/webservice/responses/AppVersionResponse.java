/*
 * Carries a single ApplicationVersion through the Serializer under the property appVersion, and
 * lets ApplicationVersion read and write its own fields.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class AppVersionResponse implements ISerializable
{
    ApplicationVersion mAppVersion;
    
    public AppVersionResponse()
    {
    }
    
    public AppVersionResponse(ApplicationVersion appVersion)
    {
    	this.mAppVersion = appVersion;
    }



	public ApplicationVersion getAppVersion() {
		return mAppVersion;
	}



	public void setAppVersion(ApplicationVersion appVersion) {
		this.mAppVersion = appVersion;
	}



	@Override
	public void serialize(Serializer serializer, boolean writeName) 
	{
		serializer.initData(writeName ? "AppVersionResponse" : "");
		serializer.addProperty("appVersion", null);
		
		// The appVersion property above is written even when no version is set; in that case
		// nothing follows it.
		if(mAppVersion != null){
			// The nested version is written directly after the appVersion property, with writeName
			// false.
			mAppVersion.serialize(serializer, false);
		}
		
		serializer.endData(writeName);
	}
	
	
	@Override
	public void deserialize(ArrayList<SerializedNode> nodes) 
	{
		if(nodes != null)
		{
	        for(SerializedNode node : nodes)
			{
				if(node.name.equals("appVersion"))
				{
					// Each appVersion node builds a new instance from its child list, so when
					// nodes repeat, the last one wins.
					mAppVersion = new ApplicationVersion();
					mAppVersion.deserialize(node.list);
				}
			}
		}
	}
}
