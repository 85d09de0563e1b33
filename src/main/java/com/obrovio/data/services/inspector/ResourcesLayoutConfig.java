/*
 * Bundles an AMPlusVersion, a Language, a Platform and minimum height and width, and maps them to
 * and from Serializer properties. serialize writes AmpVersion, Lang, MinHeight, MinWidth and
 * Platform in that order. Each object is nested under a valueless header with initiator false, and
 * is skipped when null. deserialize matches node names, creating a new object for each
 * object-valued node and parsing the two integers with a fallback of 0.
 */
package com.obrovio.data.services.inspector;

import com.obrovio.data.services.applications.AMPlusVersion;
import com.obrovio.data.services.applications.Language;
import com.obrovio.data.services.applications.Platform;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class ResourcesLayoutConfig extends Serializable {

	AMPlusVersion mAmpVersion;
	Language mLang;
	Platform mPlatform;
	/**
	 * 0 is both the default and the value used when the incoming text does not parse.
	 */
	int mMinHeight;
	int mMinWidth;
	
	public ResourcesLayoutConfig(){
		mMinHeight = 0;
		mMinWidth = 0;
	}
	
	public ResourcesLayoutConfig(AMPlusVersion ampVersion, Language lang, Platform platform, int minHeight, int minWidth){
		this.mAmpVersion = ampVersion;
		this.mLang = lang;
		this.mPlatform = platform;
		this.mMinHeight = minHeight;
		this.mMinWidth = minWidth;
	}
	
	public AMPlusVersion getAmpVersion() {
		return mAmpVersion;
	}
	public void setAmpVersion(AMPlusVersion ampVersion) {
		this.mAmpVersion = ampVersion;
	}
	public Language getLang() {
		return mLang;
	}
	public void setLang(Language lang) {
		this.mLang = lang;
	}
	public Platform getPlatform() {
		return mPlatform;
	}
	public void setPlatform(Platform platform) {
		this.mPlatform = platform;
	}
	public int getMinHeight() {
		return mMinHeight;
	}
	public void setMinHeight(int minHeight) {
		this.mMinHeight = minHeight;
	}
	public int getMinWidth() {
		return mMinWidth;
	}
	public void setMinWidth(int minWidth) {
		this.mMinWidth = minWidth;
	}
	
	@Override
	public void serialize(Serializer serializer, boolean initiator){
		// The block is named "Config" only when this object starts the output.
		serializer.initData(initiator? "Config" : "");
		super.serialize(serializer,initiator);
		
		
		// The header is always written; a null mAmpVersion leaves it with nothing after it.
		serializer.addProperty("AmpVersion", null);
		if(mAmpVersion!=null){	
			mAmpVersion.serialize(serializer,false);
		}		
		
		serializer.addProperty("Lang", null);
		if(mLang!=null){	
			mLang.serialize(serializer,false);
		}		
		
		// Written as decimal text, for example 480 becomes "480", which Integer.parseInt reads
		// back in deserialize.
		serializer.addProperty("MinHeight",  String.valueOf(mMinHeight));	
		
		serializer.addProperty("MinWidth",  String.valueOf(mMinWidth));		
		
		serializer.addProperty("Platform", null);
		if(mPlatform!=null){	
			mPlatform.serialize(serializer,false);
		}
		
		serializer.endData(initiator);
	}
	
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes){		
		
		if(nodes!=null){			
			for(Serializer.SerializedNode node : nodes){
				
				if(node.name.equals("AmpVersion")){
					// The object is created whenever the name appears, without checking node.list,
					// which is passed on as it is. Any earlier instance is replaced.
					mAmpVersion = new AMPlusVersion();
					mAmpVersion.deserialize(node.list);
				}
				else if(node.name.equals("Lang")){
					mLang = new Language();
					mLang.deserialize(node.list);
				}
				else if(node.name.equals("Platform")){
					mPlatform = new Platform();
					mPlatform.deserialize(node.list);
				}
				else if(node.name.equals("MinHeight")){
					try{
						mMinHeight = Integer.parseInt(node.value);
					}
					catch(Exception ex){
						mMinHeight = 0;
					}					
				}
				else if(node.name.equals("MinWidth")){
					try{
						mMinWidth = Integer.parseInt(node.value);
					}
					catch(Exception ex){
						mMinWidth = 0;
					}					
				}
			}
		}
	}
	
}
