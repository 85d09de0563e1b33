/*
 * Carries a list of UIResource items and a synchronization date, and moves them through the
 * Serializer. serialize writes a valueless "Resources" header, then each resource as its own
 * initiating block, then the converted date, all inside a block named "ResourcesInspector" when
 * this object starts the output. deserialize matches nodes by name to rebuild both fields.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UIResource;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class PlatformResourcesInspector extends Serializable{
	/**
	 * Null after the no-argument constructor, and both serialize and deserialize handle that.
	 */
	ArrayList<UIResource> mResources;
	String mSynchronizationDate;
	
	public PlatformResourcesInspector(){
		this.mSynchronizationDate="";
	}
	
	public PlatformResourcesInspector(ArrayList<UIResource> resources, String synchronizationDate){
		this.mResources = resources;
		this.mSynchronizationDate = synchronizationDate;
	}
	
	public ArrayList<UIResource> getResources() {
		return mResources;
	}
	public void setResources(ArrayList<UIResource> resources) {
		this.mResources = resources;
	}
	public String getSynchronizationDate() {
		return mSynchronizationDate;
	}
	public void setSynchronizationDate(String synchronizationDate) {
		this.mSynchronizationDate = synchronizationDate;
	}
	
	@Override
	public void serialize(Serializer serializer, boolean initiator){
		serializer.initData(initiator? "ResourcesInspector" : "");
		super.serialize(serializer,initiator);
		
		// A header with no value: the resource blocks written next belong to it, and with a null
		// list only the header appears.
		serializer.addProperty("Resources",  null);		
		if(mResources!=null){
			for(UIResource resource : mResources){
				resource.serialize(serializer, true);
			}
		}
		serializer.addProperty("SynchronizationDate",  DateTime.getNETDateTime(mSynchronizationDate, false));
		
		serializer.endData(initiator);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes){		
		
		if(nodes!=null){			
			for(Serializer.SerializedNode node : nodes){
		
				if(node.name.equals("Resources")){
					// Only a non-empty child list replaces mResources; each child's own node list
					// feeds one UIResource.
					if(node.list!=null && node.list.size()>0){
						mResources = new ArrayList<UIResource>();
						for(Serializer.SerializedNode resourceNode : node.list){
							UIResource resource = new UIResource();
							resource.deserialize(resourceNode.list);
							mResources.add(resource);
						}
					}
				}
				else if(node.name.equals("SynchronizationDate")){
					// getAMPlusDateTime reverses the getNETDateTime conversion done in serialize.
					mSynchronizationDate = DateTime.getAMPlusDateTime(node.value);
				}
			}
		}
	}
}
