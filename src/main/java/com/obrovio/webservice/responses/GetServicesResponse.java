/*
 * Holds a list of ServiceInfo entries and a platform version string. serialize writes a Services
 * property, then each entry in order. deserialize rebuilds the list from the Services node and
 * also reads PlatformVersion, which serialize does not write.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class GetServicesResponse implements ISerializable
{
    ArrayList<ServiceInfo> mServices;
    /**
     * Defaults to "1.0" until a PlatformVersion node arrives. Such a node is copied as is, so one
     * without a value sets this to null.
     */
    String mPlatformVersion = "1.0";
    
    public GetServicesResponse()
    {
    	this.mServices = new ArrayList<ServiceInfo>();
    }
    
    public GetServicesResponse(ArrayList<ServiceInfo> services)
    {
    	this.mServices = services;
    }

	public ArrayList<ServiceInfo> getServices() {
		return mServices;
	}

	public void setServices(ArrayList<ServiceInfo> services) {
		this.mServices = services;
	}
	
	public String getPlatformVersion() {
		return mPlatformVersion;
	}

	public void setPlatformVersion( String platformVersion ) {
		mPlatformVersion = platformVersion;
	}

	@Override
	public void serialize(Serializer serializer, boolean writeName) 
	{
		serializer.initData(writeName ? "GetServicesResponse" : "");
		
		serializer.addProperty("Services", null);
		
		for (ServiceInfo service : mServices)
		{
			// Entries are written with writeName true, like the elements of
			// AppVersionListResponse.
			service.serialize(serializer, true);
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
				if(node.name.equals("Services"))
				{
					// Replaced afresh for each Services node, so a node without children gives an
					// empty list.
					mServices = new ArrayList<ServiceInfo>();
					
					if(node.list != null && node.list.size() > 0)
					{
						for (SerializedNode serviceInfoNode : node.list)
						{
							ServiceInfo serviceInfo = new ServiceInfo();
							// Each entry's fields come from its child node's list, not from its
							// value.
							serviceInfo.deserialize(serviceInfoNode.list);
							mServices.add(serviceInfo);
						}
					}
				}
				else if(node.name.equals("PlatformVersion"))
				{
					mPlatformVersion = node.value;
				}
			}
		}
	}

}
