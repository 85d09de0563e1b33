/*
 * Carries a list of UILanguageResource items and a synchronization date, and moves them through
 * the Serializer. serialize writes a valueless "Resources" property, then each resource as its own
 * initiating block, then the date. deserialize rebuilds the list from the child nodes under
 * "Resources" and converts the date back with DateTime.getAMPlusDateTime.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.resources.UILanguageResource;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class LanguageResourcesInspector extends Serializable{
	/**
	 * Stays null after the no-argument constructor until it is set or deserialize meets a
	 * non-empty "Resources" node.
	 */
	ArrayList<UILanguageResource> mResources;
	String mSynchronizationDate;
	
	public LanguageResourcesInspector(){
		this.mSynchronizationDate = "";
	}
	
	public LanguageResourcesInspector(ArrayList<UILanguageResource> resources, String synchronizationDate){
		this.mResources = resources;
		this.mSynchronizationDate = synchronizationDate;
	}
	
	public ArrayList<UILanguageResource> getResources() {
		return mResources;
	}
	public void setResources(ArrayList<UILanguageResource> resources) {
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
		
		// The null value makes the property a header with no text, and the resources serialized
		// next come after it.
		serializer.addProperty("Resources",  null);		
		if(this.mResources!=null){
			for(UILanguageResource resource : this.mResources){
				resource.serialize(serializer, true);
			}
		}
		serializer.addProperty("SynchronizationDate",  DateTime.getNETDateTime(this.mSynchronizationDate, false));
		
		serializer.endData(initiator);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes){		
		
		if(nodes!=null){			
			for(Serializer.SerializedNode node : nodes){
		
				if(node.name.equals("Resources")){
					// A missing or empty child list leaves mResources as it was. A non-empty one
					// replaces it, and the node list of each child holds one resource's fields.
					if(node.list!=null && node.list.size()>0){
						this.mResources = new ArrayList<UILanguageResource>();
						for(Serializer.SerializedNode resourceNode : node.list){
							UILanguageResource resource = new UILanguageResource();
							resource.deserialize(resourceNode.list);
							this.mResources.add(resource);
						}
					}
				}
				else if(node.name.equals("SynchronizationDate")){
					this.mSynchronizationDate = DateTime.getAMPlusDateTime(node.value);
				}
			}
		}
	}
}
