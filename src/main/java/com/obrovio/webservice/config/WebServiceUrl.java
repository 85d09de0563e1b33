/*
 * A name and URL pair, written as the properties "Name" and "Url" and read back by matching node
 * names. Nodes with other names are ignored, and a property that is absent leaves its field
 * unchanged.
 */
package com.obrovio.webservice.config;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class WebServiceUrl extends Serializable {
	String mName;
	String mUrl;
	
	/**
	 * WebServiceConfig.deserialize uses this constructor and fills the fields afterwards.
	 */
	public WebServiceUrl()
	{
		
	}
	
	public WebServiceUrl(String aName, String aUrl)
	{
		mName = aName;
		mUrl = aUrl;
	}

	public String getName() {
		return mName;
	}

	public void setName(String aName) {
		mName = aName;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String aUrl) {
		mUrl = aUrl;
	}
	
	@Override
	public void serialize(Serializer aSerializer, boolean aFree)
	{
		// WebServiceConfig passes true, so each URL is written under its own "WebServiceUrl"
		// element.
		aSerializer.initData((aFree) ? "WebServiceUrl" : "");
		aSerializer.addProperty("Name", mName);
		aSerializer.addProperty("Url", mUrl);
		aSerializer.endData(aFree);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> aList)
	{
		if (aList != null)
		{
			for (Serializer.SerializedNode node : aList)
			{
				if (node.name.equals("Name"))
				{
					mName = node.value;
				}
				else if (node.name.equals("Url"))
				{
					mUrl = node.value;
				}
			}
		}
	}
}
