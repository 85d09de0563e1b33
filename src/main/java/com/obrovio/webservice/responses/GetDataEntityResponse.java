/*
 * Pairs a time string, written as FechaHora, with an EntityData object written under entityData.
 * serialize and deserialize use the same two property names. EntityData reads and writes its own
 * fields.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.entities.EntityData;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class GetDataEntityResponse implements ISerializable {

	String mFechahora;
	EntityData mData;
		
	public GetDataEntityResponse() 
	{
		
	}
	
	public GetDataEntityResponse(String utcDatetime, EntityData data)
	{
		this.mFechahora = utcDatetime;
		this.mData = data;
	}

	public String getFechaHora() {
		return mFechahora;
	}

	public void setFechaHora(String utcDatetime) {
		this.mFechahora = utcDatetime;
	}

	public EntityData getData() {
		return mData;
	}

	public void setData(EntityData data) {
		this.mData = data;
	}	
	
	@Override
	public void serialize(Serializer serializer, boolean writeName) 
	{
		serializer.initData(writeName ? "GetDataEntityResponse" : "");
		serializer.addProperty("FechaHora", mFechahora);

		// When mData is null the entityData property is left out entirely, unlike in
		// GetEntityResponse. A reader then finds no entityData node, and its mData is left unset.
		if(mData != null)
		{
			serializer.addProperty("entityData", null);
			mData.serialize(serializer, false);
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
				if(node.name.equals("FechaHora"))
				{
					mFechahora = node.value;
				}
				else if(node.name.equals("entityData"))
				{
					// The node's child list carries the nested fields; a new EntityData replaces
					// any earlier one.
					mData = new EntityData();
					mData.deserialize(node.list);
				}
			}
		}
	}

}
