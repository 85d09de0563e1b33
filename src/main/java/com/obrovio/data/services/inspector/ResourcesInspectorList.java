/*
 * Groups the platform, language and client resource inspectors with lists of app-version and
 * app-layout inspectors, and serializes them as one "Resources" block. Each member gets a
 * valueless header property. List elements are serialized as their own initiating blocks, while
 * single inspectors are serialized with initiator false so that they write no block name of their
 * own. deserialize dispatches on the node name and rebuilds each member from that node's children.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class ResourcesInspectorList extends Serializable {

	PlatformResourcesInspector mPlatformResources;
	LanguageResourcesInspector mLanguageResources;
	ClientResourcesInspector mClientResources;
	ArrayList<AppVersionResourcesInspectorWithDetail> mAppVersionResources;
	ArrayList<AppLayoutResourcesInspectorWithDetail> mAppLayoutResources;
	
	/**
	 * Leaves every member null; serialize still writes all five headers, each with nothing after
	 * it.
	 */
	public ResourcesInspectorList(){
		
	}
	
	public ResourcesInspectorList(PlatformResourcesInspector platformResources, 
			LanguageResourcesInspector languageResources,
			ClientResourcesInspector clientResources, 
			ArrayList<AppVersionResourcesInspectorWithDetail> appVersionResources, 
			ArrayList<AppLayoutResourcesInspectorWithDetail> appLayoutResources	){
		this.mPlatformResources = platformResources;
		this.mLanguageResources = languageResources;
		this.mClientResources = clientResources;
		this.mAppVersionResources = appVersionResources;
		this.mAppLayoutResources = appLayoutResources;
	}
	
	public PlatformResourcesInspector getPlatformResources() {
		return mPlatformResources;
	}
	public void setPlatformResources(PlatformResourcesInspector platformResources) {
		this.mPlatformResources = platformResources;
	}
	public LanguageResourcesInspector getLanguageResources() {
		return mLanguageResources;
	}
	public void setLanguageResources(LanguageResourcesInspector languageResources) {
		this.mLanguageResources = languageResources;
	}
	public ClientResourcesInspector getClientResources() {
		return mClientResources;
	}
	public void setClientResources(ClientResourcesInspector clientResources) {
		this.mClientResources = clientResources;
	}
	public ArrayList<AppVersionResourcesInspectorWithDetail> getAppVersionResources() {
		return mAppVersionResources;
	}
	public void setAppVersionResources(ArrayList<AppVersionResourcesInspectorWithDetail> appVersionResources) {
		this.mAppVersionResources = appVersionResources;
	}
	public ArrayList<AppLayoutResourcesInspectorWithDetail> getAppLayoutResources() {
		return mAppLayoutResources;
	}
	public void setAppLayoutResources(ArrayList<AppLayoutResourcesInspectorWithDetail> appLayoutResources) {
		this.mAppLayoutResources = appLayoutResources;
	}
	
	@Override
	public void serialize(Serializer serializer, boolean initiator){
		serializer.initData(initiator? "Resources" : "");
		super.serialize(serializer,initiator);

		// The headers always appear in this fixed order: layout, version, client, language,
		// platform. This happens whether or not a member is null.
		serializer.addProperty("AppLayoutResourcesInspector", null);
		if(mAppLayoutResources!=null){	
			for(AppLayoutResourcesInspectorWithDetail alr :  mAppLayoutResources){
				alr.serialize(serializer, true);
			}
		}
		
		serializer.addProperty("AppVersionResourcesInspector", null);
		if(mAppVersionResources!=null){	
			for(AppVersionResourcesInspectorWithDetail avr :  mAppVersionResources){
				avr.serialize(serializer, true);
			}
		}
		
		serializer.addProperty("ClientResourcesInspector", null);
		if(mClientResources!=null){	
			// For the language and platform inspectors shown, false makes initData receive an
			// empty name and endData receive false, so their fields sit under this header.
			mClientResources.serialize(serializer,false);
		}
		
		serializer.addProperty("LanguageResourcesInspector", null);
		if(mLanguageResources!=null){	
			mLanguageResources.serialize(serializer,false);
		}
		
		serializer.addProperty("PlatformResourcesInspector", null);
		if(mPlatformResources!=null){	
			mPlatformResources.serialize(serializer,false);
		}

		serializer.endData(initiator);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes){		
		
		if(nodes!=null){			
			for(Serializer.SerializedNode node : nodes){
		
				if(node.name.equals("AppLayoutResourcesInspector")){
					// A missing or empty child list leaves mAppLayoutResources unchanged, and each
					// child's node list feeds one layout inspector.
					if(node.list!=null && node.list.size()>0){
						mAppLayoutResources = new ArrayList<AppLayoutResourcesInspectorWithDetail>();
						for(Serializer.SerializedNode layoutNode : node.list){
							AppLayoutResourcesInspectorWithDetail layoutResource = new AppLayoutResourcesInspectorWithDetail();
							layoutResource.deserialize(layoutNode.list);
							mAppLayoutResources.add(layoutResource);
						}
					}
				}
				else if(node.name.equals("AppVersionResourcesInspector")){
					// Unlike the other members, this list is replaced even when the node has no
					// children. So an object serialized with a null version list deserializes with
					// an empty list.
					mAppVersionResources = new ArrayList<AppVersionResourcesInspectorWithDetail>();
					if(node.list!=null){
						for(Serializer.SerializedNode layoutNode : node.list){
							AppVersionResourcesInspectorWithDetail versionResource = new AppVersionResourcesInspectorWithDetail();
							versionResource.deserialize(layoutNode.list);
							mAppVersionResources.add(versionResource);
						}
					}
				}
				else if(node.name.equals("ClientResourcesInspector")){
					// A single inspector reads the header node's own list directly, whereas each
					// list element reads its child node's list.
					if(node.list!=null && node.list.size()>0){
						mClientResources = new ClientResourcesInspector();
						mClientResources.deserialize(node.list);
					}
				}
				else if(node.name.equals("LanguageResourcesInspector")){
					// Created only when fields are present, so an empty header leaves the previous
					// value, or null, in place.
					if(node.list!=null && node.list.size()>0){
						mLanguageResources = new LanguageResourcesInspector();
						mLanguageResources.deserialize(node.list);
					}
				}
				else if(node.name.equals("PlatformResourcesInspector")){
					// Same rule as the client and language inspectors: a non-empty child list
					// creates a new instance and fills it.
					if(node.list!=null && node.list.size()>0){
						mPlatformResources = new PlatformResourcesInspector();
						mPlatformResources.deserialize(node.list);
					}					
				}
			}
		}
	}
}
