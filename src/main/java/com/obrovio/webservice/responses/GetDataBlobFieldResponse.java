/*
 * Carries a data string through the Serializer under the property data. mFechaHora is held in
 * memory only, because neither serialize nor deserialize reads or writes it.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class GetDataBlobFieldResponse implements ISerializable {

	String mData;
	/**
	 * Set only through the constructor's utcDatetime argument or through setFechaHora.
	 */
	String mFechaHora;
		
	public GetDataBlobFieldResponse() 
	{
		
	}
	
	public GetDataBlobFieldResponse(String utcDatetime, String data)
	{
		this.mFechaHora = utcDatetime;
		this.mData = data;
	}

	public String getFechaHora() {
		return mFechaHora;
	}

	public void setFechaHora(String utcDatetime) {
		this.mFechaHora = utcDatetime;
	}

	public String getData() {
		return mData;
	}

	public void setData(String data) {
		this.mData = data;
	}	
	
	@Override
	public void serialize(Serializer serializer, boolean writeName) 
	{
		serializer.initData(writeName ? "GetDataBlobFieldResponse" : "");
		serializer.addProperty("data", mData);

		serializer.endData(writeName);
	}
	
	
	@Override
	public void deserialize(ArrayList<SerializedNode> nodes) 
	{
		if(nodes != null)
		{
	        for(SerializedNode node : nodes)
			{

				if(node.name.equals("data"))
				{
					// Copied as is, so a data node without a value sets mData to null; when nodes
					// repeat, the last one wins.
					mData = node.value;
				}
			}
		}
	}

}
