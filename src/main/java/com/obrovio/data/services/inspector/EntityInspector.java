/*
 * Holds an entity's id, version id, app id, synchronization date and update flag, and turns them
 * into Serializer properties and back. serialize opens a data block, lets the superclass write
 * first, adds the ID, SynchronizationDate, Update and VERSION_ID properties, then closes the block
 * with the same initiator flag. deserialize walks the parsed nodes and sets each field whose name
 * matches.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class EntityInspector extends Serializable {

	/**
	 * -1 means unset or unparseable: the no-argument constructor sets it, and deserialize falls
	 * back to it when parsing fails.
	 */
	long mId;
	long mVersionId;
	long mAppId;
	/**
	 * serialize converts this with DateTime.getNETDateTime, and deserialize converts incoming text
	 * back with DateTime.getAMPlusDateTime.
	 */
	String mSynchronizationDate;
	boolean mUpdate;
	
	public EntityInspector(){
		this.mId = -1;
		this.mSynchronizationDate = "";
		this.mUpdate = true;
		this.mVersionId = -1;
		this.mAppId = -1;
	}
	
	public EntityInspector(long id, long versionId, long appId, String syncDate, boolean update){
		this.mId = id;
		this.mSynchronizationDate = syncDate;
		this.mUpdate = update;
		this.mVersionId = versionId;
		this.mAppId = appId;
	}
	
	public long getId() {
		return mId;
	}
	public void setId(long id) {
		this.mId = id;
	}
	public String getSynchronizationDate() {
		return mSynchronizationDate;
	}
	public void setSynchronizationDate(String synchronizationDate) {
		this.mSynchronizationDate = synchronizationDate;
	}
	public boolean isUpdate() {
		return mUpdate;
	}
	public void setUpdate(boolean update) {
		this.mUpdate = update;
	}
	
	public long getVersionId() {
		return mVersionId;
	}
	public void setVersionId(long versionId) {
		this.mVersionId = versionId;
	}
	
	public long getAppId() {
		return mAppId;
	}
	public void setAppId(long appId) {
		this.mAppId = appId;
	}
	
	@Override
	public void serialize(Serializer serializer, boolean initiator){
		// The block gets the type name only when this object starts the output; a nested call
		// passes an empty name instead.
		serializer.initData(initiator? "EntityInspector" : "");
		super.serialize(serializer,initiator);								
		
		serializer.addProperty("ID",  String.valueOf(this.mId));		
		serializer.addProperty("SynchronizationDate", DateTime.getNETDateTime(this.mSynchronizationDate, false));
		serializer.addProperty("Update", String.valueOf(this.mUpdate));
		serializer.addProperty("VERSION_ID", String.valueOf(this.mVersionId));

		serializer.endData(initiator);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes){		
		
		if(nodes!=null){			
			for(Serializer.SerializedNode node : nodes){
		
				// Names must match exactly. Unknown nodes are skipped, and fields with no node
				// keep their current values; for example an "ID" node with value "abc" sets mId to
				// -1.
				if(node.name.equals("ID")){
					try{
						this.mId = Long.parseLong(node.value);
					}
					catch(NumberFormatException ex){
						this.mId = -1;
					}
				}
				else if(node.name.equals("SynchronizationDate")){
					this.mSynchronizationDate = DateTime.getAMPlusDateTime(node.value);
				}
				else if(node.name.equals("Update")){
					// Boolean.parseBoolean gives true only for "true" in any letter case, so any
					// other text, or null, yields false.
					this.mUpdate = Boolean.parseBoolean(node.value);
				}
				else if(node.name.equals("VERSION_ID")){
					try{
						this.mVersionId = Long.parseLong(node.value);
					}
					catch(NumberFormatException ex){
						this.mVersionId = -1;
					}
				}
			}
		}
	}
	
		
}
