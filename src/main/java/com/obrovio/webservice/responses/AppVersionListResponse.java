/*
 * Wraps a list of ApplicationVersion objects so it can pass through the project's Serializer.
 * serialize writes an appVersions property with a null value, then each element in list order.
 * deserialize rebuilds the list from the matching node's children. Each element reads and writes
 * its own fields through ApplicationVersion's serialize and deserialize.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.applications.ApplicationVersion;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class AppVersionListResponse implements ISerializable
{
    /**
     * The no-argument constructor starts this as an empty list. The other constructor and the
     * setter store the given reference as is, so it must be non-null before serialize, whose loop
     * iterates it.
     */
    ArrayList<ApplicationVersion> mAppVersions;
    
    public AppVersionListResponse()
    {
    	this.mAppVersions = new ArrayList<ApplicationVersion>();
    }
    
    public AppVersionListResponse(ArrayList<ApplicationVersion> appVersions)
    {
    	this.mAppVersions = appVersions;
    }

	public ArrayList<ApplicationVersion> getAppVersions() {
		return mAppVersions;
	}

	public void setAppVersions(ArrayList<ApplicationVersion> appVersions) {
		this.mAppVersions = appVersions;
	}

	@Override
	public void serialize(Serializer serializer, boolean writeName) 
	{
		serializer.initData(writeName ? "AppVersionListResponse" : "");
		
		serializer.addProperty("appVersions", null);
		
		for (ApplicationVersion appVersion : mAppVersions)
		{
			// Elements are written with writeName true, whereas the single nested objects in the
			// other responses here are written with false.
			appVersion.serialize(serializer, true);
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
				if(node.name.equals("appVersions"))
				{
					// A fresh list replaces any earlier contents each time an appVersions node
					// appears, so a node with a null or empty child list yields an empty list, not
					// null.
					mAppVersions = new ArrayList<ApplicationVersion>();
					
					if(node.list != null && node.list.size() > 0)
					{
						for (SerializedNode appVersionNode : node.list)
						{
							ApplicationVersion appVersion = new ApplicationVersion();
							// Each child node's own list holds that version's fields; the child's
							// value is not read.
							appVersion.deserialize(appVersionNode.list);
							mAppVersions.add(appVersion);
						}
					}
				}
			}
		}
	}

}
