/*
 * Holds a list of named web service URLs and moves it to and from the serializer's node tree.
 * serialize writes each WebServiceUrl as its own named element inside a "Urls" node.
 * deserialize rebuilds the list from a node named "Urls", whose children each carry one URL's
 * properties.
 */
package com.obrovio.webservice.config;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class WebServiceConfig extends Serializable {

	ArrayList<WebServiceUrl> mUrls;
	
	/**
	 * Starts with an empty list so serialize can loop without a null check.
	 */
	public WebServiceConfig() {
		mUrls = new ArrayList<WebServiceUrl>();
	}

	public ArrayList<WebServiceUrl> getUrls() {
		return mUrls;
	}

	public void setUrls(ArrayList<WebServiceUrl> aUrls) {
		mUrls = aUrls;
	}

	@Override
	public void serialize(Serializer aSerializer, boolean aFree)
	{
		aSerializer.initData((aFree) ? "WebServiceConfig" : "");
		aSerializer.addProperty("Urls", null);
		for (WebServiceUrl obj : mUrls)
		{
			obj.serialize(aSerializer, true);
		}
		aSerializer.endData(aFree);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> aList)
	{
		if (aList != null)
		{
			for (Serializer.SerializedNode node : aList)
			{
				if (node.name.equals("Urls"))
				{
					// Each "Urls" node replaces the list rather than appending, so a second such
					// node discards the entries read from the first.
					mUrls = new ArrayList<WebServiceUrl>();
					if (node.list != null && node.list.size() > 0)
					{
						for (Serializer.SerializedNode objectNode : node.list)
						{
							WebServiceUrl obj = new WebServiceUrl();
							obj.deserialize(objectNode.list);
							mUrls.add(obj);
						}
					}
				}
			}
		}
	}
}
