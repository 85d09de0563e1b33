/*
 * Pairs a time string, written as FechaHora, with an EntityVersion written under entityVersion.
 * EntityVersion reads and writes its own fields.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class GetEntityResponse implements ISerializable {

	String mFechahora;
	EntityVersion mEntity;
	
	public GetEntityResponse() 
	{
		
	}
	
	public GetEntityResponse(String utcDatetime, EntityVersion entity)
	{
		this.mFechahora = utcDatetime;
		this.mEntity = entity;
	}

	public String getFechaHora() {
		return mFechahora;
	}

	public void setFechaHora(String utcDatetime) {
		this.mFechahora = utcDatetime;
	}

	public EntityVersion getEntity() {
		return mEntity;
	}

	public void setEntity(EntityVersion entity) {
		mEntity = entity;
	}	
	
	@Override
	public void serialize(Serializer serializer, boolean writeName) 
	{
		serializer.initData(writeName ? "GetEntityResponse" : "");
		serializer.addProperty("FechaHora", mFechahora);
		
		// The entityVersion property is always written, even when mEntity is null; in that case
		// nothing is nested after it.
		serializer.addProperty("entityVersion", null);
		
		if(mEntity != null)
		{
			// The nested version is written with writeName false.
			mEntity.serialize(serializer, false);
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
				else if(node.name.equals("entityVersion"))
				{
					// Any entityVersion node yields a new EntityVersion built from its child list,
					// including one written while mEntity was null. When nodes repeat, the last
					// one wins.
					mEntity = new EntityVersion();
					mEntity.deserialize(node.list);
				}
			}
		}
	}

}
