/*
 * SOAP header content: a list of SoapParam entries. Each entry is written as a property with its
 * name and value, followed by the param's own serialize with false.
 */
package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.SoapParam;

import java.util.ArrayList;

public class SoapHeader extends Serializable
{
	ArrayList<SoapParam> mParams;
	
	/**
	 * Starts empty so EnvelopeRequest can append params directly through getParams.
	 */
	public SoapHeader()
	{
		mParams = new ArrayList<SoapParam>();
	}
	
	public SoapHeader(ArrayList<SoapParam> aParams)
	{
		mParams = aParams;
	}
	
	public ArrayList<SoapParam> getParams()
	{
		return mParams;
	}
	
	public void setParams(ArrayList<SoapParam> aParams)
	{
		mParams = aParams;
	}
	
	@Override
	public void serialize(Serializer aSerializer, boolean aFree)
	{
		aSerializer.initData((aFree) ? "Header" : "");
		super.serialize(aSerializer, aFree);
		// Params are written in the order they were added.
		if (mParams.size() > 0)
		{
			for (SoapParam param : mParams)
			{
				aSerializer.addProperty(param.getName(), param.getValue());
				param.serialize(aSerializer, false);
			}
		}
		aSerializer.endData(aFree);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> aList)
	{
		
	}
}
